/*
 * Works out the axis ranges and the x positions for a chart that totals each dataset's values
 * across its datapoints, and draws one extra "Total" slot after the last datapoint. The four axis
 * overrides pick a dataset range and pass it to calculateMax or calculateMin. Those helpers scan
 * running totals and then widen the result to cover any plot targets. The private translator
 * spaces datapoints evenly, adds one slot when some dataset uses style 29, and hands y and point
 * work to the parent translator. paintXAxis uses that translator to place the extra slot's label,
 * tick and grid line.
 */
package fendato.report.chart.coord;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartConfig;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * Coord for Total Chart.
 */
public class TotalCoord extends ScalarCoord {
   /**
    * Calculate the primary axis maximum.
    * @return the primary axis maximum.
    */
   @Override
   protected double calculatePrimaryMax() {
      ChartLens lens = getChartLens();
      CoordDescriptor coord = getCoordDescriptor();
      // Datasets before the first secondary-axis dataset belong to the primary axis; an index
      // below zero or above the dataset count falls back to every dataset, so with 5 datasets and
      // an index of 3 the range is 0 to 3.
      int max = coord.getFirstDatasetOfSecondaryAxis() >= 0 &&
         coord.getFirstDatasetOfSecondaryAxis() <= lens.getDatasetCount() ?
         coord.getFirstDatasetOfSecondaryAxis() : lens.getDatasetCount();

      return calculateMax(0, max);
   }

   /**
    * Calculate the primary axis minimum.
    * @return the primary axis minimum.
    */
   @Override
   protected double calculatePrimaryMin() {
      ChartLens lens = getChartLens();
      CoordDescriptor coord = getCoordDescriptor();
      int max = coord.getFirstDatasetOfSecondaryAxis() >= 0 &&
         coord.getFirstDatasetOfSecondaryAxis() <= lens.getDatasetCount() ?
         coord.getFirstDatasetOfSecondaryAxis() : lens.getDatasetCount();

      return calculateMin(0, max);
   }

   /**
    * Calculate the secondary axis maximum.
    * @return the secondary axis maximum.
    */
   @Override
   protected double calculateSecondaryMax() {
      CoordDescriptor coord = getCoordDescriptor();

      // A negative index means no dataset is on the secondary axis, so the inherited range is
      // used.
      if(coord.getFirstDatasetOfSecondaryAxis() < 0) {
         return super.calculateSecondaryMax();
      }

      int min = coord.getFirstDatasetOfSecondaryAxis();
      return calculateMax(min, getChartLens().getDatasetCount());
   }

   /**
    * Calculate the secondary axis minimum.
    * @return the secondary axis minimum.
    */
   @Override
   protected double calculateSecondaryMin() {
      CoordDescriptor coord = getCoordDescriptor();

      if(coord.getFirstDatasetOfSecondaryAxis() < 0) {
         return super.calculateSecondaryMin();
      }

      int min = coord.getFirstDatasetOfSecondaryAxis();
      return calculateMin(min, getChartLens().getDatasetCount());
   }

   /**
    * Calculate the maximum of the datasets in the given range.
    * @return the maximum value.
    */
   private double calculateMax(int min, int max) {
      ChartLens lens = getChartLens();
      // Double.MIN_VALUE is the smallest positive double, not a negative one, so the result is
      // never below that tiny positive value.
      double absmax = Double.MIN_VALUE;

      // only one dataset is allowed for a total chart
      if(max > 1 && getChartDescriptor().getChartStyle() == 29) {
         ReportLog.print("Only one dataset can be displayed for a " +
            ChartConfig.getDisplayName(getChartDescriptor().getChartStyle()) +
            " chart.", ReportLog.ERROR);
         // Clamping the end to 1 leaves at most dataset 0, and only when the range starts at 0.
         max = 1;
      }

      // The range is half open, covering datasets min to max minus one.
      for(int i = min; i < max; i++) {
         // Each dataset's running total restarts at zero and builds up datapoint by datapoint, so
         // every partial sum counts toward the maximum, not just the final one.
         double total = 0;

         for(int m = 0; m < lens.getDatasetSize(); m++) {
            double num = Tool.doubleValue(
               lens.getData(i, m), Double.MIN_VALUE);
            total += num;

            // Without a style-29 dataset, each single value is also a candidate. For values 5, -2,
            // 4 the running totals are 5, 3, 7, so the maximum is 7.
            if(!hasTotalColumn()) {
               absmax = Math.max(absmax, num);
            }

            absmax = Math.max(absmax, total);
         }
      }

      double fixedMax = ChartUtil.fixPrecision(absmax);
      // A maximum of zero becomes 1, so the axis keeps a nonzero span when all data is zero.
      fixedMax = fixedMax == 0 ? 1 : fixedMax;
      double[] targetValues = new double[getPlotDescriptor().getTargetCount()];

      // if there is target, use the highest target value.
      if(targetValues.length > 0) {

         for(int i = 0; i < targetValues.length; i++) {
            targetValues[i] = getPlotDescriptor().getTargetAt(i).
               getValue().doubleValue();
         }

         Arrays.sort(targetValues);
         // After the ascending sort the last entry is the highest target, rounded up to a whole
         // number. For example, a target of 12.3 gives 13, which replaces a data maximum of 10.
         int maxTarget = (int) Math.ceil(targetValues[targetValues.length - 1]);
         fixedMax = (fixedMax < maxTarget) ? maxTarget : fixedMax;
      }

      return fixedMax;
   }

