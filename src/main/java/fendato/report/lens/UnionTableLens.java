package fendato.report.lens;

import fendato.report.TableLens;

/**
 * The rows of one table followed by the data rows of another (its header
 * rows left out). The first table gives the header rows and columns.
 */
public class UnionTableLens extends AttributeTableLens {
   /**
    * Create the union of two tables.
    */
   public UnionTableLens(TableLens table1, TableLens table2) {
      super(table1);
      this.table2 = table2;
   }

   private int count1() {
      int n = 0;

      while(table.moreRows(n)) {
         n++;
      }

      return n;
   }

   @Override
   public boolean moreRows(int row) {
      int n1 = count1();
      return row < n1 || table2.moreRows(row - n1 + table2.getHeaderRowCount());
   }

   @Override
   public int getRowCount() {
      int n2 = 0;

      while(table2.moreRows(n2)) {
         n2++;
      }

      return count1() + n2 - table2.getHeaderRowCount();
   }

   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   @Override
   public int getBaseRowIndex(int row) {
      int n1 = count1();
      return row < n1 ? row : -1;
   }

   @Override
   public Object getObject(int r, int c) {
      int n1 = count1();

      if(r < n1) {
         return table.getObject(r, c);
      }

      return c < table2.getColCount() ?
         table2.getObject(r - n1 + table2.getHeaderRowCount(), c) : null;
   }

   private TableLens table2;
}
