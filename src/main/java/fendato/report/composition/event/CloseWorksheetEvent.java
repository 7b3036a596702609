package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.util.Catalog;

/**
 * Closes the sheet identified by this event's ID for the event's user. The event is not undoable
 * and touches no assemblies.
 */
public class CloseWorksheetEvent extends WorksheetEvent {
   /**
    * Get the name of the event.
    * @return name of event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Close Worksheet");
   }

   /**
    * Check if event is undoable.
    * @return <tt>true</tt> if undoable, <tt>false</tt> otherwise.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assembly names.
    * @return assembly names.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Check if the event closes expired sheets.
    * @return <tt>true</tt> always.
    */
   public boolean isCloseExpired() {
      return true;
   }

   /**
    * Process event.
    * @param rws runtime Worksheet.
    * @param box command dispatcher.
    */
   public void process(RuntimeWorksheet rws, AssetCommand box)
      throws Exception
   {
      // The passed runtime worksheet is not read; the engine finds the sheet by ID and user.
      getWorksheetEngine().closeWorksheet(getID(), getUser());
   }
}
