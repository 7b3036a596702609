package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.GridEvent;
import fendato.report.composition.RuntimeSheet;
import fendato.util.Catalog;

/**
 * Continue event; processing it is not supported.
 */
public class ContinueEvent extends GridEvent {
   /**
    * Constructor.
    */
   public ContinueEvent() {
      super();
   }

   /**
    * Get the name of the event.
    * @return name of event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Continue");
   }

   /**
    * Check if event is undoable.
    * @return <tt>true</tt> if undoable, <tt>false</tt> otherwise.
    */
   public boolean isUndoable() {
      // Not undoable, and it names no assemblies.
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
    * Process an event.
    * @param rt the runtime sheet.
    * @param box command dispatcher.
    */
   public void process(RuntimeSheet rt, AssetCommand box) throws Exception {
      // Always throws, so this event must never be dispatched for processing.
      throw new RuntimeException("Unsupported method called!");
   }
}
