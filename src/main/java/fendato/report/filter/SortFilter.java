package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.util.Comparer;

import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

/**
 * Sorts the rows of a table between its header and trailer rows on one or
 * more columns. The sort is stable: rows with equal keys keep their order.
 * Null values come first in ascending order. A column marked as in original
 * order is not compared: its groups keep the order of their first rows.
 */
public class SortFilter extends AttributeTableLens implements SortedTable {
   /**
    * Sort ascending on columns.
    */
   public SortFilter(TableLens table, int[] cols) {
      this(table, cols, true);
   }

   /**
    * Sort on columns, all in one direction.
    */
   public SortFilter(TableLens table, int[] cols, boolean asc) {
      this(table, cols, fill(cols.length, asc));
   }

   /**
    * Sort on columns, each in its own direction.
    * @param asc true for ascending, per column.
    */
   public SortFilter(TableLens table, int[] cols, boolean[] asc) {
      super(table);
      this.cols = cols;
      this.asc = asc;
   }

   private static boolean[] fill(int n, boolean val) {
      boolean[] arr = new boolean[n];
      Arrays.fill(arr, val);
      return arr;
   }

   @Override
   public int[] getSortCols() {
      return cols;
   }

   @Override
   public boolean[] getOrders() {
      return asc;
   }

   /**
    * Mark sort columns that keep the original order of their values.
    */
   public void setOriginalSortColumn(boolean[] orig) {
      this.orig = orig;
      invalidate();
   }

   @Override
   public void setComparer(int col, Comparer comp) {
      if(comp == null) {
         comparers.remove(Integer.valueOf(col));
      }
      else {
         comparers.put(Integer.valueOf(col), comp);
      }

      invalidate();
   }

   @Override
   public Comparer getComparer(int col) {
      return (Comparer) comparers.get(Integer.valueOf(col));
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   /**
    * Sort again on next access.
    */
   @Override
   public synchronized void invalidate() {
      rowmap = null;
   }

   @Override
   public int getBaseRowIndex(int row) {
      int[] map = getRowMap();
      return row < 0 || row >= map.length ? row : map[row];
   }

   /**
    * A row takes the attributes of its base row.
    */
   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : getBaseRowIndex(r);
   }

   @Override
   public boolean moreRows(int row) {
      return row < getRowMap().length;
   }

   @Override
   public int getRowCount() {
      return getRowMap().length;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(getBaseRowIndex(r), c);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(getBaseRowIndex(r), c, val);
   }

   /**
    * Get the map from rows of this filter to rows of the table.
    */
   private synchronized int[] getRowMap() {
      if(rowmap != null) {
         return rowmap;
      }

      int n = 0;

      while(table.moreRows(n)) {
         n++;
      }

      int hrows = Math.min(n, table.getHeaderRowCount());
      int trows = Math.min(n - hrows, table.getTrailerRowCount());
      Integer[] rows = new Integer[n - hrows - trows];

      for(int i = 0; i < rows.length; i++) {
         rows[i] = Integer.valueOf(i + hrows);
      }

      // rank of the first appearance of each value of an original order column
      Hashtable[] firsts = new Hashtable[cols.length];

      for(int k = 0; k < cols.length; k++) {
         if(orig != null && k < orig.length && orig[k]) {
            firsts[k] = new Hashtable();

            for(int i = 0; i < rows.length; i++) {
               Object key = key(table.getObject(rows[i].intValue(), cols[k]));

               if(!firsts[k].containsKey(key)) {
                  firsts[k].put(key, Integer.valueOf(i));
               }
            }
         }
      }

      Arrays.sort(rows, (a, b) -> {
         for(int k = 0; k < cols.length; k++) {
            Object v1 = table.getObject(a.intValue(), cols[k]);
            Object v2 = table.getObject(b.intValue(), cols[k]);
            int rc;

            if(firsts[k] != null) {
               rc = ((Integer) firsts[k].get(key(v1))).compareTo(
                  (Integer) firsts[k].get(key(v2)));
            }
            else {
               rc = compare(cols[k], v1, v2);

               if(k < asc.length && !asc[k]) {
                  rc = -rc;
               }
            }

            if(rc != 0) {
               return rc;
            }
         }

         return 0;
      });

      int[] map = new int[n];

      for(int i = 0; i < hrows; i++) {
         map[i] = i;
      }

      for(int i = 0; i < rows.length; i++) {
         map[i + hrows] = rows[i].intValue();
      }

      for(int i = n - trows; i < n; i++) {
         map[i] = i;
      }

      return rowmap = map;
   }

   private static Object key(Object val) {
      return val == null ? NULL : val;
   }

   /**
    * Compare two values of a column: the column comparer if set, else
    * numbers by value, dates by time, comparables by their order, others by
    * their strings. Null is smaller than any value.
    */
   protected int compare(int col, Object v1, Object v2) {
      Comparer comp = getComparer(col);

      if(comp != null) {
         return comp.compare(v1, v2);
      }

      return compareValues(v1, v2);
   }

   /**
    * Compare two values in their natural order, null first.
    */
   static int compareValues(Object v1, Object v2) {
      if(v1 == null || v2 == null) {
         return v1 == v2 ? 0 : (v1 == null ? -1 : 1);
      }

      if(v1 instanceof Number && v2 instanceof Number) {
         return Double.compare(((Number) v1).doubleValue(), ((Number) v2).doubleValue());
      }

      if(v1 instanceof Date && v2 instanceof Date) {
         return Long.compare(((Date) v1).getTime(), ((Date) v2).getTime());
      }

      if(v1 instanceof Comparable && v1.getClass().isInstance(v2)) {
         return ((Comparable) v1).compareTo(v2);
      }

      return v1.toString().compareTo(v2.toString());
   }

   private static final Object NULL = new Object();
   private int[] cols;
   private boolean[] asc;
   private boolean[] orig;
   private Hashtable comparers = new Hashtable();
   private transient int[] rowmap;
}
