package fendato.report.chart.coord;

import fendato.report.chart.ChartConfig;
import fendato.report.chart.ChartCoord;
import fendato.report.chart.CoordDescriptor;
import fendato.util.Tool;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Arrays;

/**
 * The <tt>Coord1D</tt> class is a base class for coords of charts with a
 * single value axis.
 */
public abstract class Coord1D extends ChartCoord {
  /**
   * Calculate the axis ranges and the client bounds.
   */
  protected void layout() {
    CoordDescriptor tc = getCoordDescriptor();

    // calculate ranges for data points in clip area
    calculatePrimaryYRange();

    // The secondary range is computed only when the first secondary dataset index is in [0,
    // dataset count). Client bounds come last because subclasses size them from the ranges.
    if(tc.getFirstDatasetOfSecondaryAxis() >= 0 &&
       tc.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount())
    {
      calculateSecondaryYRange();
    }

    calculateClientBounds();
  }

  /**
   * Paint axes, lines and ticks.
   */
  protected void paintAxes(Graphics g) {
    paintAxes(g, true);
  }

  /**
   * Calculate the client bounds, the area in which the chart content
   * is drawn.
   */
  protected abstract void calculateClientBounds();

  /**
   * Paint the y-axis.
   */
  protected abstract void paintYAxis(Graphics g, boolean primary);

  /**
   * Determines if this chart is 3D.
   * @return <tt>true</tt> if 3D effects are enabled, <tt>false</tt>
   * otherwise
   */
  protected final boolean isEffect3D() {
    for(int i = 0; i < getChartLens().getDatasetCount(); i++) {
      int style = getChartDescriptor().getChartStyle(i);

      // A dataset style of 0 means "not set", so the chart-level style decides when no dataset
      // turns on 3D.
      if(style != 0 && ChartConfig.isEffect3D(style)) {
        return true;
      }
    }

    return ChartConfig.isEffect3D(getChartDescriptor().getChartStyle());
  }

  /**
   * Determines if this chart is stacked.
   * @return <tt>true</tt> if the chart type is stacked, <tt>false</tt>
   * otherwise
   */
  protected final boolean isStacked() {
    // Only per-dataset styles are checked here; the chart-level style is not consulted.
    for(int i = 0; i < getChartLens().getDatasetCount(); i++) {
      int style = getChartDescriptor().getChartStyle(i);

      if(style != 0 && ChartConfig.isStack(style)) {
        return true;
      }
    }

    return false;
  }

  /**
   * Calculate the maximum value of the primary Y axis.
   */
  protected double calculatePrimaryMax() {
    if(isStacked()) {
      double max = 0;
      double stackedMax = 0;
      double unstackedMax = 0;

      for(int i = 0; i < getChartLens().getDatasetSize(); i++) {
        double stackedSum = 0;
        boolean lastStacked = false;

        for(int j = 0; j <= getLastPrimaryDataset(); j++) {
          // Null or non-numeric data counts as 0.
          double d = Tool.doubleValue(getChartLens().getData(j, i), 0);
          int style = getChartDescriptor().getChartStyle(j);
          // A dataset with style 0 inherits stacking from the dataset before it.
          boolean stacked = style != 0 &&
            ChartConfig.isStack(style) ||
            style == 0 && lastStacked;

          if(stacked) {
            // Only positive values add to the stack height; negatives are handled in
            // calculatePrimaryMin. For stacked 3, style-0 4 and unstacked 5, the stack is 7 and
            // max is 7.
            if(d > 0) {
              stackedSum += d;
            }
          }
          else {
            unstackedMax = Math.max(d, unstackedMax);
          }

          lastStacked = stacked;
        }

        stackedMax = Math.max(stackedMax, stackedSum);
      }

      // Both maxima start at 0, so the result is never below 0.
      max = Math.max(stackedMax, unstackedMax);

      // set max to include target(s)
      double[] values = new double[getPlotDescriptor().getTargetCount()];

      // Targets are included only when the coord supports them; the largest is rounded up.
      if(values.length > 0 && supportsTarget()) {
        for(int i = 0; i < values.length; i++) {
          values[i] = getPlotDescriptor().getTargetAt(i).getValue()
            .doubleValue();
        }

        Arrays.sort(values);
        int dmax = (int) Math.ceil(values[values.length - 1]);

        if(max < dmax) {
          max = dmax;
        }
      }

      return max;
    }
    else {
      return super.calculatePrimaryMax();
    }
  }

