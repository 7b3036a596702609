package fendato.uql.asset;

import java.util.EventObject;

/**
 * AssetChangeEvent tells that an asset of a repository changed: it was
 * renamed (change type 2) or removed (change type 3).
 */
public class AssetChangeEvent extends EventObject {
   /**
    * Create an event.
    * @param source the repository.
    * @param type the change type, 2 renamed, 3 removed.
    * @param entry the entry of the asset, its new entry if renamed.
    * @param oname the identifier of the asset before the change.
    */
   public AssetChangeEvent(Object source, int type, AssetEntry entry, String oname) {
      super(source);
      this.type = type;
      this.entry = entry;
      this.oname = oname;
   }

   /**
    * Get the change type, 2 renamed, 3 removed.
    */
   public int getChangeType() {
      return type;
   }

   /**
    * Get the entry of the asset, its new entry if renamed.
    */
   public AssetEntry getAssetEntry() {
      return entry;
   }

   /**
    * Get the identifier of the asset before the change.
    */
   public String getOldName() {
      return oname;
   }

   private int type;
   private AssetEntry entry;
   private String oname;
}
