package fendato.report.lens;

import fendato.report.TableLens;

/**
 * Adds a header row to a table that has none: the header of a column is its
 * identifier, or the text set for it. The rows of the table follow.
 */
public class HeaderRowTableLens extends AttributeTableLens {
   /**
    * Create a header row over a table without header row.
    */
   public HeaderRowTableLens(TableLens table) {
      super(table);
   }

   /**
    * Set the header text of a column.
    */
   public void setHeader(int col, Object header) {
      if(headers == null || headers.length <= col) {
         Object[] arr = new Object[Math.max(col + 1, getColCount())];

         if(headers != null) {
            System.arraycopy(headers, 0, arr, 0, headers.length);
         }

         headers = arr;
      }

      headers[col] = header;
   }

   /**
    * Get the table row shown in a row; the header row has none.
    */
   @Override
   public int getBaseRowIndex(int row) {
      return row - 1;
   }

   @Override
   protected int getAttributeRow(int r) {
      return r <= 0 ? r : r - 1;
   }

   @Override
   public boolean moreRows(int row) {
      return row == 0 || table.moreRows(row - 1);
   }

   @Override
   public int getRowCount() {
      int count = table.getRowCount();

      // a negative count (still loading) stays negative, one row further out
      return count < 0 ? count - 1 : count + 1;
   }

   @Override
   public int getHeaderRowCount() {
      return 1;
   }

   @Override
   public Object getObject(int r, int c) {
      if(r == 0) {
         return headers != null && c < headers.length && headers[c] != null ?
            headers[c] : table.getColumnIdentifier(c);
      }

      return table.getObject(r - 1, c);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      if(r == 0) {
         setHeader(c, val);
      }
      else {
         table.setObject(r - 1, c, val);
      }
   }

   private Object[] headers;
}
