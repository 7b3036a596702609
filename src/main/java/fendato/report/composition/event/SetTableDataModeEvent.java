package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * Event that sets table assembly data mode (live/last).
 */
public class SetTableDataModeEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public SetTableDataModeEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name table assembly name.
    */
   public SetTableDataModeEvent(String name) {
      this();
      put("tname", name);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Change Table Mode");
   }

   /**
    * Get the associated assembly list.
    */
   public String[] getAssemblies() {
      String tbl = (String) get("tname");
      return tbl != null ? new String[] {tbl} : new String[0];
   }

   /**
    * Process the event and refresh the ws section acccordingly.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      // get the current worksheet
      Worksheet ws = rws.getWorksheet();
      // get table assembly name
      String tname = (String) get("tname");
      TableAssembly base = (TableAssembly) ws.getAssembly(tname);
      AssetQuerySandbox wbox = rws.getAssetQuerySandbox();

      if(base != null) {
         // set table data mode
         base.setLiveData(!base.isLiveData());

         // remove the old assembly and create a new one
         if(base.isComposed() || base instanceof EmbeddedTableAssembly) {
            cmd.addCommand(new RemoveWSObjectCommand(tname, false));

            // A composed table switched into live mode loses hierarchical mode, and its lens is
            // reset. The hierarchical event only acts on tables that are not live.
            if(base.isLiveData() && base instanceof ComposedTableAssembly) {
               ComposedTableAssembly ctbl = (ComposedTableAssembly) base;

               if(ctbl.isHierarchical()) {
                  ctbl.setHierarchical(false);
                  wbox.resetTableLens(ctbl.getName(), 1);
               }
            }

            // This runs after the mode change, so the new client object reflects the toggled mode.
            AssetEventUtil.createAssembly(rws, base, cmd);
         }

         // reload table data
         AssetEventUtil.loadTableData(rws, tname, false, false, cmd);
         // refresh the assembly preview image
         AssetEventUtil.refreshAssembly(rws, tname, false, cmd);
         // the size may have changed, so do a layout
         AssetEventUtil.layout(rws, getID(), cmd);
      }
   }
}
