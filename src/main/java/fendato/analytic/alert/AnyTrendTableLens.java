package fendato.analytic.alert;

import fendato.report.TableLens;

/**
 * AnyTrendTableLens is the table lens that decorates a base table lens and
 * compares each row's value with the value of a previous row. This class
 * provides implementation for trend comparison and trend status.
*/
public class AnyTrendTableLens extends TrendTableLens {
   /**
    * Constructor.
    */
   public AnyTrendTableLens(TableLens base, int rowOffset, int colOffset,
                            int headerRowCount, boolean isIncreasing)
   {
      // With rowOffset -1 and one header row, row 2 compares against row 1. Row 1 has no previous
      // data row.
      super(base, rowOffset, colOffset, headerRowCount);
      this.increasing = isIncreasing;
   }

   /**
    * Get the target values of the previous periods.
    * @param row specified row.
    * @return a target value. Returns Double.NaN if target values do not exist.
    */
   public double getTargetValue(int row) {
      double val = Double.NaN;

      // The compared row must lie past the header rows. Otherwise there is no target and NaN is
      // returned.
      if(row + getRowOffset() >= getHeaderRowCount()) {
         val = getValue(row + getRowOffset()).doubleValue();
      }

      return val;
   }

   /**
    * Get difference between the actual value and previous target value.
    * @param row specified row.
    * @return the value difference. Returns NaN if target value or
    * actual value do not exist.
    */
   public double getValueChange(int row) {
      double val = Double.NaN;

      if(row + getRowOffset() >= getHeaderRowCount()) {
         // Example: current 120, compared row 100, gives a change of 20.
         val = getValue(row).doubleValue() - getValue(row +
                                                      getRowOffset()).doubleValue();
      }

      return val;
   }

   /**
    * Get status of current row.
    * @param row specified row.
    * @return a status integer value: 0 if no target value exists, 1 if the
    * value passes the target in the trend direction, 3 otherwise.
    */
   public int getStatus(int row) {
      int status = TargetValue.FAILED_STATUS;
      double value = getValue(row).doubleValue();
      double target = getTargetValue(row);

      if(Double.isNaN(target)) {
         status = TargetValue.NO_STATUS;
      }
      else if(increasing && value > target ||
              !increasing && value < target) {
         status = TargetValue.PASSED_STATUS;
      }
      else {
         status = TargetValue.FAILED_STATUS;
      }

      return status;
   }

   private boolean increasing = true;
}
