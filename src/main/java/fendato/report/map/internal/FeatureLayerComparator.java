package fendato.report.map.internal;

import fendato.report.map.MapFeature;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class compares two map features by the layer.
 */
public class FeatureLayerComparator implements Comparator, Serializable {
   /**
    * Compare two map features. This returns the result of comparing the
    * related layers.
    * @param o1, o2 the two MapFeature objects to compare.
    */
   public int compare(Object o1, Object o2) {
      // Arguments that are not MapFeature instances throw ClassCastException. The order is
      // entirely that of LayerComparator applied to each feature's layer.
      MapFeature mapFeature1 = (MapFeature) o1;
      MapFeature mapFeature2 = (MapFeature) o2;

      return comparator.compare(mapFeature1.getLayer(), mapFeature2.getLayer());
   }

   private LayerComparator comparator = new LayerComparator();
}
