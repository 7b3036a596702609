/*
 * Replaces the expression text and SQL flag of one expression column in a table assembly, then
 * refreshes the table's columns, data and layout. The new values come from the column passed with
 * the event. The matching column in the table's own selection is changed in place. An invalid SQL
 * expression is refused with a message, and the table is left unchanged.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.ExpressionRef;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;

/**
 * EditExpressionOverEvent saves the edited expression.
 */
public class EditExpressionOverEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public EditExpressionOverEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name the specified table/worksheet name.
    * @param ref the specified expression reference.
    */
   public EditExpressionOverEvent(String name, ColumnRef ref) {
      this();

      put("tname", name);
      put("column", ref);
   }

   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Edit Expression");
   }

   /**
    * Get the impacted assemblies.
    */
   @Override
   public String[] getAssemblies() {
      String aname = (String) get("tname");
      return aname != null ? new String[] { aname } : new String[0];
   }

   /**
    * Process this event.
    */
   @Override
   public void process(RuntimeWorksheet rws, AssetCommand command)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      String aname = (String) get("tname");
      TableAssembly table = (TableAssembly) ws.getAssembly(aname);

      if(table == null) {
         return;
      }

      // Marks the table as edited ad hoc for web events and clears the mark for all others.
      table.setProperty("adhoc.edit", isWebEvent() ? "true" : null);

      ColumnSelection cols = table.getColumnSelection();
      ColumnRef column = (ColumnRef) get("column");
      ExpressionRef oexp = (ExpressionRef) column.getDataRef();
      // Looks up the table's own copy of the column, since the passed column only carries the new
      // values.
      ColumnRef onecol = (ColumnRef) cols.getAttribute(cols.indexOfAttribute(column));

      if(onecol != null) {
         ExpressionRef expr = (ExpressionRef) onecol.getDataRef();
         String oldexp = expr.getExpression();
         boolean oldsql = onecol.isSQL();
         String newexp = oexp.getExpression();

         // Checked before anything is changed, so a refused SQL expression needs no rollback.
         if(column.isSQL() && !XUtil.isSQLExpressionValid(newexp)) {
            command.addCommand(new MessageCommand(
               Catalog.getCatalog().getString("common.invalidSQLExpression")));
            return;
         }

         expr.setExpression(newexp);
         onecol.setSQL(column.isSQL());

		 // If the dependency check fails, the old expression text and SQL flag are put back and the
		 // exception is thrown again.
		 try {
		    table.checkDependency();
		 }
		 catch(Exception ex) {
		    expr.setExpression(oldexp);
		    onecol.setSQL(oldsql);
		    throw ex;
		 }

         // cols is the selection already edited in place. Setting it back hands the edited
         // selection to the table before the refreshes and layout update the view.
         table.setColumnSelection(cols);
         AssetEventUtil.refreshColumnSelection(rws, aname, true, command);
         AssetEventUtil.loadTableData(rws, aname, true, true, command);
         AssetEventUtil.refreshAssembly(rws, aname, true, command);
         AssetEventUtil.layout(rws, getID(), command);
         command.addCommand(new MessageCommand("", 0));
      }
   }
}
