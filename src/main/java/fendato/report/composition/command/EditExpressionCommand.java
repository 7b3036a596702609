/*
 * Starts a new expression for the table named by "tname", using the column info stored under
 * "info"; the constructor puts both values and execute reads them back.
 */
package fendato.report.composition.command;

import fendato.report.composition.WSContext;
import fendato.uql.asset.internal.ColumnInfo;

/**
 * Edit expression command
 */
public class EditExpressionCommand extends WorksheetCommand {
   public EditExpressionCommand() {
	}

   /**
	 * Constructor.
	 */
   public EditExpressionCommand(String tname, ColumnInfo info) {
      this();
		put("tname", tname);
		put("info", info);
	}

   public void execute(WSContext context) {
      String tname = (String) get("tname");
		ColumnInfo info = (ColumnInfo) get("info");

		context.newExpression(tname, info);
	}
}
