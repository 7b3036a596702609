package fendato.report.internal.table;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.util.Vector;

/**
 * Tables of the same columns one after the other: the first table gives
 * the header rows and columns, each table after it adds its data rows
 * (its own header rows left out).
 */
public class ConcatTableLens extends AttributeTableLens {
   /**
    * Create the concatenation of two tables.
    */
   public ConcatTableLens(TableLens table1, TableLens table2) {
      super(table1);
      tables.addElement(table2);
   }

   /**
    * Add a table at the end.
    */
   public void addTable(TableLens table) {
      tables.addElement(table);
      fireChangeEvent();
   }

   @Override
   public boolean moreRows(int row) {
      return locate(row) != null;
   }

   @Override
   public int getRowCount() {
      int n = count(table, 0);

      for(int i = 0; i < tables.size(); i++) {
         TableLens tbl = (TableLens) tables.elementAt(i);
         n += count(tbl, tbl.getHeaderRowCount());
      }

      return n;
   }

   @Override
   public int getTrailerRowCount() {
      return 0;
   }

   @Override
   public int getBaseRowIndex(int row) {
      Object[] loc = locate(row);
      return loc != null && loc[0] == table ? row : -1;
   }

   @Override
   public Object getObject(int r, int c) {
      Object[] loc = locate(r);
      return loc == null ? null :
         ((TableLens) loc[0]).getObject(((Integer) loc[1]).intValue(), c);
   }

   /**
    * Find the table and its row of a row, null if past the end.
    */
   private Object[] locate(int row) {
      if(table.moreRows(row)) {
         return new Object[] {table, Integer.valueOf(row)};
      }

      row -= count(table, 0);

      for(int i = 0; i < tables.size(); i++) {
         TableLens tbl = (TableLens) tables.elementAt(i);
         int r = row + tbl.getHeaderRowCount();

         if(tbl.moreRows(r)) {
            return new Object[] {tbl, Integer.valueOf(r)};
         }

         row -= count(tbl, tbl.getHeaderRowCount());
      }

      return null;
   }

   /**
    * Count the rows of a table from a row on.
    */
   private static int count(TableLens tbl, int from) {
      int n = from;

      while(tbl.moreRows(n)) {
         n++;
      }

      return n - from;
   }

   private Vector tables = new Vector();
}
