package fendato.util;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A matrix of values that holds only the cells that were set. A cell that
 * was never set gives NULL; a cell set to null gives null.
 */
public class SparseMatrix implements Serializable {
   /**
    * The value of a cell that was never set.
    */
   public static final Object NULL = new Serializable() {
      public String toString() {
         return "NULL";
      }

      private Object readResolve() {
         return NULL;
      }
   };

   /**
    * Get the value of a cell, NULL if it was never set.
    */
   public synchronized Object get(int row, int col) {
      Long key = key(row, col);
      return map.containsKey(key) ? map.get(key) : NULL;
   }

   /**
    * Set the value of a cell.
    */
   public synchronized void set(int row, int col, Object val) {
      map.put(key(row, col), val);
   }

   private static Long key(int row, int col) {
      return Long.valueOf(((long) row << 32) | (col & 0xffffffffL));
   }

   private HashMap map = new HashMap();
}
