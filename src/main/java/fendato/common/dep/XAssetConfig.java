package fendato.common.dep;

/**
 * XAssetConfig holds the settings of an asset import.
 */
public class XAssetConfig {
   /**
    * Check if an imported asset replaces an existing one of the same name.
    */
   public boolean isOverwriting() {
      return overwriting;
   }

   /**
    * Set if an imported asset replaces an existing one of the same name.
    */
   public void setOverwriting(boolean overwriting) {
      this.overwriting = overwriting;
   }

   private boolean overwriting;
}
