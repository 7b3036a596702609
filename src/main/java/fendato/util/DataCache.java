package fendato.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of values by key: it holds at most a number of values (the
 * least recently used go first) and a value expires a time after it was
 * put.
 */
public class DataCache {
   /**
    * Create a cache of 500 values kept for ten minutes.
    */
   public DataCache() {
      this(500, 10 * 60 * 1000L);
   }

   /**
    * Create a cache.
    * @param size the largest number of values.
    * @param timeout the time a value is kept, in milliseconds.
    */
   public DataCache(int size, long timeout) {
      this.size = size;
      this.timeout = timeout;
   }

   /**
    * Get a value; null if it is not cached or expired.
    */
   public synchronized Object get(Object key) {
      Object[] entry = (Object[]) cachemap.get(key);

      if(entry == null) {
         return null;
      }

      if(System.currentTimeMillis() - ((Long) entry[1]).longValue() > timeout) {
         cachemap.remove(key);
         return null;
      }

      return entry[0];
   }

   /**
    * Put a value.
    */
   public synchronized void put(Object key, Object value) {
      cachemap.put(key, new Object[] {value, Long.valueOf(System.currentTimeMillis())});

      for(Iterator it = cachemap.keySet().iterator(); cachemap.size() > size;) {
         it.next();
         it.remove();
      }
   }

   /**
    * Remove a value.
    * @return the value removed, or null.
    */
   public synchronized Object remove(Object key) {
      Object[] entry = (Object[]) cachemap.remove(key);
      return entry == null ? null : entry[0];
   }

   /**
    * Remove all values.
    */
   public synchronized void clear() {
      cachemap.clear();
   }

   /**
    * The cached entries by key, least recently used first.
    */
   protected Map cachemap = new LinkedHashMap(16, 0.75f, true);
   private int size;
   private long timeout;
}
