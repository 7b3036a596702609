package fendato.report.composition;

import fendato.uql.asset.AssetRepository;

/**
 * The service that opens and runs worksheets for a designer or a server.
 */
public interface WorksheetService {
   /**
    * Get the asset repository the worksheets are read from and saved to.
    */
   public AssetRepository getAssetRepository();
}
