/*
 * Closes a worksheet through the context's analyzer context, passing this command's ID together
 * with the asset entry stored under "entry".
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.AssetEntry;

/**
 * Close Worksheet Command
 */
public class CloseWorksheetCommand extends WorksheetCommand {
	public CloseWorksheetCommand() {
	}

   public CloseWorksheetCommand(AssetEntry entry) {
		put("entry", entry);
	}

	public void execute(WSContext context) {
		AssetEntry entry = (AssetEntry) get("entry");
      context.getAnalyzerContext().closeWorksheet(getID(), entry);
	}
}
