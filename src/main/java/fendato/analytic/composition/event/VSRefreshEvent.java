/*
 * Re-executes the runtime viewsheet. It builds a changed-assembly list and, when a "parameters"
 * map is given, loads the decoded values into the query sandbox's variable table. Unless a
 * table-metadata request is flagged, it resets the runtime state and stamps a shared touch time.
 * It then refreshes embedded viewsheets, resets the sandbox and refreshes the client view, all
 * sharing the one list.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.VariableTable;
import fendato.util.Catalog;
import fendato.util.ItemMap;

/**
 * VSRefreshEvent executes the current runtime viewsheet.
 */
public class VSRefreshEvent extends ViewsheetEvent {
   /**
    * @return the name of this event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Refresh");
   }

   /**
    * Check if this event needs undo support.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * @return the assembly names associated with this event(none).
    */
   @Override
   public String[] getAssemblies() {
      // Returns null rather than an empty array.
      return null;
   }

   /**
    * Process this event to do the actual work.
    * @exception Exception when process fails.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command)
      throws Exception
   {
      ChangedAssemblyList list =
         createList(true, this, command, rvs, getLinkURI());
      ChangedAssemblyList.ReadyListener rl = list.getReadyListener();
      // Only the exact string "true" counts as a metadata request; a missing value or any other
      // value means a full refresh.
      boolean meta = "true".equals(get("__tableMetaData__"));
      ItemMap map = (ItemMap) get("parameters");

      if(rl != null) {
         rl.setInitingGrid(true);
         rl.setID(getID());
      }

      ViewsheetSandbox rsb = rvs.getViewsheetSandbox();
      AssetQuerySandbox box = rsb.getAssetQuerySandbox();

      if(map != null) {
         VariableTable vars = VSEventUtil.decodeParameters(map);

         // Decoded variables are dropped when the sandbox has no query sandbox.
         if(box != null) {
            box.refreshVariableTable(vars);
         }
      }

      if(!meta) {
         rvs.resetRuntime();
         long timestamp = System.currentTimeMillis();
         rvs.setTouchTimestamp(timestamp);
         // The sandbox reads the timestamp back from the viewsheet, so both hold the same value.
         rsb.setTouchTimestamp(rvs.getTouchTimestamp());
      }

      VSEventUtil.refreshEmbeddedViewsheet(rvs, this, getLinkURI(), command);
      rsb.reset(null, list);
      VSEventUtil.refreshViewsheet(rvs, this, getID(), this.getLinkURI(), command, false, true, list);
   }
}
