/*
 * Does all its work in the constructor and builds a two-row table from a physical view. Row 0
 * holds the view's column names for the aggregated columns, and row 1 holds one result per
 * formula. Each formula is cloned, fed every view row in order, and its result is read once at the
 * end. After that, the accessors only read the stored rows. Result column i pairs formulas[i] with
 * cols[i].
 */
package fendato.report.composition.emv;

import fendato.report.ReportLog;
import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;
import fendato.report.lens.AbstractTableLens;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Table that calculates aggregates
 */
class AggregateTableLens extends AbstractTableLens {
   /**
    * Constructor.
    *
    * @param view        the view to calculate aggregate
    * @param cols        the columns on which the aggregates is calculated
    * @param formulas    the formula for calculating the aggregates
    */
   public AggregateTableLens(PhysicalEMV view, int[] cols, Formula[] formulas)
      throws IOException
   {
      this.view = view;
      this.aggregateColumns = cols;
      this.formulas = formulas;

      Object[] headerRow = new Object[cols.length];
      data.add(headerRow);

      for(int i=0; i<cols.length; i++) {
         headerRow[i] = view.getColumnName(cols[i]);
      }

      int[][] columnIndexes = new int[formulas.length][];
      Object[][] formulaValues = new Object[formulas.length][];

      // process formulas
      for(int i=0; i<formulas.length; i++) {
         try {
            // Each clone is written back into the caller's formulas array. If cloning fails, the
            // original formula stays in place and accumulates the values itself.
            formulas[i] = (Formula) formulas[i].clone();
         }
         catch(CloneNotSupportedException ex) {
            ReportLog.print(ex, ReportLog.WARNING);
         }

         // Formula2, the aggregate column followed by the secondary columns
         if(formulas[i] instanceof Formula2) {
            int[] secondaryColumns = ((Formula2) formulas[i]).getSecondaryColumns();
            // For a Formula2 with secondary columns {4, 7} and cols[i] = 2, the index list becomes
            // {2, 4, 7}.
            columnIndexes[i] = new int[secondaryColumns.length + 1];
            columnIndexes[i][0] = cols[i];

            System.arraycopy(secondaryColumns, 0, columnIndexes[i], 1, secondaryColumns.length);
         }
         else {
            columnIndexes[i] = new int[] { cols[i] };
         }

         // Each formula gets one value buffer, sized to its index list and reused for every row.
         formulaValues[i] = new Object[columnIndexes[i].length];
      }

      for(int i=0; i< view.getRowCount(); i++) {
         Object[] row = view.getRow(i);

         for(int j=0; j<formulas.length; j++) {
            for(int k=0; k< formulaValues[j].length; k++) {
               formulaValues[j][k] = row[columnIndexes[j][k]];
            }

            // Multi-column formulas receive the whole buffer, which is refilled for each row. A
            // Formula2 with no secondary columns has length 1 and so receives the bare value.
            if(formulaValues[j].length > 1) {
               formulas[j].addValue(formulaValues[j]);
            }
            else {
               formulas[j].addValue(formulaValues[j][0]);
            }
         }
      }

      Object[] resultRow = new Object[formulas.length];
      data.add(resultRow);

      for(int i=0; i<formulas.length; i++) {
         resultRow[i] = formulas[i].getResult();
      }
   }

   /**
    * Get the rowcount.
    */
   public final int getRowCount() {
      // The count is 2, because the constructor adds only the header row and the result row.
      return data.size();
   }

   @Override
   public final int getHeaderRowCount() {
      return 1;
   }

   public final int getColCount() {
      return formulas.length;
   }

   /**
    * Get the object at a particular cell
    */
   public final Object getObject(int row, int col)
   {
      // Row 0 is the header row of column names and row 1 holds the aggregate results.
      Object[] data = (Object[]) this.data.get(row);

      return data[col];
   }

   private PhysicalEMV view;
   private int[] aggregateColumns;
   private Formula[] formulas;
   private ArrayList data = new ArrayList(); // list of object[]
}
