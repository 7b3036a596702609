package fendato.analytic.composition;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetRepositoryEvent;
import fendato.uql.asset.AssetRepository;
import fendato.util.Catalog;

/**
 * The <tt>LoadHelpEvent</tt> is the event for loading help.
 */
public class LoadHelpEvent extends AssetRepositoryEvent {
   /**
    * Get the human-readable name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Load Help");
   }

   /**
    * Checks if this event is undoable.
    */
   public boolean isUndoable() {
      // Loading help changes no state, so there is nothing to undo.
      return false;
   }

   /**
    * Get the assets affected by this event.
    */
   public String[] getAssemblies() {
      // An empty array rather than null, since no assembly is affected.
      return new String[0];
   }
   
   /**
    * Does nothing.
    */
   public void process(AssetRepository engine, AssetCommand cmd)
      throws Exception
   {
   }
}
