package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

/**
 * Shows some columns of a table, in a given order; a column may be shown
 * more than once.
 */
public class ColumnMapFilter extends AttributeTableLens {
   /**
    * Map columns of a table.
    * @param cols the table column of each column of the filter.
    */
   public ColumnMapFilter(TableLens table, int[] cols) {
      super(table);
      this.cols = cols;
   }

   @Override
   public int getBaseColIndex(int col) {
      return cols[col];
   }

   @Override
   public int getColCount() {
      return cols.length;
   }

   @Override
   public int getHeaderColCount() {
      int hcols = table.getHeaderColCount();
      int n = 0;

      while(n < cols.length && cols[n] == n && n < hcols) {
         n++;
      }

      return n;
   }

   @Override
   public int getTrailerColCount() {
      return 0;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(r, cols[c]);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(r, cols[c], val);
   }

   @Override
   public Class getColType(int col) {
      return table.getColType(cols[col]);
   }

   @Override
   public String getColumnIdentifier(int col) {
      return table.getColumnIdentifier(cols[col]);
   }

   @Override
   public int getColWidth(int col) {
      return table.getColWidth(cols[col]);
   }

   private int[] cols;
}
