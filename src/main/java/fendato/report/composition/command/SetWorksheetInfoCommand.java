/*
 * Worksheet command that stores a worksheet info under the key "info" and, when executed, passes
 * that info to the worksheet context through setWorksheetInfo.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.WorksheetInfo;

public class SetWorksheetInfoCommand extends WorksheetCommand {
   public SetWorksheetInfoCommand() {}

   public SetWorksheetInfoCommand(WorksheetInfo info) {
      this();

      put("info", info);
   }

   /**
    * Invoke this command.
    */
   @Override
   public void execute(WSContext context) {
      context.setWorksheetInfo((WorksheetInfo) get("info"));
   }
}
