package fendato.common.dep;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * XAssetComparator orders assets so that an asset comes after the assets it
 * depends on: by the length of the longest chain of dependencies below it.
 */
public class XAssetComparator implements Comparator {
   /**
    * Create a comparator.
    * @param dependencies the dependencies, XAssetDependency items.
    */
   public XAssetComparator(List dependencies) {
      this.dependencies = dependencies;
   }

   /**
    * Compare two assets by their depth of dependencies.
    */
   public int compare(Object a1, Object a2) {
      return getDepth(a1, 0) - getDepth(a2, 0);
   }

   private int getDepth(Object asset, int level) {
      Integer depth = (Integer) depths.get(asset);

      if(depth != null) {
         return depth.intValue();
      }

      int max = 0;

      // a cycle stops at the number of dependencies
      for(int i = 0; level <= dependencies.size() && i < dependencies.size(); i++) {
         XAssetDependency dep = (XAssetDependency) dependencies.get(i);

         if(dep.getDependingXAsset().equals(asset)) {
            max = Math.max(max, getDepth(dep.getDependedXAsset(), level + 1) + 1);
         }
      }

      depths.put(asset, Integer.valueOf(max));
      return max;
   }

   private List dependencies;
   private Map depths = new HashMap();
}