   /**
    * Calculate the minimum of the datasets in the given range.
    * @return the minimum value.
    */
   private double calculateMin(int min, int max) {
      ChartLens lens = getChartLens();
      // This stays at Double.MAX_VALUE only when no datapoint is scanned, for example with an
      // empty range or zero datapoints.
      double minValue = Double.MAX_VALUE;

      // only one dataset is allowed for a total chart
      if(max > 1 && getChartDescriptor().getChartStyle() == 29) {
         ReportLog.print("Only one dataset can be displayed for a " +
            ChartConfig.getDisplayName(getChartDescriptor().getChartStyle()) +
            " chart.", ReportLog.ERROR);
         max = 1;
      }

      for(int i = min; i < max; i++) {
         double total = 0;

         for(int m = 0; m < lens.getDatasetSize(); m++) {
            // Here the fallback passed to Tool.doubleValue is 0, unlike the maximum scan.
            double num = Tool.doubleValue(
               lens.getData(i, m), 0);
            total += num;

            if(!hasTotalColumn()) {
               minValue = Math.min(minValue, num);
            }

            // Clamping the total at zero pulls the minimum down to 0 or below once any datapoint
            // is scanned. For values 5, -8, 2 the totals are 5, -3, -1, giving -3, or -8 when
            // single values also count.
            minValue = Math.min(minValue, Math.min(total, 0));
         }
      }

      double fixedMin = ChartUtil.fixPrecision(minValue);
      double[] targetValues = new double[getPlotDescriptor().getTargetCount()];

      // if there is target, use the lowest target value.
      if(targetValues.length > 0) {

         for(int i = 0; i < targetValues.length; i++) {
            targetValues[i] =
               getPlotDescriptor().getTargetAt(i).getValue().doubleValue();
         }

         Arrays.sort(targetValues);
         // The first entry after sorting is the lowest target, rounded down. It lowers the minimum
         // only when it is smaller.
         int minTarget =
            (int) Math.floor(targetValues[0]);
         fixedMin = (fixedMin > minTarget) ? minTarget : fixedMin;
      }

      return fixedMin;
   }

