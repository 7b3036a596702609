package fendato.common.dep;

import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.Worksheet;

/**
 * WorksheetAsset is a worksheet of the asset repository.
 */
public class WorksheetAsset extends SheetAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "WORKSHEET";
   }

   /**
    * A worksheet depends on no other asset here.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   protected AbstractSheet createSheet() {
      return new Worksheet();
   }
}
