package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.viewsheet.CubeVSAssembly;
import fendato.uql.viewsheet.DrillBoxInfo;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

 /**
 * ApplyDrillBoxInfoEvent applies the drillbox info.
 *
 */

public class ApplyDrillBoxInfoEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public ApplyDrillBoxInfoEvent() {
      super();
   }

   /**
    * Constructor.
    * @param target target vs assembly absolute name.
    * @param info the drillbox info.
    */
   public ApplyDrillBoxInfoEvent(String target, DrillBoxInfo info) {
      this();
      put("target", target);
      put("info", info);
   }

   /**
    * Check if this command is undoable.
    * @return <tt>true</tt> if undoable, <tt>false</tt> otherwise.
    */
   public boolean isUndoable() {
      // The event is undoable only when a target was given. getAssemblies reports the same key.
      return (String)get("target") != null;
   }

   /**
    * Get the assembly which will be modified by this command.
    * @return the affected assemblies.
    */
   public String[] getAssemblies() {
      String target = (String)get("target");
      return target != null ? new String[] {target} : new String[0];
   }

   /**
    * Process the command.
    * @param viewsheet the runtime viewsheet reference.
    * @param command the command container, for sending commands back to
    * the client.
    * @exception Exception if an error occurs.
    */
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      DrillBoxInfo info = (DrillBoxInfo) get("info");
      String assemblyName = (String) get("drillbox");

      Viewsheet vs = viewsheet.getViewsheet();

      if(vs == null) {
         return;
      }

      // The target must be a CubeVSAssembly, or the cast fails. A missing target or a missing
      // assembly makes the event do nothing.
      CubeVSAssembly assembly = (CubeVSAssembly)
         vs.getAssembly((String)get("target"));

      if(assembly != null) {
         // The returned flag tells execute which kinds of change to apply.
         int flag2 = assembly.setStateDrillBoxInfo(info);

         VSEventUtil.execute(viewsheet, this, assembly.getAbsoluteName(),
            getLinkURI(), flag2, command);

         VSEventUtil.refreshVSAssembly(viewsheet, assemblyName, command);
         // Layout runs after execution and refresh, so it sees the new drill state.
         VSEventUtil.layoutViewsheet(viewsheet, this, getID(), getLinkURI(),
                                     command);
      }
   }

   /**
    * Get the command name.
    * @return the command name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Apply DrillBox");
   }
}
