package fendato.report.lens;

import fendato.report.TableLens;

/**
 * A part of a table: some of its rows and columns. The header rows of the
 * table stay header rows when they are in the part.
 */
public class SubTableLens extends AttributeTableLens {
   /**
    * Create a part made of rows and columns of a table.
    * @param rows the rows, null for all rows.
    * @param cols the columns, null for all columns.
    */
   public SubTableLens(TableLens table, int[] rows, int[] cols) {
      super(table);
      this.rows = rows;
      this.cols = cols;
   }

   /**
    * Create a part made of a block of a table.
    * @param r the first row.
    * @param c the first column, negative for 0.
    * @param h the number of rows, negative for all remaining rows.
    * @param w the number of columns, 0 or less for all remaining columns.
    */
   public SubTableLens(TableLens table, int r, int c, int h, int w) {
      super(table);
      c = Math.max(c, 0);
      this.r0 = r;

      if(h >= 0) {
         this.nrows = h;
      }

      if(w > 0) {
         cols = new int[w];

         for(int i = 0; i < w; i++) {
            cols[i] = c + i;
         }
      }
      else if(c > 0) {
         cols = new int[table.getColCount() - c];

         for(int i = 0; i < cols.length; i++) {
            cols[i] = c + i;
         }
      }
   }

   @Override
   public int getBaseRowIndex(int row) {
      return rows != null ? (row < rows.length ? rows[row] : -1) : row + r0;
   }

   @Override
   public int getBaseColIndex(int col) {
      return cols != null ? cols[col] : col;
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : getBaseRowIndex(r);
   }

   @Override
   public boolean moreRows(int row) {
      if(rows != null) {
         return row < rows.length;
      }

      return (nrows < 0 || row < nrows) && table.moreRows(row + r0);
   }

   @Override
   public int getRowCount() {
      if(rows != null) {
         return rows.length;
      }

      int n = 0;

      while(moreRows(n)) {
         n++;
      }

      return n;
   }

   @Override
   public int getColCount() {
      return cols != null ? cols.length : table.getColCount();
   }

   @Override
   public int getHeaderRowCount() {
      int hrows = table.getHeaderRowCount();
      int n = 0;

      while(n < hrows && moreRows(n) && getBaseRowIndex(n) == n) {
         n++;
      }

      return n;
   }

   @Override
   public int getHeaderColCount() {
      int hcols = table.getHeaderColCount();
      int n = 0;

      while(n < hcols && n < getColCount() && getBaseColIndex(n) == n) {
         n++;
      }

      return n;
   }

   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   @Override
   public int getTrailerColCount() {
      return 0;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(getBaseRowIndex(r), getBaseColIndex(c));
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(getBaseRowIndex(r), getBaseColIndex(c), val);
   }

   @Override
   public Class getColType(int col) {
      return table.getColType(getBaseColIndex(col));
   }

   @Override
   public String getColumnIdentifier(int col) {
      return table.getColumnIdentifier(getBaseColIndex(col));
   }

   @Override
   public int getColWidth(int col) {
      return table.getColWidth(getBaseColIndex(col));
   }

   private int[] rows;
   private int[] cols;
   private int r0;
   private int nrows = -1;
}
