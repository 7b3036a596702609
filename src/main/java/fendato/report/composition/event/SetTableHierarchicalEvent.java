package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.asset.ComposedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

import java.awt.Dimension;

/**
 * Event that sets table assembly hierarchical mode.
 */
public class SetTableHierarchicalEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public SetTableHierarchicalEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name table assembly name.
    */
   public SetTableHierarchicalEvent(String name) {
      this();
      put("tname", name);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Change Table Hierarchical Mode");
   }

   /**
    * Get the associated assembly list.
    */
   public String[] getAssemblies() {
      String tname = (String) get("tname");
      return tname != null ? new String[] {tname} : new String[0];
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

      // set hierarchical
      if(base != null && base.isComposed() && !base.isLiveData() &&
         !base.isRuntime())
      {
         ComposedTableAssembly ctable = (ComposedTableAssembly) base;

         // The lens is reset before the toggle, so the data load below rebuilds it rather than
         // reusing the old rows.
         rws.getAssetQuerySandbox().
            resetTableLens(ctable.getName(), 1);
         // toggle hierarchical mode
         ctable.setHierarchical(!ctable.isHierarchical());
         // reset the width, keeping the height
         ctable.setSize(new Dimension(1, ctable.getSize().height));
         // The old client object is removed before the assembly is recreated in the new mode.
         cmd.addCommand(new RemoveWSObjectCommand(tname));
         AssetEventUtil.createAssembly(rws, base, cmd);

         // reload table data
         AssetEventUtil.loadTableData(rws, tname, false, false, cmd);
         // refresh the assembly preview image
         AssetEventUtil.refreshAssembly(rws, tname, false, cmd);
         // the size may have changed, so do a layout
         AssetEventUtil.layout(rws, getID(), cmd);
      }
   }
}
