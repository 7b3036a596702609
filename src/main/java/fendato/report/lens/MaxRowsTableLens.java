package fendato.report.lens;

import fendato.report.TableLens;

/**
 * Shows at most a number of data rows of a table (header rows not
 * counted).
 */
public class MaxRowsTableLens extends AttributeTableLens {
   /**
    * Limit the rows of a table.
    * @param max the maximum number of rows after the header rows.
    */
   public MaxRowsTableLens(TableLens table, int max) {
      super(table);
      this.max = max;
   }

   @Override
   public boolean moreRows(int row) {
      return row < table.getHeaderRowCount() + max && table.moreRows(row);
   }

   @Override
   public int getRowCount() {
      int n = 0;

      while(moreRows(n)) {
         n++;
      }

      return n;
   }

   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   private int max;
}
