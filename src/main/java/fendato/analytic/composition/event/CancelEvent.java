package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.CancelledCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.util.Catalog;

/**
 * This event is fired when the user presses the cancel button.
 */
public class CancelEvent extends ViewsheetEvent {
   /**
    * No-arg constructor. Used only for serialization.
    */
   public CancelEvent() {
   }

   /**
    * Create a event for a Cancel action for some assembly.
    */
   public CancelEvent(String name) {
      this();

      put("name", name);
   }

   /**
    * Check if this event is undoable.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Check if processing this event requires returning anything to the browser.
    */
   @Override
   public boolean requiresReturn() {
      return false;
   }

   /**
    * Get the base assemblies affected by this event.
    */
   @Override
   public String[] getAssemblies() {
      // Returns null here, not an empty array.
      return null;
   }

   /**
    * Get the name of the Event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Cancel");
   }

   /**
    * Process the cancel event on the server.
    */
   @Override
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      String name = (String) get("name");
      ViewsheetSandbox wbox = viewsheet.getViewsheetSandbox();

      // Without a name or a sandbox the cancel does nothing.
      if(name == null || wbox == null) {
         return;
      }

      // cancel() returns a count, and only a positive count tells the browser the query was
      // cancelled. Nothing is sent otherwise.
      int cancelResults = wbox.getQueryManager(name).cancel();

      if(cancelResults > 0) {
         command.addCommand(new CancelledCommand(name));
      }
   }
}
