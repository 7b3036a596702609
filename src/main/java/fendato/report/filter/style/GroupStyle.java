package fendato.report.filter.style;

import fendato.report.TableLens;
import fendato.report.filter.GroupedTable;
import fendato.report.style.TableStyle;

/**
 * Base of the styles of grouped tables: the style can tell group header
 * and summary rows apart through the grouped table.
 */
public abstract class GroupStyle extends TableStyle {
   /**
    * Create a style without a table.
    */
   public GroupStyle() {
   }

   /**
    * Create a style applied to a grouped table.
    */
   public GroupStyle(GroupedTable table) {
      super(table);
   }

   /**
    * Set the table; a grouped table is also kept as the grouped table.
    */
   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      gtable = table instanceof GroupedTable ? (GroupedTable) table : null;
   }

   /**
    * The grouped table, null if the table is not grouped.
    */
   protected GroupedTable gtable;
}
