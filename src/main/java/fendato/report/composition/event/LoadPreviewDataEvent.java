/*
 * Sends the client the first screen of a worksheet table's preview. process finds the runtime
 * worksheet from the stored id, gets column info and a table lens from the query sandbox in a mode
 * picked by the viewer check, and cuts an embedded table sized to the assembly's visible height.
 * It then queues a PreviewTableCommand followed by a SetPreviewCommand. With no lens, an empty
 * table with end 0 is still sent.
 */
package fendato.report.composition.event;

import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.BinaryEvent;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetService;
import fendato.report.composition.command.PreviewTableCommand;
import fendato.report.composition.command.SetPreviewCommand;
import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.TableAssembly;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;
import fendato.util.ItemList;

/**
 * Load preview data of a table.
 */
public class LoadPreviewDataEvent extends AssetEvent implements BinaryEvent {
   /**
    * Create an empty event.
    */
   public LoadPreviewDataEvent() {
   }

   /**
    * Create an event with a name.
    */
   public LoadPreviewDataEvent(String tname, String id) {
      this();

      put("name", tname);
      put("id", id);
   }

   /**
    * Get the short description of this name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Load Preview Table");
   }

   public String getTableName() {
      return (String) get("name");
   }

   /**
    * Process the event.
    */
   public void process(AssetCommand bean) throws Exception {
      String name = (String) get("name");
      String id = (String) get("id");
      WorksheetService engine = getWorksheetEngine();
      RuntimeWorksheet rws = engine.getWorksheet(id, getUser());
      TableAssembly assembly = (TableAssembly) rws.getWorksheet().getAssembly(name);
      AssetQuerySandbox wbox = rws.getAssetQuerySandbox();

      // Inside this branch !isConfirmed() is false, so the call can only clear the limit; an
      // unconfirmed event leaves the current setting as it is.
      if(isConfirmed()) {
         // remove the time limit once confirmed
         wbox.setTimeLimited(name, !isConfirmed());
      }

      String vid = (String) get("vid");
      String chart = (String) get("assembly");
      // Mode 4 is used when AssetEventUtil.isRuntime accepts the viewer id, otherwise mode 1; the
      // same mode selects the columns and the data and is sent to the client at 526.
      int mode = AssetEventUtil.isRuntime(vid, getUser(), engine) ? 4 : 1;
      ItemList columnInfos = wbox.getColumnInfos(name, mode);
      TableLens items = wbox.getTableLens(name, mode);
      XEmbeddedTable table = new XEmbeddedTable();
      int end = 0;

      if(items != null) {
         int visible = assembly.getSize().height - 2;
         items.moreRows(visible);
         int rows = items.getRowCount();
         // A negative count is decoded as -rows-1; for height 12 (visible 10), a count of -8 gives
         // 7 and end 6, while a count of 50 is capped at 11 and gives end 10.
         end = Math.max(0, Math.min(rows < 0 ? -rows - 1 : rows, visible + 1) - 1);
         table = LoadTableDataEvent.getEmbeddedTable(items, end, 1);

         // A link URI is set only when a chart assembly name came with the event.
         if(chart != null) {
            table.setLinkURI(getLinkURI());
         }
      }

      PreviewTableCommand command = new PreviewTableCommand(
         name, columnInfos, table, end);
      command.setID(id);
      command.put("mode", mode + "");
      bean.addCommand(command);
      SetPreviewCommand command1 = new SetPreviewCommand(name, vid, chart);
      command1.setID(id);
      bean.addCommand(command1);
   }

}
