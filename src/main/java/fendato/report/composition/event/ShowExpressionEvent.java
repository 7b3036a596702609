package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * This is used to show the hidden expressions used in group criteria.
 */
public class ShowExpressionEvent extends WorksheetEvent {
   /**
    * Default constructor.
    */
   public ShowExpressionEvent() {
      super();
   }

   /**
    * Constructor.
    * @param tname the specified assembly name.
    */
   public ShowExpressionEvent(String tname) {
      this();
      put("tname", tname);
   }

   /**
    * Get the name of the action, used as part of the undo/redo description.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Show Expression");
   }

   /**
    * Get the assemblies depended upon this action.
    * @return depended assemblies, null for all.
    */
   public String[] getAssemblies() {
      String aname = (String) get("tname");
      // A missing name yields an empty array rather than null, since null would mean every
      // assembly.
      return aname != null ? new String[] {aname} : new String[0];
   }

   /**
    * Process the event.
    * @param ws the specified worksheet.
    * @param cmd command used to return data/operation to client.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd) throws Exception {
      Worksheet wsheet = ws.getWorksheet();
      String tname = (String) get("tname");
      TableAssembly table = (TableAssembly) wsheet.getAssembly(tname);
      ColumnSelection cols = table.getColumnSelection();
      boolean found = false;

      for(int i = 0; i < cols.getAttributeCount(); i++) {
         // Every attribute in the selection must be a ColumnRef, or this cast fails.
         ColumnRef col = (ColumnRef) cols.getAttribute(i);

         // Only hidden expression columns change; visible columns and plain columns are left as
         // they are.
         if(col.isExpression() && !col.isVisible()) {
            col.setVisible(true);
         }

         found = true;
      }

      // An empty column selection returns here without refreshing anything.
      if(!found) {
         return;
      }

      // The changed selection is written back before the refreshes read it.
      table.setColumnSelection(cols);
      ws.getAssetQuerySandbox();
      // Order matters: column selection, then data, then the assembly view, then layout.
      AssetEventUtil.refreshColumnSelection(ws, tname, true, cmd);
      AssetEventUtil.loadTableData(ws, tname, true, true, cmd);
      AssetEventUtil.refreshAssembly(ws, tname, true, cmd);
      AssetEventUtil.layout(ws, getID(), cmd);
   }
}
