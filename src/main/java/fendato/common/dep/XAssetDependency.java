package fendato.common.dep;

import java.io.Serializable;

/**
 * XAssetDependency tells that one asset depends on another.
 */
public class XAssetDependency implements Serializable {
   /**
    * Create a dependency.
    * @param depended the asset depended on.
    * @param depending the asset that depends on it.
    * @param desc the description of the dependency.
    */
   public XAssetDependency(XAsset depended, XAsset depending, String desc) {
      this.depended = depended;
      this.depending = depending;
      this.desc = desc;
   }

   /**
    * Get the asset depended on.
    */
   public XAsset getDependedXAsset() {
      return depended;
   }

   /**
    * Get the asset that depends on the other.
    */
   public XAsset getDependingXAsset() {
      return depending;
   }

   /**
    * Dependencies between the same assets are equal.
    */
   public boolean equals(Object obj) {
      return obj instanceof XAssetDependency &&
         depended.equals(((XAssetDependency) obj).depended) &&
         depending.equals(((XAssetDependency) obj).depending);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return depended.hashCode() * 31 + depending.hashCode();
   }

   /**
    * Get the description of the dependency.
    */
   public String toString() {
      return desc;
   }

   private XAsset depended;
   private XAsset depending;
   private String desc;
}
