package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

/**
 * A filter that passes its table through unchanged; subclasses override
 * what they change.
 */
public class DefaultTableFilter extends AttributeTableLens {
   /**
    * Create a filter over a table.
    */
   public DefaultTableFilter(TableLens table) {
      super(table);
   }
}
