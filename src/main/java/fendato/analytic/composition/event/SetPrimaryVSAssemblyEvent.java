package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.VSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;

/**
 * Toggles the primary flag of one or more viewsheet assemblies in a single undoable event.
 */
public class SetPrimaryVSAssemblyEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public SetPrimaryVSAssemblyEvent() {
   }

   /**
    * Constructor.
    */
   public SetPrimaryVSAssemblyEvent(String[] names) {
      this();

      // Names are stored as one "/"-joined string, for example {"A", "B"} becomes "A/B". Split
      // back on "/" later, so a name containing "/" would not round-trip.
      StringBuffer sb = new StringBuffer();

      for(int i = 0; i < names.length; i++) {
         if(i == 0) {
            sb.append(names[i]);
         }
         else {
            sb.append("/" + names[i]);
         }
      }

      put("names", sb.toString());
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Set Primary Assembly");
   }

   /**
    * Return if the event if undoable.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assemblies changed by this event.
    */
   public String[] getAssemblies() {
      String names = (String) get("names");
      return Tool.split(names, "/");
   }

   /**
    * Process a event with another viewsheet.
    * @param rvs the viewsheet runtime.
    * @param command the command which to be filled.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      Viewsheet vs = rvs.getViewsheet();

      if(vs == null) {
         return;
      }

      String names = (String) get("names");
      String[] assemblies = Tool.split(names, "/");

      if(assemblies == null || assemblies.length == 0) {
         return;
      }

      for(int i = 0; i < assemblies.length; i++) {
         VSAssembly assembly = (VSAssembly) vs.getAssembly(assemblies[i]);
         // Each listed assembly's primary state is inverted, not set to a fixed value, so
         // processing the same event twice restores the original state.
         boolean isPrimary = !assembly.isPrimary();
         VSEventUtil.setAssemblyPrimary(rvs, assemblies[i], isPrimary, command);
      }
   }
}
