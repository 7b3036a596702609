package fendato.report.composition;

import fendato.uql.asset.AssetRepository;

/**
 * AssetRepositoryEvent is an event processed against the asset repository
 * rather than an open sheet.
 */
public abstract class AssetRepositoryEvent extends AssetEvent {
   /**
    * Process the event.
    * @param rep the asset repository.
    * @param command the command that receives the replies.
    */
   public abstract void process(AssetRepository rep, AssetCommand command)
      throws Exception;
}
