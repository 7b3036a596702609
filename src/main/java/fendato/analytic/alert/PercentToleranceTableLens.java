package fendato.analytic.alert;

/**
 * ToleranceTableLens creates tolerance bounds based on percentage from
 * target values.
 */
public class PercentToleranceTableLens extends ToleranceTableLens {
   /**
    * Constructor.
    * @param trend trend detector.
    * @param lupper upper tolerance bound %.
    * @param llower lower tolerance bound %.
    * @param increasing false if values are expected to decrease.
    */
   public PercentToleranceTableLens(TrendTableLens trend, double lupper,
                                    double llower, boolean increasing)
   {
      super(trend);

      // The bounds are fractions of the offset row's value. For example, with a target of 110, an
      // offset value of 100 and an upper bound of 0.1, the upper bound is 110 + 100 * 0.1 = 120.
      this.upper = lupper;
      this.lower = llower;
      this.increasing = increasing;
   }

   /**
    * Get the upper tolerance bound (+target value).
    */
   public double getUpperBounds(int row) {
      double bupper = Double.NaN;
      double goal = getTargetValue(row);

      // Rows at or below the header row count get NaN bounds.
      if(!Double.isNaN(goal) && row > getHeaderRowCount()) {
         bupper = goal + getValue(row + getRowOffset()).doubleValue() * upper;
      }

      return bupper;
   }

   /**
    * Get the lower tolerance bound (-target value).
    */
   public double getLowerBounds(int row) {
      double blower = Double.NaN;
      double goal = getTargetValue(row);

      if(!Double.isNaN(goal) && row > getHeaderRowCount()) {
         blower = goal - getValue(row + getRowOffset()).doubleValue() * lower;
      }

      return blower;
   }

   /**
    * Get the status of each point: 0 if no bounds apply, 1 if beyond
    * the expected bound, 2 if within the bounds, 3 otherwise.
    */
   public int getStatus(int row) {
      // When increasing, a value under the lower bound stays at 3. When decreasing, the same holds
      // for a value over the upper bound.
      int status = TargetValue.FAILED_STATUS;
      double val = getValue(row).doubleValue();
      double upper_tolerance = getUpperBounds(row);
      double lower_tolerance = getLowerBounds(row);

      if(Double.isNaN(upper_tolerance) || Double.isNaN(lower_tolerance)) {
         status = TargetValue.NO_STATUS;
      }
      else if(increasing && val > upper_tolerance ||
              !increasing && val < lower_tolerance) {
         status = TargetValue.PASSED_STATUS;
      }
      else if(val >= lower_tolerance && val <= upper_tolerance) {
         status = TargetValue.ACCEPT_STATUS;
      }

      return status;
   }

   private double upper = 0;
   private double lower = 0;
   private boolean increasing = true;
}
