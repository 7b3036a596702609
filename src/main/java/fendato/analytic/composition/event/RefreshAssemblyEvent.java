package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.ChangedAssemblyList;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.CalendarVSAssembly;
import fendato.uql.viewsheet.OutputVSAssembly;
import fendato.uql.viewsheet.TimeSliderVSAssembly;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

/**
 * This class processes the event that refreshes an assembly.
 *
 */
public class RefreshAssemblyEvent extends ViewsheetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Refresh Assebmly");
   }

   /**
    * Determine if the event can be undone.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies referenced in the event.
    */
   public String[] getAssemblies() {
      // This returns null, not an empty array as the other events do.
      return null;
   }

   /**
    * Process the event.
    * @param viewsheet the viewsheet instance.
    * @param command the asset command instance.
    */
   public void process(RuntimeViewsheet viewsheet, AssetCommand command) throws Exception {
      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      // The list is built before the change is processed so that processChange can record the
      // affected assemblies.
      ChangedAssemblyList list =
         createList(true, this, command, viewsheet, getLinkURI());
      String name = (String) get("name");
      VSAssembly assembly = (VSAssembly) vs.getAssembly(name);
      // The assembly's object is sent again before its table data is reloaded.
      VSEventUtil.addDeleteVSObject(viewsheet, this, assembly, getLinkURI(), command);
      VSEventUtil.loadTableLens(viewsheet, this, name, getLinkURI(), command);

      // Only time slider, calendar and output assemblies get processChange. All assemblies are
      // still refreshed at the end.
      if(assembly instanceof TimeSliderVSAssembly ||
         assembly instanceof CalendarVSAssembly ||
         assembly instanceof OutputVSAssembly)
      {
         viewsheet.getViewsheetSandbox().processChange(name, 1, list);
      }

      VSEventUtil.refreshVSAssembly(viewsheet, name, command);
   }
}
