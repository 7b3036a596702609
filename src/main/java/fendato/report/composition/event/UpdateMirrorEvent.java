package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.MirrorAssembly;
import fendato.uql.asset.RuntimeMessageException;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Catalog;

/**
 * This is used to update mirror.
 */
public class UpdateMirrorEvent extends WorksheetEvent {
   /**
    * Default constructor.
    */
   public UpdateMirrorEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name the specified assembly name.
    */
   public UpdateMirrorEvent(String name) {
      this();
      put("name", name);
   }

   /**
    * Get the name of the action, used as part of the undo/redo description.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Update Mirror");
   }

   /**
    * Get the assemblies depended upon this action.
    * @return depended assemblies, null for all.
    */
   public String[] getAssemblies() {
      String aname = (String) get("name");
      return aname != null ? new String[] {aname} : new String[0];
   }

   /**
    * Process the event.
    * @param ws the specified worksheet.
    * @param cmd command used to return data/operation to client.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd) throws Exception {
      Worksheet wsheet = ws.getWorksheet();
      String name = (String) get("name");
      // The named assembly must be a MirrorAssembly or the cast fails; a name with no assembly
      // does nothing.
      MirrorAssembly mirror = (MirrorAssembly) wsheet.getAssembly(name);

      if(mirror != null) {
         mirror.updateMirror(getWorksheetEngine().getAssetRepository(),
            getUser());
         Assembly assembly = mirror.getAssembly();
         // -1 stands in for a missing target in the type check below.
         int type = assembly == null ? -1 : assembly.getAssemblyType();

         // The target must have the same assembly type as the mirror; otherwise a localized error
         // is thrown after the update has already run.
         if(type != ((Assembly) mirror).getAssemblyType()) {
            String msg = Catalog.getCatalog().getString(
               "common.composition.mirrorAssembly.updateFailed");
            throw new RuntimeMessageException(msg, 0);
         }

         Assembly[] dassemblies = AssetUtil.getDependedAssemblies(
            wsheet, (WSAssembly) mirror, true);
         AssetQuerySandbox wbox = ws.getAssetQuerySandbox();

         for(int i = 0; i < dassemblies.length; i++) {
            // Every dependent gets its default column selection reset, the mirror included.
            wbox.resetDefaultColumnSelection(dassemblies[i].getName());

            if(!dassemblies[i].getName().equals(name)) {
               // the updated mirror itself is not refreshed here
               wbox.refreshColumnSelection(dassemblies[i].getName(), false);
            }
         }

         // The mirror itself is refreshed here, sending commands to the client: column selection,
         // data, view, then layout.
         AssetEventUtil.refreshColumnSelection(ws, name, true, cmd);
         AssetEventUtil.loadTableData(ws, name, true, true, cmd);
         AssetEventUtil.refreshAssembly(ws, name, true, cmd);
         AssetEventUtil.layout(ws, getID(), cmd);
      }
   }
}
