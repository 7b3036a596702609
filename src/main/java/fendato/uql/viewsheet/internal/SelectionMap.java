package fendato.uql.viewsheet.internal;

import java.util.HashMap;
import java.util.Map;

/**
 * SelectionMap, map respect to the value comparators.
 */
public class SelectionMap extends HashMap {
   /**
    * Constructor.
    */
   public SelectionMap() {
      super();
   }

   /**
    * Constructor.
    */
   public SelectionMap(Map map) {
      super();
      // Keys are normalized through put. If two source keys normalize to the same value, the one
      // iterated last wins.
      putAll(map);
   }

   /**
    * Constructor.
    */
   public SelectionMap(int initCapacity) {
      super(initCapacity);
   }

   /**
    * Constructor.
    */
   public SelectionMap(int initCapacity, float loadFactor) {
      super(initCapacity, loadFactor);
   }

   /**
    * Check if the map contains the normalized key.
    */
   public boolean containsKey(Object key) {
      // Every lookup and update normalizes the key first. So Short 5 and Integer 5 reach the same
      // entry, and stored keys are the normalized forms.
      return super.containsKey(SelectionSet.normalize(key));
   }

   /**
    * Get result from mapping.
    */
   public Object get(Object key) {
      return super.get(SelectionSet.normalize(key));
   }

   /**
    * Add a mapping to map.
    */
   public Object put(Object key, Object value) {
      return super.put(SelectionSet.normalize(key), value);
   }

   /**
    * Put all data from the specified map into this map.
    * @param map the specified map.
    */
   public void putAll(Map map) {
      // go through put() so that every key gets normalized
      for(Object key : map.keySet()) {
         put(key, map.get(key));
      }
   }

   /**
    * Remove a key from map.
    */
   public Object remove(Object key) {
      return super.remove(SelectionSet.normalize(key));
   }
}
