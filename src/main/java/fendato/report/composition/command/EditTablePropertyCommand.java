/*
 * Opens the table property dialog for the table assembly info stored under "tableInfo"; no
 * constructor here puts that value.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.internal.TableAssemblyInfo;

/**
 * Edit table property command.
 */
public class EditTablePropertyCommand extends WorksheetCommand {
   public EditTablePropertyCommand() {
	}

   public void execute(WSContext context) {
		context.showTablePropertyDialog((TableAssemblyInfo)get("tableInfo"));
	}
}
