/*
 * Copies edited table properties from a TableAssemblyInfo onto the table assembly named by that
 * info, then renames the table if a new name was given. process sets description, distinct, max
 * rows, SQL mergeable, live data and max display rows, and for embedded tables it also resizes the
 * data. It then queues reload, refresh and layout commands. Last, it runs a RenameAssemblyEvent
 * into the same command list when nname differs from the current name.
 */
package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RemoveWSObjectCommand;
import fendato.uql.asset.AbstractTableAssembly;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.EmbeddedTableAssemblyInfo;
import fendato.uql.asset.internal.TableAssemblyInfo;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.Catalog;

public class EditTablePropertyOverEvent extends WorksheetEvent {
   /**
    * Catalog fetched when the event is built, used only for the missing-table error message.
    */
   private Catalog catalog = Catalog.getCatalog();

   public EditTablePropertyOverEvent() {
      super();
   }

   public EditTablePropertyOverEvent(String name, TableAssemblyInfo info) {
      this();

      put("nname", name);
      put("tableInfo", info);
   }

   public String getName() {
      return Catalog.getCatalog().getString("Edit Property");
   }

   public String[] getAssemblies() {
      TableAssemblyInfo info = (TableAssemblyInfo) get("tableInfo");
      String name = info == null ? null : info.getName();
      return name != null ? new String[] {name} : new String[0];
   }

   public void process(RuntimeWorksheet rws, AssetCommand commands)
         throws Exception {
      Worksheet ws = rws.getWorksheet();
      TableAssemblyInfo info = (TableAssemblyInfo) get("tableInfo");
      AbstractTableAssembly table = (AbstractTableAssembly) ws.getAssembly(
         info.getName());

      // No table under info's name: an error message at level 5 is queued and nothing is changed.
      if(table == null) {
         commands.addCommand(new MessageCommand(
            catalog.getString("common.report.composition.event.setTablePropError"),
            5));
         return;
      }

      table.setDescription(info.getDescription());
      table.setDistinct(info.isDistinct());
      table.setMaxRows(info.getMaxRows());
      table.setSQLMergeable(info.isSQLMergeable());

      // When live data changes on a composed or embedded table, the client object is removed and
      // created again after the flag is set, so createAssembly sees the new value; other tables
      // only get the flag.
      if(table.isLiveData() != info.isLiveData() &&
         (table.isComposed() || table instanceof EmbeddedTableAssembly))
      {
         table.setLiveData(info.isLiveData());
         commands.addCommand(new RemoveWSObjectCommand(table.getName()));
         AssetEventUtil.createAssembly(rws, table, commands);
      }
      else {
         table.setLiveData(info.isLiveData());
      }

      if(table instanceof EmbeddedTableAssembly) {
         // When the table is embedded, info must be an EmbeddedTableAssemblyInfo, or this cast
         // throws.
         int rcount =
            ((EmbeddedTableAssemblyInfo) info).getRowCount();
         EmbeddedTableAssembly etable = (EmbeddedTableAssembly) table;
         XEmbeddedTable edata = etable.getEmbeddedData();
         // The data row count is kept one above the count in info: with 6 rows in edata, row is 5,
         // and an rcount of 8 sets 9 rows; with 0 rows Math.max keeps row at 0, and a negative
         // rcount leaves the data alone.
         int row = Math.max(0, edata.getRowCount() - 1) ;

         if(rcount != row && rcount >= 0) {
            edata.setRowCount(rcount + 1);
         }
      }

      table.setMaxDisplayRows(info.getMaxDisplayRows());
      commands.addCommand(new MessageCommand("", 0));
      AssetEventUtil.loadTableData(rws, table.getName(), true, true, commands);
      AssetEventUtil.refreshAssembly(rws, table.getName(), true, commands);
      AssetEventUtil.layout(rws, getID(), commands);

      // The rename runs after every refresh, so the commands above still use the old name.
      String nname = (String) get("nname");

      if(nname != null && !nname.equals(table.getName())) {
         new RenameAssemblyEvent(table.getName(), nname).process(rws, commands);
      }
   }
}
