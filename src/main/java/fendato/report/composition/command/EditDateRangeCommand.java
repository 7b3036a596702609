/*
 * Opens the date range dialog for a named item and hands it the date condition stored under
 * "condition"; the constructor puts both values and execute reads them back through get.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.DateCondition;

/**
 *  Edit date range command
 */
public class EditDateRangeCommand extends WorksheetCommand {
   public EditDateRangeCommand() {
	}

   public EditDateRangeCommand(String name, DateCondition dateCond) {
      this();
		put("name", name);
		put("condition", dateCond);
	}

   public void execute(WSContext context) {
      String name = (String) get("name");
		DateCondition dateCond = (DateCondition) get("condition");
		context.showDateRangeDialog(name, dateCond);
	}
}
