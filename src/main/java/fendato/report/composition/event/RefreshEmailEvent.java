package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetRepositoryEvent;
import fendato.uql.asset.AssetRepository;
import fendato.util.Catalog;

/**
 * RefreshEmailEvent, refresh email repository tree.
 */
public class RefreshEmailEvent extends AssetRepositoryEvent {
   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Refresh Email");
   }

   /**
    * Process this event. Does nothing.
    * @param rep asset repository.
    * @param acmd asset command.
    */
   public void process(AssetRepository rep, AssetCommand acmd) throws Exception {
   }
}
