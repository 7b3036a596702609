package fendato.report.internal.table;

import fendato.report.ReportLog;
import fendato.report.TableLens;
import fendato.report.internal.BaseElement;
import fendato.report.internal.ReportScriptEnv;
import fendato.report.lens.AttributeTableLens;
import fendato.report.lens.CalcTableLens;

/**
 * The table a calc table element shows when the report runs, over the
 * calc table it was made from; edits of the element go to that calc table.
 * A cell with a formula shows the value of the formula.
 */
public class RuntimeCalcTableLens extends AttributeTableLens {
   /**
    * Create the runtime table of a calc table.
    */
   public RuntimeCalcTableLens(CalcTableLens calc) {
      super(calc);
   }

   /**
    * Create the runtime table of the calc table of an element; the formulas
    * run in the script environment of the element's report.
    */
   public RuntimeCalcTableLens(CalcTableLens calc, BaseElement elem) {
      super(calc);
      this.elem = elem;
   }

   /**
    * Get the calc table this table shows.
    */
   public CalcTableLens getCalcTableLens() {
      TableLens table = getTable();
      return table instanceof CalcTableLens ? (CalcTableLens) table : null;
   }

   /**
    * Get the value of a cell: the value of its formula, else its value.
    */
   @Override
   public Object getObject(int r, int c) {
      CalcTableLens calc = getCalcTableLens();
      String formula = calc == null || elem == null ? null : calc.getFormula(r, c);

      if(formula == null) {
         return super.getObject(r, c);
      }

      try {
         ReportScriptEnv scenv = elem.getReport().getScriptEnv();
         return scenv.exec(elem, scenv.compile(formula, true), null);
      }
      catch(Exception ex) {
         // a failing formula is logged and its cell shows no value
         ReportLog.print("Formula failed: " + formula + ": " + ex.getMessage(), ReportLog.ERROR);
         return null;
      }
   }

   private BaseElement elem;
}
