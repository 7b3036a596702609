package fendato.report.internal.table;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.report.lens.CalcTableLens;

/**
 * The table a calc table element shows when the report runs, over the
 * calc table it was made from; edits of the element go to that calc table.
 */
public class RuntimeCalcTableLens extends AttributeTableLens {
   /**
    * Create the runtime table of a calc table.
    */
   public RuntimeCalcTableLens(CalcTableLens calc) {
      super(calc);
   }

   /**
    * Get the calc table this table shows.
    */
   public CalcTableLens getCalcTableLens() {
      TableLens table = getTable();
      return table instanceof CalcTableLens ? (CalcTableLens) table : null;
   }
}
