package fendato.report.lens;

import fendato.report.TableLens;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Vector;

/**
 * Keeps the first of the rows that have the same values in some columns.
 * Header rows are kept.
 */
public class DistinctTableLens extends AttributeTableLens {
   /**
    * Create a distinct table on columns.
    * @param cols the columns to compare, null for all columns.
    */
   public DistinctTableLens(TableLens table, int[] cols) {
      this(table, cols, false);
   }

   /**
    * Create a distinct table on columns.
    * @param cols the columns to compare, null for all columns.
    * @param project true to keep only the compared columns.
    */
   public DistinctTableLens(TableLens table, int[] cols, boolean project) {
      super(table);
      this.cols = cols;
      this.project = project && cols != null;
   }

   @Override
   public synchronized void invalidate() {
      map = null;
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   private synchronized int[] getMap() {
      if(map != null) {
         return map;
      }

      Vector rows = new Vector();
      HashSet seen = new HashSet();
      int hrows = table.getHeaderRowCount();
      int ncol = table.getColCount();

      for(int r = 0; table.moreRows(r); r++) {
         if(r < hrows) {
            rows.addElement(Integer.valueOf(r));
            continue;
         }

         int[] cs = cols;

         if(cs == null) {
            cs = new int[ncol];

            for(int i = 0; i < ncol; i++) {
               cs[i] = i;
            }
         }

         Object[] key = new Object[cs.length];

         for(int i = 0; i < cs.length; i++) {
            key[i] = table.getObject(r, cs[i]);
         }

         if(seen.add(Arrays.asList(key))) {
            rows.addElement(Integer.valueOf(r));
         }
      }

      int[] arr = new int[rows.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) rows.elementAt(i)).intValue();
      }

      return map = arr;
   }

   @Override
   public int getBaseRowIndex(int row) {
      return getMap()[row];
   }

   @Override
   public int getBaseColIndex(int col) {
      return project ? cols[col] : col;
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : getBaseRowIndex(r);
   }

   @Override
   public boolean moreRows(int row) {
      return row < getMap().length;
   }

   @Override
   public int getRowCount() {
      return getMap().length;
   }

   @Override
   public int getColCount() {
      return project ? cols.length : table.getColCount();
   }

   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(getBaseRowIndex(r), getBaseColIndex(c));
   }

   @Override
   public Class getColType(int col) {
      return table.getColType(getBaseColIndex(col));
   }

   @Override
   public String getColumnIdentifier(int col) {
      return table.getColumnIdentifier(getBaseColIndex(col));
   }

   private int[] cols;
   private boolean project;
   private transient int[] map;
}
