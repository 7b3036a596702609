package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.util.Arrays;

/**
 * Sorts the rows of a crosstab by the values of one column. The column
 * header rows and the total row stay in place.
 */
public class CrossTabSortFilter extends AttributeTableLens {
   /**
    * Create a sort filter of a crosstab.
    * @param table the crosstab.
    * @param col the column sorted by.
    * @param asc true for ascending order.
    */
   public CrossTabSortFilter(CrossTabFilter table, int col, boolean asc) {
      super(table);
      this.col = col;
      this.asc = asc;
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

   /**
    * Get the crosstab row shown in a row.
    */
   @Override
   public int getBaseRowIndex(int row) {
      int[] map = getRowMap();
      return row < 0 || row >= map.length ? row : map[row];
   }

   @Override
   protected int getAttributeRow(int r) {
      return getBaseRowIndex(r);
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(getBaseRowIndex(r), c);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(getBaseRowIndex(r), c, val);
   }

   private synchronized int[] getRowMap() {
      if(rowmap != null) {
         return rowmap;
      }

      int n = table.getRowCount();
      int hrows = Math.min(n, table.getHeaderRowCount());
      int trows = Math.min(n - hrows, table.getTrailerRowCount());
      Integer[] rows = new Integer[n - hrows - trows];

      for(int i = 0; i < rows.length; i++) {
         rows[i] = Integer.valueOf(hrows + i);
      }

      Arrays.sort(rows, (a, b) -> {
         int rc = SortFilter.compareValues(table.getObject(a.intValue(), col),
                                           table.getObject(b.intValue(), col));
         return asc ? rc : -rc;
      });

      int[] map = new int[n];

      for(int i = 0; i < n; i++) {
         map[i] = i;
      }

      for(int i = 0; i < rows.length; i++) {
         map[hrows + i] = rows[i].intValue();
      }

      return rowmap = map;
   }

   private int col;
   private boolean asc;
   private transient int[] rowmap;
}
