package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

/**
 * The base of grouped tables: it finds the group that starts at a row and
 * the first summary column from the table's group structure.
 */
public abstract class AbstractGroupedTable extends AttributeTableLens
   implements GroupedTable
{
   /**
    * Create a grouped table without a base table.
    */
   public AbstractGroupedTable() {
      super();
   }

   /**
    * Create a grouped table over a table.
    */
   public AbstractGroupedTable(TableLens table) {
      super(table);
   }

   /**
    * Get the outermost group level whose group starts at a row, -1 if no
    * group starts there.
    */
   public int getGroupLevel0(int row) {
      for(int level = 0; level < getGroupColCount(); level++) {
         if(getGroupFirstRow(row, level) == row) {
            return level;
         }
      }

      return -1;
   }

   /**
    * Get the first column that is summarized, -1 if none.
    */
   public int firstSummaryColumn() {
      for(int col = 0; col < getColCount(); col++) {
         if(isSummaryCol(col)) {
            return col;
         }
      }

      return -1;
   }
}
