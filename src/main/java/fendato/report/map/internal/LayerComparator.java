package fendato.report.map.internal;

import fendato.report.map.MapLayer;

import java.io.Serializable;
import java.util.Comparator;

/**
 * This class orders map layers by their level, from the top level down,
 * and layers of one level by their id. Only the same layer compares equal.
 */
public class LayerComparator implements Comparator, Serializable {
   /**
    * Compare two map layers.
    * @param o1 the first MapLayer.
    * @param o2 the second MapLayer.
    */
   public int compare(Object o1, Object o2) {
      MapLayer layer1 = (MapLayer) o1;
      MapLayer layer2 = (MapLayer) o2;

      if(layer1.getLevel() != layer2.getLevel()) {
         return layer1.getLevel() < layer2.getLevel() ? -1 : 1;
      }

      return layer1.getId() < layer2.getId() ? -1 : layer1.getId() == layer2.getId() ? 0 : 1;
   }
}
