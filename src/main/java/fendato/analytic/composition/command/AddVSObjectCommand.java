package fendato.analytic.composition.command;

import fendato.uql.viewsheet.internal.VSAssemblyInfo;

public class AddVSObjectCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public AddVSObjectCommand() {
   }
   
   /**
    * Constructor.
    * @param info the info.
    * @param mode the mode.
    */
   public AddVSObjectCommand(VSAssemblyInfo info, int mode) {
      this();
      put("info", info);
      put("mode", mode + "");
   }
}
