package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.TableAssemblyInfo;
import fendato.util.Catalog;

import java.awt.Dimension;

/**
 * Event that sets table binding aggregate.
 */
public class SetTableViewModeEvent extends WorksheetEvent {
   /**
    * Constructor.
    */
   public SetTableViewModeEvent() {
      super();
   }

   /**
    * Constructor.
    * @param name table assembly name.
    */
   public SetTableViewModeEvent(String name) {
      this();
      put("tname", name);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Change Table View Mode");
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

      // set table view mode
      if(base != null) {
         TableAssemblyInfo info = base.getTableInfo();

         // This toggles aggregate mode on each event.
         info.setAggregate(!info.isAggregate());
         // reset the width, keeping the height
         info.setSize(new Dimension(1, info.getSize().height));

         // remove the old assembly and create a new one
         if(base instanceof EmbeddedTableAssembly) {
            cmd.addCommand(new RemoveWSObjectCommand(tname, false));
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
