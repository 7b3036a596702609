package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

/**
 * Adds a summary row to the end of a table (before its trailer rows) with
 * the results of the formulas of the summary columns and a label in the
 * first column that is not summarized.
 */
public class TableSummaryFilter extends AttributeTableLens {
   /**
    * Create a summary filter.
    * @param table the table.
    * @param label the label of the summary row.
    * @param sums the summary columns.
    * @param formulas the formula of each summary column.
    */
   public TableSummaryFilter(TableLens table, String label, int[] sums,
                             Formula[] formulas) {
      super(table);
      this.label = label;
      this.sums = sums;
      this.formulas = formulas;
   }

   /**
    * Show only the header rows and the summary row.
    */
   public void setSummaryOnly(boolean only) {
      this.only = only;
      invalidate();
   }

   /**
    * Check if only the header rows and the summary row show.
    */
   public boolean isSummaryOnly() {
      return only;
   }

   /**
    * Set if the formulas give a default result when there is no value.
    */
   public void setDefaultResult(boolean def) {
      for(int i = 0; i < formulas.length; i++) {
         if(formulas[i] != null) {
            formulas[i].setDefaultResult(def);
         }
      }

      invalidate();
   }

   /**
    * Compute again on next access.
    */
   @Override
   public synchronized void invalidate() {
      values = null;
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   /**
    * Check if a column is summarized.
    */
   public boolean isSummaryCol(int col) {
      return sumIndex(col) >= 0;
   }

   /**
    * Get the formula of a summary column, null for other columns.
    */
   public Formula getGrandFormula(int col) {
      int idx = sumIndex(col);
      return idx < 0 ? null : formulas[idx];
   }

   /**
    * Check if a row is the summary row.
    */
   public boolean isSummaryRow(int row) {
      return row == summaryRow();
   }

   @Override
   public int getRowCount() {
      return summaryRow() + 1 + table.getTrailerRowCount();
   }

   @Override
   public boolean moreRows(int row) {
      return row < getRowCount();
   }

   @Override
   public int getTrailerRowCount() {
      return table.getTrailerRowCount() + 1;
   }

   @Override
   public int getBaseRowIndex(int row) {
      int srow = summaryRow();

      if(row < srow) {
         return row;
      }

      return row == srow ? -1 : baseCount() - (getRowCount() - row);
   }

   @Override
   protected int getAttributeRow(int r) {
      int base = r < 0 ? r : getBaseRowIndex(r);
      return base >= 0 || r < 0 ? base : Math.max(0, baseCount() - table.getTrailerRowCount() - 1);
   }

   @Override
   public Object getObject(int r, int c) {
      if(r == summaryRow()) {
         Object[] vals = getValues();
         int idx = sumIndex(c);

         if(idx >= 0) {
            return vals[idx];
         }

         return c == labelCol() ? label : null;
      }

      return table.getObject(getBaseRowIndex(r), c);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      int base = getBaseRowIndex(r);

      if(base >= 0) {
         table.setObject(base, c, val);
      }
   }

   private int labelCol() {
      for(int c = 0; c < getColCount(); c++) {
         if(!isSummaryCol(c)) {
            return c;
         }
      }

      return -1;
   }

   private int sumIndex(int col) {
      for(int i = 0; i < sums.length; i++) {
         if(sums[i] == col) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The row of the summary: after the detail rows, or right after the
    * header rows if only the summary shows.
    */
   private int summaryRow() {
      return only ? table.getHeaderRowCount() : baseCount() - table.getTrailerRowCount();
   }

   private int baseCount() {
      int n = table.getRowCount();

      if(n < 0) {
         n = 0;

         while(table.moreRows(n)) {
            n++;
         }
      }

      return n;
   }

   private synchronized Object[] getValues() {
      if(values != null) {
         return values;
      }

      int from = table.getHeaderRowCount();
      int to = baseCount() - table.getTrailerRowCount();
      Object[] vals = new Object[sums.length];

      for(int i = 0; i < sums.length; i++) {
         Formula f = formulas[i];

         if(f == null) {
            continue;
         }

         f.reset();

         for(int r = from; r < to; r++) {
            if(f instanceof Formula2) {
               int[] cols = ((Formula2) f).getSecondaryColumns();
               Object[] row = new Object[cols.length + 1];
               row[0] = table.getObject(r, sums[i]);

               for(int k = 0; k < cols.length; k++) {
                  row[k + 1] = table.getObject(r, cols[k]);
               }

               ((Formula2) f).addValue(row);
            }
            else {
               f.addValue(table.getObject(r, sums[i]));
            }
         }

         vals[i] = f.getResult();
      }

      return values = vals;
   }

   private String label;
   private int[] sums;
   private Formula[] formulas;
   private boolean only;
   private transient Object[] values;
}
