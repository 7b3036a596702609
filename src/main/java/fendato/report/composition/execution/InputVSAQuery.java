package fendato.report.composition.execution;

import fendato.uql.viewsheet.InputVSAssembly;

/**
 * InputVSAQuery is the query of an input assembly of a viewsheet (a combo
 * box, a slider...).
 */
public class InputVSAQuery extends VSAQuery {
   /**
    * Create a query.
    * @param box the sandbox of the viewsheet.
    * @param vname the absolute name of the input assembly.
    */
   public InputVSAQuery(ViewsheetSandbox box, String vname) {
      super(box, vname);
   }

   /**
    * Reset the data the input gave out when its properties changed: the
    * data the sandbox keeps for the input as it was, and as it is now, is
    * read again.
    * @param detail true for the detail rows.
    * @param old the input as it was before the change.
    */
   public void resetEmebeddedData(boolean detail, InputVSAssembly old) {
      ViewsheetSandbox box = getViewsheetSandbox();
      box.updateAssembly(old.getAbsoluteName());

      if(getAssembly() != null) {
         box.updateAssembly(getAssembly().getAbsoluteName());
      }
   }
}
