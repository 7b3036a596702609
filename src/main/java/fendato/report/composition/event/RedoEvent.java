package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.util.Catalog;

/**
 * RedoEvent, to redo a worksheet change.
 */
public class RedoEvent extends WorksheetEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Redo");
   }

   /**
    * Check if this event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the names of the assemblies affected by this event.
    */
   public String[] getAssemblies() {
      return null;
   }

   /**
    * Process this event, it may affect one or several assemblies or
    * properties of the worksheet.
    * @param rws runtime worksheet.
    * @param acmd asset command. It is filled with the worksheet commands
    * after the event is processed.
    */
   public void process(RuntimeWorksheet rws, AssetCommand acmd)
      throws Exception
   {
      rws.redo(null);
      AssetEventUtil.refreshWorksheet(rws, getID(), acmd, false, false);
   }
}
