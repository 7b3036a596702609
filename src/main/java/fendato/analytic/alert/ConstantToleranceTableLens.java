package fendato.analytic.alert;

/**
 * ConstantToleranceTableLens applies constant upper and lower tolerances
 * to the target values of a trend table lens.
 */
public class ConstantToleranceTableLens extends ToleranceTableLens {
   /**
    * Constructor.
    */
   public ConstantToleranceTableLens(TrendTableLens base, double upper,
                                     double lower, boolean isIncreasing)
   {
      super(base);
      this.upper = upper;
      this.lower = lower;
      this.increasing = isIncreasing;
   }

   /**
    * Get the upper bounds of tolerance.
    * @param row specified row.
    * @return upper bounds. Returns Double.NaN if upper bounds do not exist.
    */
   public double getUpperBounds(int row) {
      double upper = Double.NaN;
      double target = getTargetValue(row);

      if(!Double.isNaN(target)) {
         // Example: target 100 and upper 10 give an upper bound of 110.
         upper = target + this.upper;
      }

      return upper;
   }

   /**
    * Get the lower bounds of tolerance.
    * @param row specified row.
    * @return lower bounds. Returns Double.NaN if lower bounds do not exist.
    */
   public double getLowerBounds(int row) {
      double lower = Double.NaN;
      double target = getTargetValue(row);

      if(!Double.isNaN(target)) {
         // Example: target 100 and lower 5 give a lower bound of 95, so the band is 95 to 110.
         lower = target - this.lower;
      }

      return lower;
   }

   /**
    * Get status of current row.
    * @param row specified row.
    * @return a status integer value: 0 if the bounds do not exist, 1 if the
    * value is beyond the bounds in the trend direction, 2 if it lies within
    * the bounds, 3 otherwise.
    */
   public int getStatus(int row) {
      int status = TargetValue.FAILED_STATUS;
      double value = getValue(row).doubleValue();
      double upper = getUpperBounds(row);
      double lower = getLowerBounds(row);

      if(Double.isNaN(upper) || Double.isNaN(lower)) {
         status = TargetValue.NO_STATUS;
      }
      else if(increasing && value > upper || !increasing && value < lower) {
         status = TargetValue.PASSED_STATUS;
      }
      else if(value >= lower && value <= upper) {
         status = TargetValue.ACCEPT_STATUS;
      }
      else {
         status = TargetValue.FAILED_STATUS;
      }

      return status;
   }

   private double upper = 0;
   private double lower = 0;
   private boolean increasing = true;
}
