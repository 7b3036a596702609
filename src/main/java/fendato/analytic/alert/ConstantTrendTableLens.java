package fendato.analytic.alert;

import fendato.report.TableLens;

/**
 * ConstantTrendTableLens is the table lens that decorates a base table lens
 * and compares each row's value with the value of a previous row plus a
 * constant change. This class provides implementation for trend comparison
 * and trend status.
 */
public class ConstantTrendTableLens extends TrendTableLens {
   /**
    * Constructor.
    */
   public ConstantTrendTableLens(TableLens base, int rowOffset, int colOffset,
                                 int headerRowCount, boolean isIncreasing, double change)
   {
      // For a decreasing trend, change is stored negated, so targets move downward.
      super(base, rowOffset, colOffset, headerRowCount);
      this.change = change;
      this.increasing = isIncreasing;

      if(!isIncreasing) {
         this.change *= -1;
      }
   }

   /**
    * Get the target values of the previous periods.
    * @param row specified row.
    * @return a target value. Returns Double.NaN if target values do not exist.
    */
   public double getTargetValue(int row) {
      double val = Double.NaN;

      if(row + getRowOffset() >= getHeaderRowCount()) {
         // Example: compared row 100, change 10, decreasing: the target is 90.
         val = getValue(row + getRowOffset()).doubleValue() + change;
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
         val = getValue(row).doubleValue() - getValue(row + getRowOffset()).doubleValue();
      }

      return val;
   }

   /**
    * Get status of current row.
    * @param row specified row.
    * @return a status integer value: 0 if no value change exists, 1 if the
    * change reaches the constant change in the trend direction, 3 otherwise.
    */
   public int getStatus(int row) {
      int status = TargetValue.FAILED_STATUS;
      // Status uses the raw change, not the target value.
      double value = getValueChange(row);

      if(Double.isNaN(value)) {
         status = TargetValue.NO_STATUS;
      }
      else if(increasing && value >= change || !increasing && value <= change) {
         status = TargetValue.PASSED_STATUS;
      }
      else {
         status = TargetValue.FAILED_STATUS;
      }

      return status;
   }

   private double change = 0;
   private boolean increasing = true;
}
