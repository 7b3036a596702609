/*
 * Asks the worksheet context to add an assembly described by the stored info, passing an integer
 * mode that is kept as a string.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.internal.WSAssemblyInfo;

/**
 * Adds an new object command.
 */
public class AddWSObjectCommand extends WorksheetCommand {
   public AddWSObjectCommand() {
   }

   public AddWSObjectCommand(WSAssemblyInfo info, int mode) {
      this();
      put("info", info);
      // The mode is kept as its decimal text, so 3 becomes "3", and execute parses it back with
      // Integer.parseInt.
      put("mode", mode + "");
   }

   public void execute(WSContext context) {
      context.addObject((WSAssemblyInfo) get("info"),
                        Integer.parseInt((String)get("mode")));
   }
}
