package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Turns a table into a crosstab: the distinct values of the row header
 * columns become rows, the distinct values of the column header columns
 * become columns, and each cell holds the summary (formula) of the summary
 * columns over the rows of the table with those values. A total column on
 * the right and a total row at the bottom summarize over all columns and
 * all rows. Header values are sorted in ascending order.
 */
public class CrossTabFilter extends AttributeTableLens {
   /**
    * Create a crosstab with one row header, one column header and one
    * summary column.
    */
   public CrossTabFilter(TableLens table, int rowh, int colh, int sum, Formula formula) {
      this(table, new int[] {rowh}, new int[] {colh}, new int[] {sum},
           new Formula[] {formula});
   }

   /**
    * Create a crosstab.
    * @param table the table.
    * @param rowh the row header columns.
    * @param colh the column header columns.
    * @param sums the summary columns.
    * @param formulas the formula of each summary column.
    */
   public CrossTabFilter(TableLens table, int[] rowh, int[] colh, int[] sums,
                         Formula[] formulas) {
      super(table);
      this.rowh = rowh;
      this.colh = colh;
      this.sums = sums;
      this.formulas = formulas;
   }

   /**
    * Compute again on next access.
    */
   @Override
   public synchronized void invalidate() {
      data = null;
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   /**
    * Leave out the total row at the bottom.
    */
   public void setSuppressRowGrandTotal(boolean suppress) {
      this.noTotalRow = suppress;
      invalidate();
   }

   /**
    * Leave out the total column on the right.
    */
   public void setSuppressColumnGrandTotal(boolean suppress) {
      this.noTotalCol = suppress;
      invalidate();
   }

   /**
    * Set the label of the total row and column.
    */
   public void setTotalLabel(String label) {
      this.totalLabel = label;
      invalidate();
   }

   /**
    * Show 0 instead of an empty cell where no row has the header values.
    */
   public void setFillBlankWithZero(boolean fill) {
      this.fillZero = fill;
      invalidate();
   }

   /**
    * Set if the formulas give a default result when there is no value.
    */
   public void setDefaultResult(boolean def) {
      for(int i = 0; i < formulas.length; i++) {
         formulas[i].setDefaultResult(def);
      }

      invalidate();
   }

   @Override
   public int getRowCount() {
      return getData().length;
   }

   @Override
   public boolean moreRows(int row) {
      return row < getData().length;
   }

   @Override
   public int getColCount() {
      Object[][] data = getData();
      return data.length == 0 ? 0 : data[0].length;
   }

   @Override
   public int getHeaderRowCount() {
      return headerRows();
   }

   @Override
   public int getHeaderColCount() {
      return rowh.length;
   }

   @Override
   public int getTrailerRowCount() {
      return noTotalRow ? 0 : 1;
   }

   @Override
   public int getTrailerColCount() {
      return noTotalCol ? 0 : sums.length;
   }

   @Override
   public int getBaseRowIndex(int row) {
      return -1;
   }

   @Override
   public int getBaseColIndex(int col) {
      return col < rowh.length ? rowh[col] : -1;
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : Math.min(r, table.getHeaderRowCount());
   }

   @Override
   public Class getColType(int col) {
      return col < rowh.length ? table.getColType(rowh[col]) : Object.class;
   }

   @Override
   public Object getObject(int r, int c) {
      return getData()[r][c];
   }

   /**
    * Get the header values of a cell: the name of each row header column
    * and column header column of the table (its header), to the value of
    * the cell's row or column. A total row or column has no value of the
    * headers it totals.
    * @param map the map to add to, null for a new one.
    */
   public java.util.Map getKeyValuePairs(int r, int c, java.util.Map map) {
      Object[][] res = getData();
      int hrows = headerRows();
      int hcols = rowh.length;
      map = map == null ? new Hashtable() : map;

      for(int j = 0; j < hcols && r >= hrows && r < res.length; j++) {
         boolean total = !noTotalRow && r == res.length - 1;
         putKey(map, rowh[j], total ? null : res[r][j]);
      }

      for(int i = 0; i < colh.length && c >= hcols && c < res[0].length; i++) {
         boolean total = !noTotalCol && c >= res[0].length - sums.length;
         putKey(map, colh[i], total ? null : res[i][c]);
      }

      return map;
   }

   private void putKey(java.util.Map map, int col, Object val) {
      Object hdr = table.getHeaderRowCount() > 0 ? table.getObject(0, col) : null;

      if(hdr != null && val != null) {
         map.put(hdr.toString(), val);
      }
   }

   private int headerRows() {
      return Math.max(1, colh.length) + (sums.length > 1 ? 1 : 0);
   }

   /**
    * Build the crosstab on first use.
    */
   private synchronized Object[][] getData() {
      if(data != null) {
         return data;
      }

      int from = table.getHeaderRowCount();
      int to = from;

      while(table.moreRows(to)) {
         to++;
      }

      to -= table.getTrailerRowCount();
      Vector rkeys = new Vector();
      Vector ckeys = new Vector();
      Hashtable cells = new Hashtable(); // rkey|ckey -> Vector of rows

      for(int r = from; r < to; r++) {
         Key rkey = new Key(table, r, rowh);
         Key ckey = new Key(table, r, colh);

         if(!rkeys.contains(rkey)) {
            rkeys.addElement(rkey);
         }

         if(!ckeys.contains(ckey)) {
            ckeys.addElement(ckey);
         }

         String key = rkeys.indexOf(rkey) + "|" + ckeys.indexOf(ckey);
         Vector rows = (Vector) cells.get(key);

         if(rows == null) {
            cells.put(key, rows = new Vector());
         }

         rows.addElement(Integer.valueOf(r));
      }

      // sort the header values, remapping the cells
      Key[] rarr = sorted(rkeys);
      Key[] carr = sorted(ckeys);
      int hrows = headerRows();
      int hcols = rowh.length;
      int nsum = sums.length;
      int ncol = hcols + carr.length * nsum + (noTotalCol ? 0 : nsum);
      int nrow = hrows + rarr.length + (noTotalRow ? 0 : 1);
      Object[][] res = new Object[nrow][ncol];

      // headers
      for(int j = 0; j < hcols; j++) {
         res[hrows - 1][j] = from > 0 ? table.getObject(0, rowh[j]) : null;
      }

      for(int k = 0; k < carr.length; k++) {
         for(int s = 0; s < nsum; s++) {
            int c = hcols + k * nsum + s;

            for(int i = 0; i < colh.length; i++) {
               res[i][c] = carr[k].vals[i];
            }

            if(nsum > 1) {
               res[hrows - 1][c] = sumHeader(s);
            }
         }
      }

      if(!noTotalCol) {
         for(int s = 0; s < nsum; s++) {
            int c = ncol - nsum + s;
            res[0][c] = totalLabel;

            if(nsum > 1) {
               res[hrows - 1][c] = sumHeader(s);
            }
         }
      }

      // row headers and cells
      for(int i = 0; i < rarr.length; i++) {
         int r = hrows + i;
         int ri = rkeys.indexOf(rarr[i]);

         for(int j = 0; j < hcols; j++) {
            res[r][j] = rarr[i].vals[j];
         }

         Vector rowall = new Vector();

         for(int k = 0; k < carr.length; k++) {
            Vector rows = (Vector) cells.get(ri + "|" + ckeys.indexOf(carr[k]));

            if(rows != null) {
               rowall.addAll(rows);
            }

            for(int s = 0; s < nsum; s++) {
               res[r][hcols + k * nsum + s] = summarize(s, rows);
            }
         }

         if(!noTotalCol) {
            for(int s = 0; s < nsum; s++) {
               res[r][ncol - nsum + s] = summarize(s, rowall);
            }
         }
      }

      // total row
      if(!noTotalRow) {
         int r = nrow - 1;

         if(hcols > 0) {
            res[r][0] = totalLabel;
         }

         Vector all = new Vector();

         for(int k = 0; k < carr.length; k++) {
            Vector colrows = new Vector();

            for(int i = 0; i < rarr.length; i++) {
               Vector rows = (Vector) cells.get(rkeys.indexOf(rarr[i]) + "|" +
                                                ckeys.indexOf(carr[k]));

               if(rows != null) {
                  colrows.addAll(rows);
               }
            }

            all.addAll(colrows);

            for(int s = 0; s < nsum; s++) {
               res[r][hcols + k * nsum + s] = summarize(s, colrows);
            }
         }

         if(!noTotalCol) {
            for(int s = 0; s < nsum; s++) {
               res[r][ncol - nsum + s] = summarize(s, all);
            }
         }
      }

      return data = res;
   }

   private Object sumHeader(int s) {
      Object hdr = table.getHeaderRowCount() > 0 ? table.getObject(0, sums[s]) : null;
      return formulas[s].getName() + "(" + hdr + ")";
   }

   /**
    * Summarize a summary column over rows; no rows gives an empty cell, or 0
    * when blanks are filled with zero.
    */
   private Object summarize(int s, Vector rows) {
      Formula f = formulas[s];
      f.reset();

      if(rows == null || rows.size() == 0) {
         Object res = f.getResult();
         return res == null && fillZero ? Integer.valueOf(0) : (rows == null ? null : res);
      }

      for(int i = 0; i < rows.size(); i++) {
         int r = ((Integer) rows.elementAt(i)).intValue();

         if(f instanceof Formula2) {
            int[] cols = ((Formula2) f).getSecondaryColumns();
            Object[] vals = new Object[cols.length + 1];
            vals[0] = table.getObject(r, sums[s]);

            for(int k = 0; k < cols.length; k++) {
               vals[k + 1] = table.getObject(r, cols[k]);
            }

            ((Formula2) f).addValue(vals);
         }
         else {
            f.addValue(table.getObject(r, sums[s]));
         }
      }

      Object res = f.getResult();
      return res == null && fillZero ? Integer.valueOf(0) : res;
   }

   private static Key[] sorted(Vector keys) {
      Key[] arr = new Key[keys.size()];
      keys.copyInto(arr);
      java.util.Arrays.sort(arr);
      return arr;
   }

   /**
    * The header values of a row.
    */
   private static class Key implements Comparable {
      Key(TableLens table, int r, int[] cols) {
         vals = new Object[cols.length];

         for(int i = 0; i < cols.length; i++) {
            vals[i] = table.getObject(r, cols[i]);
         }
      }

      public boolean equals(Object obj) {
         return obj instanceof Key && java.util.Arrays.equals(vals, ((Key) obj).vals);
      }

      public int hashCode() {
         return java.util.Arrays.hashCode(vals);
      }

      public int compareTo(Object obj) {
         Key key = (Key) obj;

         for(int i = 0; i < vals.length; i++) {
            int rc = SortFilter.compareValues(vals[i], key.vals[i]);

            if(rc != 0) {
               return rc;
            }
         }

         return 0;
      }

      Object[] vals;
   }

   private int[] rowh;
   private int[] colh;
   private int[] sums;
   private Formula[] formulas;
   private boolean noTotalRow;
   private boolean noTotalCol;
   private boolean fillZero;
   private String totalLabel = "Total";
   private transient Object[][] data;
}