   @Override
   protected void paintXAxis(Graphics g, boolean isGrid) {
      // The inherited axis is drawn first; the extra slot is added only when some dataset has
      // style 29.
      super.paintXAxis(g, isGrid);

      if(!hasTotalColumn()) {
         return;
      }

      Color oldColor = g.getColor();

      CoordDescriptor coord = getCoordDescriptor();
      Rectangle bounds = getClientBounds();
      // The extra slot's index equals the number of visible datapoints, one past the last one. The
      // translator leaves out the client origin, so bounds.x is added here.
      float x1 = getCoordTranslator().translateX(
         new Double(getVisibleDatapoints())).floatValue() +
         getClientBounds().x;

      int style = getPlotDescriptor().getVerticalGridStyle();
      float lineAdjust = Common.getLineAdjustment(g);

      // only draw the total label when the X labels are not hidden
      if(!coord.isHideXLabels()) {
         String str = TOTAL_LABEL_TEXT;
         FontMetrics fmetric = Common.getFontMetrics(getFont());
         int width = (int) Common.stringWidth(str, g.getFont(),
            Common.getFontMetrics(getFont()));
         double rot = -ChartUtil.normalizeRotation(getXLabelRotation());
         float xx = rot != 0 ?
            x1 - Common.getFontMetrics(getFont()).getHeight() / 2.0F :
            x1 - width / 2;
         int yy = 0;

         // The method is called once for labels and once for grid lines; the label is drawn only
         // in the label pass.
         if(!isGrid) {
            // The label sits 3 pixels below either the client area, the translated label-at value,
            // or the y origin.
            if(coord.isXAxisLabelBottom()) {
               // bottom of client area
               yy = getClientBounds().y + getClientBounds().height + 3;
            }
            else if(coord.getXAxisLabelAt() != null) {
               yy = getCoordTranslator().translateY(
                  coord.getXAxisLabelAt(), false).intValue();
            }
            else {
               yy = getYOrigin() + 3;
            }

            int align = 8;

            // Flag 8 is always set; a second flag is added depending on the sign of the rotation,
            // or the absence of rotation.
            if(rot != 0) {
               if(rot < 0) {
                  align |= 4;
               }
               else {
                  align |= 1;
               }
            }
            else {
               align |= 2;
            }

            Rectangle rect = new Rectangle((int) x1, yy, fmetric.stringWidth(str),
               fmetric.getHeight());

            ChartUtil.drawLabel(g, str, rect.x, rect.y, rot,
                                align, coord.isHideOverlappedXLabels(),
                                getShapeContainer(), false);
         }
      }

      // The tick runs 3 pixels down from the y origin. The grid line spans the full client height
      // only when the vertical grid style is not 0.
      if(isGrid) {
         if(coord.isXAxisTick()) {
            Common.drawVLine(g, x1 + Common.getLineAdjustment(g),
                             getYOrigin(),
               getYOrigin() + 3.0F, coord.getAxisLineStyle(),
                             0, 0);
         }

         if(style != 0) {
            g.setColor(getPlotDescriptor().getVerticalGridColor());
            Common.drawVLine(g, x1 + lineAdjust, bounds.y,
               bounds.y + bounds.height, style, 0, 0);
         }
      }

      // The caller's colour is restored because the grid colour may have been set above.
      g.setColor(oldColor);
   }

   /**
    * Get coordinate translator.
    */
   @Override
   protected CoordTranslator getCoordTranslator()
      throws IllegalStateException {
      // Callers of this class get the slot-based x mapping instead of the inherited one.
      return translator;
   }

   /**
    * The check goes through the dataset indexes and returns true as soon as one has chart style
    * 29.
    */
   private final boolean hasTotalColumn() {
      for(int i = 0; i < getChartLens().getDatasetCount(); i++) {
         if(getChartDescriptor().getChartStyle(i) == 29) {
            return true;
         }
      }

      return false;
   }

   /**
    * This goes through super explicitly because the overridden getCoordTranslator returns the
    * translator that calls this method, so using it would recurse forever.
    */
   private Number transY(Number y, boolean trans) {
      return super.getCoordTranslator().translateY(y, trans);
   }

   private Point2d transPt(double x, double y, boolean trans) {
      return super.getCoordTranslator().translatePoint(x, y, trans);
   }

   /**
    * private coordinate translator.
    */
   private CoordTranslator translator = new CoordTranslator() {
      @Override
      public Number translateX(Number x) {
         CoordDescriptor coord = getCoordDescriptor();
         Rectangle bounds = getClientBounds();
         // The extra slot for the total is added to the datapoint count.
         int size = getChartLens().getDatasetSize() + (hasTotalColumn() ? 1 : 0);
         double bar_width = bounds.width - coord.getXAxisLeftGap() -
                            coord.getXAxisRightGap();
         // Datapoint x sits at the centre of slot x. With a width of 400, no gaps and 4 slots,
         // each slot is 100 wide and starts at 50, so x = 3 maps to 350.
         double start = coord.getXAxisLeftGap() +
            (bar_width - bar_width / size * (size - 1)) / 2;

         return new Float(start + x.floatValue() * bar_width / size);
      }

      @Override
      public Number translateY(Number y, boolean safe) {
         return transY(y, safe);
      }

      @Override
      public int getDepth() {
         return TotalCoord.this.getDepth();
      }

      @Override
      public Point2d translatePoint(double x, double y, boolean safe) {
         return transPt(x, y, safe);
      }

      @Override
      public Point2d translatePoint(Point3d pt3) {
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }

      /**
       * Get the x axis start value of the plot.
       */
      @Override
      public double getXStart() {
         // The start values come from the enclosing coord, using its current increments.
         return TotalCoord.this.getXStart(getXIncrement());
      }

      /**
       * Get the y axis start value of the plot.
       */
      @Override
      public double getYStart() {
         return TotalCoord.this.getYStart(getYIncrement());
      }

      /**
       * Get the Z axis start value of the plot.
       */
      @Override
      public double getZStart() {
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }
   };

   /**
    * This text is used for both the label drawing and the overlap-width measurement.
    */
   private String TOTAL_LABEL_TEXT = "Total";
}
