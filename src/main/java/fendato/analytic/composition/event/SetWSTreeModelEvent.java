package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.SetWSTreeModelCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * SetWSTreeModelEvent set the base worksheet tree model changed by the
 * base worksheet.
 *
 */
public class SetWSTreeModelEvent extends ViewsheetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Set Base Worksheet Tree Model");
   }

   /**
    * Check if the event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies changed by this event.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process a event with another viewsheet.
    * @param rvs the viewsheet runtime.
    * @param command the command which to be filled.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {

      AssetRepository assetRepository = getWorksheetEngine().getAssetRepository();
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      // If the base worksheet has changed in AssetRepository, must update the
      // base worksheet tree model and also reset all the VSAssemblies.
      Worksheet oldWorksheet = vs.getBaseWorksheet();
      // The runtime is reset only when both worksheets exist and the repository copy is strictly
      // newer. A missing base entry or worksheet leaves the runtime untouched.
      AssetEntry baseEntry = vs.getBaseEntry();

      if(baseEntry != null) {
         Worksheet newWorksheet = (Worksheet) assetRepository
           .getSheet(baseEntry, getUser(), false, false);

         if(newWorksheet != null && oldWorksheet != null) {
            if(newWorksheet.getLastModified() > oldWorksheet.getLastModified()) {
               rvs.resetRuntime();
            }
         }
      }

      // The viewsheet is fetched again because the reset above may have changed what the runtime
      // holds.
      vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      AssetTreeModel model = VSEventUtil.
         refreshBaseWSTree(assetRepository, getUser(), vs);

      // The tree model is always refreshed and sent, whether or not a reset happened.
      command.addCommand(new SetWSTreeModelCommand(model));
   }
}
