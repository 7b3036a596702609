package fendato.uql.viewsheet.internal;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Timestamp;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;

/**
 * SelectionSet, set respect to the value comparators.
 */
public class SelectionSet extends HashSet {
   /**
    * Normalize a key. BigDecimal values become Double, BigInteger, Byte and
    * Short values become Integer, timestamps become dates, and tuples of 1
    * item become the singular value.
    */
   public static final Object normalize(Object key) {
      // Double loses precision. Two BigDecimals that differ beyond double precision become equal.
      // BigDecimal "2.50" also matches Double 2.5. Integer 2 and Double 2.0 stay distinct.
      if(key instanceof BigDecimal) {
         key = new Double(((Number) key).doubleValue());
      }
      else if(key instanceof BigInteger ||
              key instanceof Byte ||
              key instanceof Short)
      {
         // intValue keeps only the low 32 bits, so a BigInteger of 2^32 becomes 0 and can collide.
         // Long is left unchanged.
         key = new Integer(((Number) key).intValue());
      }
      else if(key instanceof Timestamp) {
         // Nanoseconds below one millisecond are dropped, so timestamps differing only there
         // become equal.
         key = new Date(((Timestamp) key).getTime());
      }
      else if(key instanceof Tuple) {
         Tuple tup = (Tuple) key;

         // A one-item tuple equals its plain value. Larger tuples are kept, and their items are
         // not normalized.
         if(tup.size() == 1) {
            key = normalize(tup.get(0));
         }
      }

      return key;
   }

   /**
    * Constructor.
    */
   public SelectionSet() {
      super();
   }

   /**
    * Constructor.
    */
   public SelectionSet(Collection vals) {
      super();

      // Goes through add so every value is normalized.
      for(Object val0 : vals) {
         add(val0);
      }
   }

   /**
    * Constructor.
    */
   public SelectionSet(int initCapacity) {
      super(initCapacity);
   }

   /**
    * Constructor.
    */
   public SelectionSet(int initCapacity, float loadFactor) {
      super(initCapacity, loadFactor);
   }

   /**
    * Check if set contains the value.
    * @param tuple value to be check.
    */
   public boolean contains(Object tuple) {
      return super.contains(normalize(tuple));
   }

   /**
    * Add a value to set.
    * @param tuple the specified value.
    */
   public boolean add(Object tuple) {
      return super.add(normalize(tuple));
   }

   /**
    * Remove the specified value from set.
    * @param tuple the specified value.
    */
   public boolean remove(Object tuple) {
      return super.remove(normalize(tuple));
   }

   /**
    * Normalized tuple.
    */
   public static class Tuple {
      /**
       * Constructor of normalized tuple.
       * @param arr object array.
       * @param length length of tuple.
       */
      public Tuple(Object[] arr, int length) {
         this.arr = arr;
         // The array is not copied and items past length are ignored. Changing the array after
         // hashing breaks lookups, because the hash is cached.
         this.length = Math.min(arr.length, length);
      }

      /**
       * Return true of other tuple is equal.
       * @param other the specified other tuple.
       * @return <tt>true</tt> if equal.
       */
      public boolean equals(Object other) {
         try {
            Object[] arr2 = ((Tuple) other).arr;

            // tuples must have same length
            if(length != ((Tuple) other).length) {
               return false;
            }

            // check from the end
            for(int i = length - 1; i >= 0; i--) {
               if(arr[i] == null) {
                  if(arr2[i] != null) {
                     return false;
                  }
               }
               else if(!arr[i].equals(arr2[i])) {
                  return false;
               }
            }

            return true;
         }
         catch(ClassCastException ex) {
            return false;
         }
      }

      /**
       * Return hash code (hashCode) of tuple.
       * @return hash code of tuple.
       */
      @Override
      public int hashCode() {
         // The hash is cached once computed. A result of 0, such as for all-null items, is
         // recomputed on every call.
         if(hash == 0) {
            for(int i = 0; i < length; i++) {
               // null items are skipped
               if(arr[i] != null) {
                  hash = hash * 31 + arr[i].hashCode();
               }
            }
         }

         return hash;
      }

      /**
       * Get the object at specified index.
       * @param i the specified index.
       * @return object at specified index.
       */
      public Object get(int i) {
         return arr[i];
      }

      /**
       * Get size of tuple.
       * @return size of tuple.
       */
      public int size() {
         return length;
      }

      private int hash = 0;
      private Object[] arr;
      private int length;
   }
}
