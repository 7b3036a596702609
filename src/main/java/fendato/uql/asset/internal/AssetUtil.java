package fendato.uql.asset.internal;

import fendato.report.composition.WorksheetService;
import fendato.report.internal.DesignRuntime;
import fendato.report.internal.RuntimeAssetEngine;
import fendato.uql.asset.AssetRepository;

/**
 * Asset utilities.
 */
public class AssetUtil {
   /**
    * Get the asset repository.
    * @param design true for the repository of the designer: the one of its
    * worksheet service, null when no designer runs; false for the asset
    * repository of the server, kept in the indexed storage.
    */
   public static synchronized AssetRepository getAssetRepository(boolean design) {
      if(design) {
         DesignRuntime runtime = DesignRuntime.getRuntime();
         WorksheetService service = runtime == null ? null :
            runtime.getWorksheetService();

         return service == null ? null : service.getAssetRepository();
      }

      if(repository == null) {
         repository = new RuntimeAssetEngine(null, null);
      }

      return repository;
   }

   private static AssetRepository repository;
}
