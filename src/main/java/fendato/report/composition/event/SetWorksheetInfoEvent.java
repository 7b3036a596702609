package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.SetWorksheetInfoCommand;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.WorksheetInfo;
import fendato.util.Catalog;

/**
 * This is used to set a worksheet's information.
 */
public class SetWorksheetInfoEvent extends WorksheetEvent {
   public SetWorksheetInfoEvent() {
   }

   /**
    * Create an event.
    */
   public SetWorksheetInfoEvent(boolean reportSource, WorksheetInfo winfo) {
      this();
      // The flag is stored as text; process treats any value other than "false", including a
      // missing one, as true.
      put("reportSource", reportSource + "");
      put("worksheetInfo", winfo);
   }

   /**
    * Get the name of the action, used as part of the undo/redo description.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Set WorksheetInfo");
   }

   /**
    * If return false, the event is not undoable. The default is undoable.
    */
   public boolean isUndoable() {
      return true;
   }

   /**
    * Get the assemblies depended upon this action.
    * @return depended assemblies, null for all.
    */
   public String[] getAssemblies() {
      return null;
   }

   /**
    * Check if it's require a return.
    */
   public boolean requiresReturn() {
      return false;
   }

   /**
    * Process the event.
    * @param ws the specified worksheet.
    * @param cmd command used to return data/operation to client.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd) throws Exception {
      // Absent or any text but "false" gives true, so an event built with the no-argument
      // constructor marks the entry as a report data source.
      boolean reportSource = !"false".equals(get("reportSource"));
      WorksheetInfo winfo = (WorksheetInfo) get("worksheetInfo");
      AssetEntry entry = ws.getEntry();
      Worksheet wsheet = ws.getWorksheet();
      entry.setReportDataSource(reportSource);

      // The sandbox is reset and the worksheet refreshed only when setWorksheetInfo returns true;
      // the info and message commands are sent either way.
      if(wsheet.setWorksheetInfo(winfo)) {
         // Holding the sandbox monitor keeps other code that locks the same sandbox from running
         // between the reset and the refresh.
         synchronized(ws.getAssetQuerySandbox()) {
            ws.getAssetQuerySandbox().resetTableLens();
            AssetEventUtil.refreshWorksheet(ws, getID(), cmd, false);
         }
      }

      cmd.addCommand(new SetWorksheetInfoCommand(winfo));
      cmd.addCommand(new MessageCommand("", 0));
   }

   Catalog catalog = Catalog.getCatalog();
}
