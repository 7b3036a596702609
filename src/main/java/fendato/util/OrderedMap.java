package fendato.util;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map that keeps its keys in the order they were first put.
 */
public class OrderedMap extends LinkedHashMap {
   /**
    * Create an empty map.
    */
   public OrderedMap() {
      super();
   }

   /**
    * Get the key at an index of the key order.
    */
   public Object getKey(int index) {
      Iterator it = keySet().iterator();

      for(int i = 0; i < index; i++) {
         it.next();
      }

      return it.next();
   }

   /**
    * Get the keys in their order.
    */
   public Enumeration keys() {
      return Collections.enumeration(keySet());
   }
}