  /**
   * Calculate the minimum value of the primary Y axis.
   */
  protected double calculatePrimaryMin() {
    if(isStacked()) {
      double min = 0;
      double stackedMin = 0;
      double unstackedMin = 0;

      for(int i = 0; i < getChartLens().getDatasetSize(); i++) {
        double stackedSum = 0;
        boolean lastStacked = false;

        for(int j = 0; j <= getLastPrimaryDataset(); j++) {
          double d = Tool.doubleValue(getChartLens().getData(j, i), 0);
          int style = getChartDescriptor().getChartStyle(j);
          boolean stacked = style != 0 &&
            ChartConfig.isStack(style) ||
            style == 0 && lastStacked;

          if(stacked) {
            // Only negative values deepen the stack downward; the result is never above 0.
            if(d < 0) {
              stackedSum += d;
            }
          }
          else {
            unstackedMin = Math.min(d, unstackedMin);
          }

          lastStacked = stacked;
        }

        stackedMin = Math.min(stackedMin, stackedSum);
      }

      min = Math.min(stackedMin, unstackedMin);

      // set min to include target(s)
      double[] values = new double[getPlotDescriptor().getTargetCount()];

      if(values.length > 0 && supportsTarget()) {
        for(int i = 0; i < values.length; i++) {
          values[i] = getPlotDescriptor().getTargetAt(i).getValue()
            .doubleValue();
        }

        Arrays.sort(values);
        // The smallest target is rounded down.
        int dmin = (int) Math.floor(values[0]);

        if(min > dmin) {
          min = dmin;
        }
      }

      return min;
    }
    else {
      return super.calculatePrimaryMin();
    }
  }

  /**
   * Calculate the maximum value of the secondary Y axis.
   */
  protected double calculateSecondaryMax() {
    if(isStacked()) {
      double stackedMax = 0;
      double unstackedMax = 0;
      boolean firstStacked = false;

      // Seed the inherited stacking from the last primary dataset with an explicit style, so
      // style-0 secondary datasets continue it.
      for(int i = getLastPrimaryDataset(); i >= 0; i--) {
        int style = getChartDescriptor().getChartStyle(i);

        if(style != 0) {
          firstStacked = ChartConfig.isStack(style);
          break;
        }
      }

      for(int i = 0; i < getChartLens().getDatasetSize(); i++) {
        double stackedSum = 0;
        boolean lastStacked = firstStacked;

        for(int j = getLastPrimaryDataset() + 1;
            j < getChartLens().getDatasetCount(); j++)
        {
          double d = Tool.doubleValue(getChartLens().getData(j, i), 0);
          int style = getChartDescriptor().getChartStyle(j);
          boolean stacked = style != 0 &&
            ChartConfig.isStack(style) ||
            style == 0 && lastStacked;

          if(stacked) {
            if(d > 0) {
              stackedSum += d;
            }
          }
          else {
            unstackedMax = Math.max(d, unstackedMax);
          }

          lastStacked = stacked;
        }

        stackedMax = Math.max(stackedMax, stackedSum);
      }

      // Targets do not affect the secondary axis.
      return Math.max(stackedMax, unstackedMax);
    }
    else {
      return super.calculateSecondaryMax();
    }
  }

  /**
   * Get the depth offset.
   */
  protected int getDepth() {
    return depth;
  }

  /**
   * Set depth for this coord.
   */
  protected void setDepth(int depth) {
    this.depth = depth;
  }

  /**
   * Get the client bounds, the area in which the chart content is drawn.
   */
  protected Rectangle getClientBounds() {
    // The stored rectangle itself is returned, so changes by callers affect later reads.
    return clientBounds;
  }

  /**
   * Set the client bounds.
   */
  protected void setClientBounds(Rectangle bounds) {
    this.clientBounds = bounds;
  }

  /**
   * Validate requirements for this plot.
   * @return true, if and only if all requirements are satisfied
   */
  public boolean isValid() {
    return true;
  }

  private int depth = 0;
  private Rectangle clientBounds = new Rectangle();
}
