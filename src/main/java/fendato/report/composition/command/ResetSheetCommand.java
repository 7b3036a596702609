package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.AssetEntry;

/**
 * ResetSheetCommand tells the context to reload its sheet information.
 *
 */
public class ResetSheetCommand extends GridCommand {
   /**
    * Reload the server sheet values.
    * @param pool the specified worksheet.
    */
   public void execute(WSContext pool) {
      AssetEntry entry = (AssetEntry) get("entry");
      // Only the string "true" counts; a missing entry reads as false.
      boolean editableChanged = "true".equals(get("editable"));
      pool.resetSheet(entry, editableChanged);
   }
}
