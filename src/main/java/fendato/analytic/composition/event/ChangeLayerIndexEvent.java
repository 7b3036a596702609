package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.SetLayerIndexCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.asset.Assembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.ImageVSAssemblyInfo;
import fendato.util.Catalog;

/**
 * {@code ChangeLayerIndexEvent} sets layer index value.
 */
public class ChangeLayerIndexEvent extends ViewsheetEvent {
   /**
    * Get name of event for undo or redo.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Change Layer Index");
   }

   /**
    * Check if this event can be undone or redone.
    */
   @Override
   public boolean isUndoable() {
      return true;
   }

   /**
    * Check if this event requires a return.
    *
    * @return false.
    */
   @Override
   public boolean requiresReturn() {
      return false;
   }

   /**
    * Get all assemblies responding to the events.
    * @return the name of the assembly, or an empty array if none is set.
    */
   @Override
   public String[] getAssemblies() {
      String name =  (String) get("name");
      // An unset name yields an empty array rather than an array holding null.
      return name != null ? new String[] { name } : new String[0];
   }

   /**
    * Process this event.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String name = (String) get("name");
      // The index arrives as a string; a missing or non-numeric value throws NumberFormatException
      // before anything is changed.
      int index = Integer.parseInt((String) get("index"));
      Assembly obj = vs.getAssembly(name);

      if(obj != null) {
         // The assembly's info is expected to be an ImageVSAssemblyInfo; any other type fails the
         // cast.
         ImageVSAssemblyInfo info = (ImageVSAssemblyInfo) obj.getInfo();
         info.setZIndex(index);
      }

      // Sent even when no assembly has that name, so the client still receives the index.
      command.addCommand(new SetLayerIndexCommand(name, index));
   }
}
