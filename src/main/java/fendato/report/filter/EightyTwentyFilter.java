package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.util.Arrays;

/**
 * Keeps the rows that make up a share of the total of a column (80/20
 * analysis): the rows are ranked by the column, largest first for the top
 * rows or smallest first for the bottom rows, and kept while the running
 * total before each row is below the share of the total. Header rows are
 * kept; rows come out in their ranked order.
 */
public class EightyTwentyFilter extends AttributeTableLens {
   /**
    * Create the filter.
    * @param col the column of the values.
    * @param percentage the share of the total, 0 to 1.
    * @param top true for the largest values, false for the smallest.
    */
   public EightyTwentyFilter(TableLens table, int col, double percentage, boolean top) {
      super(table);
      this.col = col;
      this.percentage = percentage;
      this.top = top;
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

      int n = 0;

      while(table.moreRows(n)) {
         n++;
      }

      int hrows = Math.min(n, table.getHeaderRowCount());
      Integer[] rows = new Integer[n - hrows];
      double total = 0;

      for(int i = 0; i < rows.length; i++) {
         rows[i] = Integer.valueOf(i + hrows);
         total += value(i + hrows);
      }

      Arrays.sort(rows, (a, b) -> top ?
                  Double.compare(value(b.intValue()), value(a.intValue())) :
                  Double.compare(value(a.intValue()), value(b.intValue())));
      int keep = 0;
      double sum = 0;

      while(keep < rows.length && sum < percentage * total) {
         sum += value(rows[keep].intValue());
         keep++;
      }

      int[] arr = new int[hrows + keep];

      for(int i = 0; i < hrows; i++) {
         arr[i] = i;
      }

      for(int i = 0; i < keep; i++) {
         arr[hrows + i] = rows[i].intValue();
      }

      return map = arr;
   }

   private double value(int r) {
      Object val = table.getObject(r, col);
      return val instanceof Number ? ((Number) val).doubleValue() : 0;
   }

   @Override
   public int getBaseRowIndex(int row) {
      return getMap()[row];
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
   public int getTrailerRowCount() {
      return 0;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(getBaseRowIndex(r), c);
   }

   private int col;
   private double percentage;
   private boolean top;
   private transient int[] map;
}
