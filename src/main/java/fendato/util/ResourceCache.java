package fendato.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of resources created on demand by the sub class: get creates a
 * resource the cache does not hold. It holds at most a number of resources
 * (the least recently used go first).
 */
public abstract class ResourceCache {
   /**
    * Create a cache of at most 100 resources.
    */
   public ResourceCache() {
      this(100);
   }

   /**
    * Create a cache of at most the given number of resources.
    */
   public ResourceCache(int size) {
      this.size = size;
   }

   /**
    * Create the resource of a key.
    */
   public abstract Object create(Object key) throws Exception;

   /**
    * Get the resource of a key, creating it if it is not cached.
    */
   public synchronized Object get(Object key) throws Exception {
      Object val = map.get(key);

      if(val == null && !map.containsKey(key)) {
         val = create(key);
         map.put(key, val);

         for(Iterator it = map.keySet().iterator(); map.size() > size;) {
            it.next();
            it.remove();
         }
      }

      return val;
   }

   /**
    * Remove all resources.
    */
   public synchronized void clear() {
      map.clear();
   }

   private int size;
   private Map map = new LinkedHashMap(16, 0.75f, true);
}
