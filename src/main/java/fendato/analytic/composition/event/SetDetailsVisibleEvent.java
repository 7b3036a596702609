/*
 * Changes which columns a viewsheet data assembly shows as details by running a worksheet-level
 * column visibility event on its underlying table. The constructor stores the worksheet name,
 * assembly name, table name and column info as event properties. process reads them back, finds
 * the runtime worksheet and table, and runs the worksheet event. It then gives grid commands the
 * worksheet name as their ID and copies the table's column selection into the assembly's detail
 * columns.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.ViewsheetEvent;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.command.GridCommand;
import fendato.report.composition.event.SetColumnVisibleEvent;
import fendato.uql.asset.TableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.ColumnInfo;
import fendato.uql.viewsheet.DataVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.ItemList;

import java.util.Enumeration;

public class SetDetailsVisibleEvent extends ViewsheetEvent {
   /**
    * Constructor.
    */
   public SetDetailsVisibleEvent() {
   }

   /**
    * Constructor.
    */
   public SetDetailsVisibleEvent(String baseName, String name, String id, ColumnInfo info) {
      this();

      // "id" holds the base worksheet name and "tname" the table inside it; process reads both
      // back under these keys.
      put("id", baseName);
      put("name", name);
      put("tname", id);
      put("info", info);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Change Column Visibility");
   }

   /**
    * Check if the event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies changed by this event.
    */
   public String[] getAssemblies() {
      String name = (String) get("name");
      // No name stored gives an empty array rather than an array holding null.
      return name != null ? new String[] {name} : new String[0];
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

      String baseName = (String) get("id");
      RuntimeWorksheet rws = ((ViewsheetEngine) getViewsheetEngine())
         .getWorksheet(baseName, getUser());

      // A missing worksheet, sheet or table ends processing quietly with nothing added to the
      // command.
      if(rws == null) {
         return;
      }

      Worksheet ws = rws.getWorksheet();

      if(ws == null) {
         return;
      }

      String tableName = (String) get("tname");
      TableAssembly table = (TableAssembly) ws.getAssembly(tableName);

      if(table == null) {
         return;
      }

      ColumnInfo info = (ColumnInfo) get("info");
      SetColumnVisibleEvent event = new SetColumnVisibleEvent(tableName, info);

      event.setID(baseName);

      // The table's runtime flag is switched to the viewsheet's mode only while the worksheet
      // event runs; the finally block restores it even if that event throws.
      boolean tmpruntime = table.isRuntime();

      table.setRuntime(rvs.isRuntime());

      try {
         event.process(rws, command);
      }
      finally {
         table.setRuntime(tmpruntime);
      }

      // Every GridCommand in the command, including any added before this call, gets the base
      // worksheet name as its ID.
      for(int i = 0; i < command.getCommandCount(); i++) {
         AssetCommand tcmd = command.getCommand(i);

         if(tcmd instanceof GridCommand) {
            ((GridCommand)tcmd).setID(baseName);
         }
      }

      DataVSAssembly assembly = (DataVSAssembly)
         vs.getAssembly((String)get("name"));

      // Without the assembly, the worksheet change stays applied but no detail columns are set.
      if(assembly == null) {
         return;
      }

      ItemList items = new ItemList("columnsVisibility");

      // Read after the worksheet event has run, in the selection's own enumeration order.
      Enumeration attrs = table.getColumnSelection().getAttributes();

      while(attrs.hasMoreElements()) {
         items.addItem(attrs.nextElement());
      }

      assembly.setDetailColumns(items);
   }
}
