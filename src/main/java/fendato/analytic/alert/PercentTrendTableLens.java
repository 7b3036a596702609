package fendato.analytic.alert;

import fendato.report.TableLens;

/**
 * PercentTrendTableLens is a percentage trend detector, which sets the
 * target value based on a percentage of change compared to prior periods.
 */
public class PercentTrendTableLens extends TrendTableLens {
   /**
    * Constructor.
    * @param table the original table.
    * @param header_row_count header row count.
    * @param row_offset the offset of row rows between a measure value
    * and its corresponding target values.
    * @param trend_rows number of rows used for trend.
    * @param inc false if values are expected to decrease.
    * @param ratio the percentage of change ratio.
    */
   public PercentTrendTableLens(TableLens table, int header_row_count,
                                int row_offset, int trend_rows, boolean inc,
                                double ratio)
   {
      super(table, header_row_count, row_offset, trend_rows);
      this.change = ratio;

      increasing = inc;

      // For decreasing values the ratio is negated. For example, with an offset value of 200 and a
      // ratio of 0.1, the target is 220 when increasing and 180 when decreasing.
      if(!increasing) {
         change *= -1;
      }
   }

   /**
    * Get the target value for the specific row based on change xx%
    * than previous rows.
    */
   public double getTargetValue(int row) {
      double target = Double.NaN;

      // Rows whose offset row falls before the header row count get NaN.
      if(row + getRowOffset() >= getHeaderRowCount()) {
         double nval = getValue(row + getRowOffset()).doubleValue();
         target = nval + change * nval;
      }

      return target;
   }

   /**
    * Get the relative change between this row value and the value of
    * the row at the row offset.
    * @param row the specified row.
    * @return the change ratio, 0 indicates no change, a value less than
    * 0 indicates decline and a value greater than zero means increase.
    * Double.NaN is returned if there is no applicable value.
    */
   public double getValueChange(int row) {
      double valueChange = Double.NaN;

      if(row + getRowOffset() >= getHeaderRowCount()) {
         double currValue = getValue(row).doubleValue();
         double preValue = getValue(row + getRowOffset()).doubleValue();

         // For example, a current value of 110 and an offset value of 100 give 0.1. An offset
         // value of 0 gives an infinite result, or NaN when both values are 0.
         valueChange = (currValue - preValue) / preValue;
      }      

      return valueChange;
   }

   /**
    * Return the trend status for the specified row.
    */
   public int getStatus(int row) {
      int status = TargetValue.FAILED_STATUS;
      double vchange = getValueChange(row);

      // Status 1 means the change reached the signed ratio in the expected direction. For example,
      // when increasing with a ratio of 0.1, a change of 0.12 gives 1. This method never returns
      // 2.
      if(Double.isNaN(vchange)) {
         status = TargetValue.NO_STATUS;
      }
      else if(increasing && vchange >= change ||
         !increasing && vchange <= change) {
         status = TargetValue.PASSED_STATUS;
      }

      return status;
   }

   private double change = 0;
   private boolean increasing = true;
}
