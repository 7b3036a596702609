package fendato.util;

import java.io.Serializable;
import java.text.Format;
import java.text.ParseException;

/**
 * A format cache for format objects. It clones the format object and cache
 * the instances, and uses the parse() or format() methods to access the format
 * objects in round robin fashion. This way, we can avoids the contentions due
 * synchronization of the format object and achieve almost linear scaling.
 */
public final class FormatCache implements Serializable, Cloneable {
   /**
    * Constructs the cache using the input format object.
    * A number of clones of the format object is created for caching.
    */
   public FormatCache(Format fmt) {
      // Each slot gets its own clone, so the instances share no state.
      for(int i = 0; i < fmts.length; i++) {
	 fmts[i] = (Format) fmt.clone();
      }

      // This starts at -1 so the first call uses slot 0.
      idx = -1;
   }

   /**
    * Formats the input object using the next cached format object.
    */
   public String format(Object obj) {
      // The mask needs the array length to stay a power of two, here 64. It keeps the index in
      // 0..63 after int overflow: Integer.MIN_VALUE & 63 = 0.
      int index = (++idx) & 63;

      synchronized(fmts[index]) {
	 return fmts[index].format(obj);
      }
   }

   /**
    * Parses the input text using the next cached format object and returns
    * the parsed object.
    */
   public Object parse(String str) throws ParseException {
      int index = (++idx) & 63;

      synchronized(fmts[index]) {
	 return fmts[index].parseObject(str);
      }
   }

   private Format[] fmts = new Format[64];

   private volatile int idx;
}
