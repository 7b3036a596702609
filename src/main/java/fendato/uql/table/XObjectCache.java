package fendato.uql.table;

import java.util.HashMap;

/**
 * Shares equal values added to a column: the first instance of a value is
 * kept and returned for every equal value after it. The hit ratio tells the
 * column whether sharing saves memory.
 */
public final class XObjectCache {
   /**
    * Get the shared instance of a value; the value becomes the shared
    * instance if no equal value was seen.
    */
   public Object get(Object obj) {
      Object shared = map.get(obj);
      requests++;

      if(shared != null) {
         hits++;
         return shared;
      }

      map.put(obj, obj);
      size = map.size();
      return obj;
   }

   /**
    * Get the part of the requests that found a shared instance.
    */
   public double getRatio() {
      return requests == 0 ? 1 : (double) hits / requests;
   }

   /**
    * Drop the shared instances.
    */
   public void clear() {
      map.clear();
      size = 0;
      hits = 0;
      requests = 0;
   }

   /**
    * The number of shared instances.
    */
   int size;
   private HashMap map = new HashMap();
   private long hits, requests;
}
