package fendato.report.internal;

import java.util.Map;
import java.util.WeakHashMap;
import java.lang.ref.WeakReference;

/**
 * Shares objects read back from streams: equal objects come back as one instance while it is
 * in use, so paintables read from a page cache refer to one element again.
 */
public class ObjectCache {
   /**
    * Get the shared instance equal to an object; the object becomes the shared instance if
    * there is none.
    */
   public static synchronized Object get(Object obj) {
      if(obj == null) {
         return null;
      }

      WeakReference ref = (WeakReference) cache.get(obj);
      Object shared = ref == null ? null : ref.get();

      if(shared == null) {
         cache.put(obj, new WeakReference(obj));
         shared = obj;
      }

      return shared;
   }

   private static final Map cache = new WeakHashMap();
}
