package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.ShowPlanCommand;
import fendato.report.composition.execution.AssetQuery;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * This is used show the plan for an assembly.
 */
public class ShowPlanEvent extends WorksheetEvent {
   /**
    * Default constructor.
    */
   public ShowPlanEvent() {
      super();
   }

   /**
    * Constructor.
    * @param tname the specified assembly name.
    */
   public ShowPlanEvent(String tname) {
      this();
      put("tname", tname);
   }

   /**
    * Get the name of the action, used as part of the undo/redo description.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Show Plan");
   }

   /**
    * If return false, the event is not undoable. The default is undoable.
    */
   public boolean isUndoable() {
      // Process only sends the plan to the client and leaves the worksheet unchanged, so there is
      // nothing to undo.
      return false;
   }

   /**
    * Get the assemblies depended upon this action.
    * @return depended assemblies, null for all.
    */
   public String[] getAssemblies() {
      // Empty rather than null, because null would mean the event depends on every assembly.
      return new String[0];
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

      // An unknown name sends no command at all.
      if(table != null) {
         AssetQuerySandbox wbox = ws.getAssetQuerySandbox();
         // The query is built from a clone, not from the worksheet's own assembly.
         AssetQuery query = AssetQuery.createAssetQuery((TableAssembly) 
            table.clone(), 4, wbox, false, -1L);
         query.setLevel(0);
         cmd.addCommand(new ShowPlanCommand(tname, query.getQueryPlan()));
      }
   }
}
