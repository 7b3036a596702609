package fendato.common.dep;

import fendato.uql.asset.AbstractSheet;
import fendato.uql.viewsheet.VSSnapshot;

/**
 * VSSnapshotAsset is a viewsheet snapshot of the asset repository.
 */
public class VSSnapshotAsset extends SheetAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "VSSNAPSHOT";
   }

   /**
    * A snapshot holds its data and depends on no other asset.
    */
   public XAssetDependency[] getDependencies() {
      return new XAssetDependency[0];
   }

   protected AbstractSheet createSheet() {
      return new VSSnapshot();
   }
}
