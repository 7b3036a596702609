package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.command.GetBookmarksCommand;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.util.Catalog;

/**
 * This event represents an get bookmarks action.
 *
 */
public class GetBookmarksEvent extends ViewsheetEvent {
   Catalog catalog = Catalog.getCatalog();
   
   /**
    * Constructor.
    */
   public GetBookmarksEvent() {
   }
   
   /**
    * Get the name of this event.
    * @return the name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Get bookmarks");
   }

   /**
    * Check if this event is undoable.
    * @return undoable, always false.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the name of the assemblies the event contains.
    * @return the assemblies.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    * @param rvs the specified runtime viewsheet.
    * @param command the command container.
    */
   public void process(RuntimeViewsheet rvs, AssetCommand command) throws Exception {
      // Sends the runtime viewsheet's bookmark names, then the same trailing empty message that
      // the other viewsheet events add.
      String[] bookmarks = rvs.getBookmarks();
      
      command.addCommand(new GetBookmarksCommand(bookmarks));
      command.addCommand(new MessageCommand("", MessageCommand.OK));
   }
}
