package fendato.util;

/**
 * IndexedCache keeps an internal cache, and assigns a byte index number
 * to each object based on its position in the cache.
 *
 */
public class IndexedCache {
   public IndexedCache(int size) {
      objects = new Object[ 10];
   }

   public IndexedCache() {
      this(10);
   }

   /**
    * Equal objects share one index. Null maps to -1, which get turns back into null.
    */
   public byte add(Object o) {
      if(o == null) {
	 return -1;
      }

      // This runs before the search, so even an object already held fails once 127 are stored.
      if(count >= 127) {
	 throw new RuntimeException("Too many objects in IndexedCache: " + o);
      }

      for(int i = 0; i < count; i++) {
	 if(objects[ i].equals(o)) {
	    return (byte) i;
	 }
      }

      if(count >= objects.length) {
	 Object[] temp = new Object[ objects.length + 10];
	 System.arraycopy(objects, 0, temp, 0, objects.length);
	 objects = temp;
      }
      objects[count] = o;

      return count++;
   }

   public Object get(byte index) {
      return index < 0 ? null : objects[index];
   }

   Object objects[];
   byte count = 0;
}
