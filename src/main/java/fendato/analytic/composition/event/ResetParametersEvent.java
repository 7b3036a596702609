package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.util.Catalog;

/**
 * The reset parameters event for viewsheets.
 */
public class ResetParametersEvent extends ViewsheetEvent {
   /**
    * Get the name of the event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Reset Parameters");
   }

   /**
    * Check if this event is a undoable event.
    */
   @Override
   public boolean isUndoable() {
      // Process below changes nothing, so there is no state to undo.
      return false;
   }

   /**
    * Get the assemblies.
    */
   @Override
   public String[] getAssemblies() {
      // No assemblies are named because this event alters none.
      return new String[0];
   }

   /**
    * Process the event
    * @param rvs the specified runtime viewsheet.
    * @param cmd the specified asset command.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand cmd) throws Exception {
   }
}
