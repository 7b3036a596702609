/*
 * Worksheet command that stores a table name under "tname" and a query node under "qnode". When
 * executed, it wraps the node in a new query tree model and asks the worksheet context to show
 * that plan for the named table.
 */
package fendato.report.composition.command;

import fendato.report.composition.QueryTreeModel;
import fendato.report.composition.WSContext;

/**
 * ShowPlanCommand shows the query plan of a table.
 */
public class ShowPlanCommand extends WorksheetCommand {
   public ShowPlanCommand() {}

   public ShowPlanCommand(String tableName, QueryTreeModel.QueryNode node) {
      this();

      put("tname", tableName);
      put("qnode", node);
   }

   /**
    * Invoke this command.
    */
   @Override
   public void execute(WSContext context) {
      context.showQueryPlan((String) get("tname"),
                            new QueryTreeModel((QueryTreeModel.QueryNode) get("qnode")));
   }
}
