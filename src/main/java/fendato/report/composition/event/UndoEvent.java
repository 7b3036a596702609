package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.uql.asset.Worksheet;
import fendato.util.Catalog;

/**
 * This is used to undo last user operation.
 */
public class UndoEvent extends WorksheetEvent {
   /**
    * Get the name of the action, used as part of the undo/redo description.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Undo");
   }

   /**
    * If return false, the event is not undoable. The default is undoable.
    */
   public boolean isUndoable() {
      // An undo is not itself recorded as an undoable step.
      return false;
   }

   /**
    * Get the assemblies depended upon this action.
    * @return depended assemblies, null for all.
    */
   public String[] getAssemblies() {
      // Null means every assembly, since an undo can change any part of the worksheet.
      return null;
   }

   /**
    * Process the event.
    * @param ws the specified worksheet.
    * @param cmd command used to return data/operation to client.
    */
   public void process(RuntimeWorksheet ws, AssetCommand cmd) throws Exception {
      ws.undo(null);
      AssetEventUtil.refreshWorksheet(ws, getID(), cmd, false, false);
      // Read after the undo, so the date ranges come from the state it restored.
      Worksheet wsheet = ws.getWorksheet();
      AssetEventUtil.refreshDateRange(wsheet, cmd);
   }
}
