package fendato.report.chart.coord;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.BubbleCoordRenderer;
import fendato.report.chart.renderer.BubbleRenderer;
import fendato.report.internal.Common;
import fendato.util.Tool;

import java.awt.Rectangle;
import java.util.Arrays;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * A BubbleCoord is a ChartCoord for bubble plots. It uses two datasets
 * to create one set of plotted points. The first dataset provides the Y
 * coordinates and the second dataset provides size data.
 *
 * Example: One dataset could be total sales and the other dataset could
 * be costs.
 */
public class BubbleCoord extends ScalarCoord {
  /**
   * Check if the renderer is supported by this coord.
   */
  protected boolean isRendererSupported(ChartRenderer renderer) {
    return renderer instanceof BubbleCoordRenderer;
  }

  /**
   * Calculate maximum value of the primary Y axis.
   */
  protected double calculatePrimaryMax() {
    return calculateMax(false);
  }

  /**
   * Calculate maximum value of the secondary Y axis.
   */
  protected double calculateSecondaryMax() {
    return calculateMax(true);
  }

  /**
   * Set the bounds for the clip area.
   */
  protected void layout() {
    // The range calculations in super.layout() read unitDiameter, scale and secondaryScale, so
    // these two must run first.
    calculateUnitDiameter();
    calculateScale();
    maxDiameter = Double.NEGATIVE_INFINITY;
    maxSecondaryDiameter = Double.NEGATIVE_INFINITY;
    super.layout();
  }

  /**
   * Calculate the bounds without label areas.
   */
  private Rectangle getShrinkBounds() {
    // Reserve room below the plot for the x labels or for the y labels hanging past the axis end:
    // half the height of an unrotated y label, the full height otherwise. The result is capped at
    // 3/4 of the bounds height, so 200 px tall bounds allow at most 150.
    int xLabelHeight = (int) Math.min(
      Math.max(getMaxXLabelHeight(), Math.max(
        getCoordDescriptor().getYLabelRotation() == 0 ?
          getMaxYLabelHeight() / 2 : (double) getMaxYLabelHeight(),
        getCoordDescriptor().getSecondaryYLabelRotation() == 0 ?
          getMaxSecondaryYLabelHeight() / 2 :
          getMaxSecondaryYLabelHeight())),
      getBounds().height * 3.0 / 4.0);
    // Keep at least 4 px even when there are no labels.
    if(xLabelHeight < 4) {
      xLabelHeight = 4;
    }

    // A secondary axis exists only when its first dataset index is within [0, dataset count).
    boolean twoY = getCoordDescriptor().getFirstDatasetOfSecondaryAxis() >= 0 &&
      getCoordDescriptor().getFirstDatasetOfSecondaryAxis() <
      getChartLens().getDatasetCount();
    Rectangle bounds = getBounds();
    Rectangle clientBounds = new Rectangle();

    // 3 pixels label gap and 5 pixels padding beside each y axis label area
    clientBounds.x = getMaxYLabelWidth() + 3 + 5;
    clientBounds.y = 0;
    clientBounds.width = bounds.width - getMaxYLabelWidth() - 3 - 5 -
      (twoY ? getMaxSecondaryYLabelWidth() + 3 + 5 : 0);

    // Subtract the x label band, a 1 px axis line and the tick length.
    clientBounds.height = bounds.height - xLabelHeight - 1 - xAxisTickLength;

    return clientBounds;
  }

  /**
   * Calculate the unit diameter for bubbles.
   */
  private void calculateUnitDiameter() {
    Rectangle bounds = getShrinkBounds();
    ChartLens cen;
    int cnt;

    // With no lens or no data points, unitDiameter keeps its NEGATIVE_INFINITY sentinel.
    if((cen = getChartLens()) == null || (cnt = cen.getDatasetSize()) == 0) {
      return;
    }

    // The largest bubble is limited to half the plot height and to a share of the width per point.
    // For a height of 300 the first cap is 150.
    unitDiameter = bounds.height/2;
    unitDiameter = Math.min(unitDiameter,
                            bounds.width * BubbleRenderer.UNITRATE / cnt);
  }

  /**
   * Calculate the y scale.
   */
  private void calculateScale() {
    ChartLens cen = getChartLens();
    int end = getLastPrimaryDataset() + 1;
    double max = Double.NEGATIVE_INFINITY;

    // Datasets come in pairs: even index holds values, odd index holds sizes. i < end - 1 visits
    // only value datasets whose size partner is in range.
    for(int i = 0; i < end - 1; i += 2) {
      for(int j = 0; j < cen.getDatasetSize(); j++) {
        max = Math.max(max,
          Tool.doubleValue(cen.getData(i, j), Double.NEGATIVE_INFINITY));
      }
    }

    Rectangle bounds = getShrinkBounds();
    // Data units per pixel. A max of 100 over a height of 200 gives 0.5.
    scale = Math.abs(max/bounds.height);

    end = cen.getDatasetCount();
    max = Double.NEGATIVE_INFINITY;

    for(int i = getLastPrimaryDataset() + 1; i < end - 1; i += 2) {
      for(int j = 0; j < cen.getDatasetSize(); j++) {
        max = Math.max(max,
          Tool.doubleValue(cen.getData(i, j), Double.NEGATIVE_INFINITY));
      }
    }

    secondaryScale = Math.abs(max/bounds.height);
  }

  /**
   * Find the max value of the diameter dataset.
   */
  private double getMaxDiameterValue() {
    ChartLens cen = getChartLens();
    // The 0.01 floor keeps later divisions by this value from dividing by zero when all sizes are
    // zero, negative or missing.
    double max = 0.01;

    if(cen == null) {
      return max;
    }

    // every second dataset holds the diameter values
    for(int i = 1; i < cen.getDatasetCount(); i += 2) {
      for(int j = 0; j < cen.getDatasetSize(); j++) {
        // Null or non-numeric sizes are skipped.
        try {
          max = Math.max(max, cen.getData(i, j).doubleValue());
        }
        catch(Exception e) {
        }
      }
    }

    return max;
  }

  /**
   * Calculate the max point.
   * @param secondary if get secondary axis's max.
   */
  private double calculateMax(boolean secondary) {
    double maxDiameterValue = getMaxDiameterValue();
    double max = Double.NEGATIVE_INFINITY;
    ChartLens cen = getChartLens();
    int start = secondary ? getLastPrimaryDataset() + 1 : 0;
    int end = secondary ? cen.getDatasetCount() : getLastPrimaryDataset() + 1;


    // Besides the max value, this loop records the largest bubble in data units in maxDiameter or
    // maxSecondaryDiameter, which calculateClientBounds reads. Those fields grow through Math.max
    // and are reset by layout().
    for(int i = start; i < end - 1; i += 2) {
      for(int j = 0; j < cen.getDatasetSize(); j++) {
        max = Math.max(max,
          Tool.doubleValue(cen.getData(i, j), Double.NEGATIVE_INFINITY));
        double y = Tool.doubleValue(cen.getData(i + 1, j),
                                    Double.NEGATIVE_INFINITY);
        // Pixel diameter relative to the largest size. With unitDiameter 40, size 5 and a max size
        // of 10, this gives 20 px; times a scale of 0.5 that is 10 data units.
        double diameter = unitDiameter * y / maxDiameterValue;

        if(secondary) {
          diameter = diameter * secondaryScale;
          maxSecondaryDiameter = Math.max(maxSecondaryDiameter, diameter);
        }
        else {
          diameter = diameter * scale;
          maxDiameter = Math.max(maxDiameter, diameter);
        }
      }
    }

    Rectangle bounds = getShrinkBounds();
    double scale = Math.abs(max/bounds.height);
    // Pad the top by one unit diameter in data units. With max 100, height 200 and unitDiameter
    // 40: (200 + 40) * 0.5 = 120.
    max = Math.max(max, (bounds.height + unitDiameter) * scale);

    // set max to include target(s)
    if(!secondary) {
      double[] values = new double[getPlotDescriptor().getTargetCount()];

      if(values.length > 0) {
        for (int i = 0; i < getPlotDescriptor().getTargetCount(); i++) {
          values[i] = getPlotDescriptor().getTargetAt(i).getValue()
            .doubleValue();
        }

        Arrays.sort(values);
        int dmax = (int) Math.ceil(values[values.length - 1]);

        if (max < dmax) {
          max = dmax;
        }
      }
    }

    // No data yields 0 instead of an infinite axis end.
    return (max == Double.NEGATIVE_INFINITY) ? 0 : max;
  }

  /**
   * Calculate minimum value of the primary Y axis.
   */
  protected double calculatePrimaryMin() {
    return calculateMin(false);
  }

  /**
   * Calculate minimum value of the secondary Y axis.
   */
  protected double calculateSecondaryMin() {
    return calculateMin(true);
  }

  /**
   * Calculate the min point.
   * @param secondary if get secondary axis's min.
   */
  private double calculateMin(boolean secondary) {
    ChartLens cen = getChartLens();
    int start = secondary ? getLastPrimaryDataset() + 1 : 0;
    int end = secondary ? cen.getDatasetCount() : getLastPrimaryDataset() + 1;
    double min = Double.POSITIVE_INFINITY;
    double max = getMaxDiameterValue();

    for(int i = start; i < end - 1; i += 2) {
      double y = Double.MAX_VALUE;

      for(int j = 0; j < cen.getDatasetSize(); j++) {
        // Bubble size converted to data units, as in calculateMax.
        double z = Tool.doubleValue(cen.getData(i + 1, j),
                                    Double.NEGATIVE_INFINITY) *
          (secondary ? secondaryScale * unitDiameter / max :
           scale * unitDiameter / max);
        // Lower the min by half a bubble so the bottom of each bubble stays inside the axis. A
        // missing value counts as +infinity and is ignored.
        y = Math.min(y, Tool.doubleValue(cen.getData(i, j),
          Double.POSITIVE_INFINITY) - z/2);
      }

      min = Math.min(min, y);
    }

    // set min to include target(s)
    if(!secondary) {
      double[] values = new double[getPlotDescriptor().getTargetCount()];

      if(values.length > 0) {
        for(int i = 0; i < getPlotDescriptor().getTargetCount(); i++) {
          values[i] = getPlotDescriptor().getTargetAt(i).getValue()
            .doubleValue();
        }

        // The smallest target is rounded down.
        Arrays.sort(values);
        int dmin = (int) Math.floor(values[0]);

        if(min > dmin) {
          min = dmin;
        }
      }
    }

    return (min == Double.POSITIVE_INFINITY) ? 0 : min;
  }

  /**
   * Calculate the client bounds for zero-based, normal clipping.
   */
  protected void calculateClientBounds() {
    Rectangle clip = getShrinkBounds();
    int depth = 0;
    double maxDiameterValue = getMaxDiameterValue();
    ChartLens cen = getChartLens();

    // compute the widths of the clip
    double pwidth = Double.NEGATIVE_INFINITY,
      swidth = Double.NEGATIVE_INFINITY;

    // compute the max of the widths of the datapoints for the pri. y axis
    for(int i = 1; i <= getLastPrimaryDataset(); i += 2) {
      double z = Double.NEGATIVE_INFINITY;

      for(int j = 0; j < cen.getDatasetSize(); j++) {
        z = Math.max(z,
          Tool.doubleValue(cen.getData(i, j), Double.NEGATIVE_INFINITY)/
          maxDiameterValue * scale * unitDiameter);
      }

      pwidth = Math.max(pwidth, z);
    }

    // compute the max of the widths of the datapoints for the sec. y axis
    for(int i = getLastPrimaryDataset() + 2; i < cen.getDatasetCount();
      i += 2) {
      double z = Double.NEGATIVE_INFINITY;

      for(int j = 0; j < cen.getDatasetSize(); j++) {
        z = Math.max(z,
          Tool.doubleValue(cen.getData(i, j), Double.NEGATIVE_INFINITY)/
          maxDiameterValue * secondaryScale * unitDiameter);
      }

      swidth = Math.max(swidth, z);
    }

    // compute the height of the clip

    // need to know the width of the clip to compute the trial width
    // ratios(i.e., compute the size of a datapoint for trial). Checking
    // if the width of the clip is large enough for data points to avoid
    // datapoints from overlapping vertically.
    double ratio1 = Double.NEGATIVE_INFINITY,
      ratio2 = Double.NEGATIVE_INFINITY; // pri & sec ratios

    // Compare the widest bubbles laid side by side, scaled to pixels, against the clip width. If
    // they do not fit, the pixels-per-unit ratio is shrunk so they do.
    if(pwidth * cen.getDatasetSize() * clip.height /
       Math.abs(getYMax() - getYMin()) > clip.width) {
      // datapoints will overlap since width of clip not large enough
      // compute the height of the clip by shrinking the
      // datapoints(recompute ratio1)
      int gap = ChartUtil.calculateTotalGap(ChartUtil.
                    calculateBarGap(getPlotDescriptor()), 1,
                    cen.getDatasetSize(), getChartDescriptor());
      ratio1 = (clip.width - gap)/(pwidth * cen.getDatasetSize());
    }
    else {
      // since width of clip large enough, use the default one
      ratio1 = clip.height/Math.abs(getYMax() - getYStart(getYIncrement()));
    }

    // swidth stays NEGATIVE_INFINITY without secondary size datasets, and ratio2 is then left
    // unset.
    if(swidth > Double.NEGATIVE_INFINITY && swidth * cen.getDatasetSize() *
       clip.height / Math.abs(getSecondaryYMax() - getSecondaryYMin()) >
       clip.width) {
      // datapoints will overlap since width of clip not large enough
      // compute the height of the clip by shrinking the
      // datapoints(recompute ratio2)
      int gap = ChartUtil.calculateTotalGap(ChartUtil.
                    calculateBarGap(getPlotDescriptor()), 1,
                    cen.getDatasetSize(), getChartDescriptor());
      ratio2 = (clip.width - gap)/(swidth * cen.getDatasetSize());
    }
    else if(swidth > Double.NEGATIVE_INFINITY) {
      // since width of clip large enough, use the default one
      ratio2 = clip.height/Math.abs(getSecondaryYMax() -
                                    getSecondaryYStart(getSecondaryYIncrement()));
    }

    int cheight = clip.height;

    if(getCoordDescriptor().getFirstDatasetOfSecondaryAxis() < cen.getDatasetCount()) {
      clip.height = (int) Math.max(
        ratio1 * Math.abs(getYMax() - getYStart(getYIncrement())),
        getCoordDescriptor().getFirstDatasetOfSecondaryAxis() > 0 ?
          ratio2 * Math.abs(getSecondaryYMax() -
                            getSecondaryYStart(getSecondaryYIncrement())) :
          Double.NEGATIVE_INFINITY);
    }
    else {
      ratio1 = ratio1 * Math.abs(getYMax() - getYStart(getYIncrement()));
      clip.height = (int) ratio1;
    }

    // When the computed height is smaller, centre the clip vertically in the original space.
    if(cheight > clip.height) {
      clip.y += (cheight - clip.height)/2;
    }

    int c1stds = getCoordDescriptor().getFirstDatasetOfSecondaryAxis();
    int xdwidth = clip.width/cen.getDatasetSize();

    // diameter of bubble, there are only one pri. y axis and one sec. y axis
    double d = 0;
    double diffY = getYMax() - getYMin();
    // Pixels per data unit, limited both by the height and by fitting the largest bubble into one
    // point's slot width.
    double ratio = Math.min(clip.height/diffY, xdwidth/maxDiameter);

    // first dataset of secondary y axis available?
    if(c1stds >= 0 && c1stds < cen.getDatasetCount()) {
      diffY = getSecondaryYMax() - getSecondaryYMin();
      d = (int) (Math.min(clip.height/diffY, xdwidth/maxSecondaryDiameter) *
                 diffY);
      d = Math.min((int) (ratio * (getYMax() - getYMin())), d);
    }
    else {
      d = (int) (ratio * (getYMax() - getYMin()));
    }

    // The extra half font height matches the fh / 2 that translateY keeps free at the top.
    cheight = (int) d + Common.getFontMetrics(getFont()).getHeight()/2;

    clip.y += (((clip.height - cheight) > 0) ? clip.height - cheight : 0)/2;
    clip.height = cheight;

    // store client bounds for later reference
    setDepth(depth);
    setClientBounds(clip);
    setVisibleDatapoints(cen.getDatasetSize());
  }

  /**
   * Validate the bubble chart requirement.
   */
  public boolean isValid() {
    int dcnt = getChartLens().getDatasetCount();

    // Datasets must form (value, size) pairs: an even count of at least 2.
    if(dcnt < 2 || (dcnt % 2 != 0)) {
      ReportLog.print("Bubble charts must have datasets in " +
        "groups of 2.", ReportLog.ERROR);
      return false;
    }

    return true;
  }

  /**
   * Get the translator to use for transforming coordinates.
   * @return the translator of this coord
   */
  protected CoordTranslator getCoordTranslator()
    throws IllegalStateException {
    return translator;
  }

  private CoordTranslator translator = new CoordTranslator() {
     public Number translateX(Number value) {
       CoordDescriptor xAxis = getCoordDescriptor();
       Rectangle clip = getClientBounds();
       ChartLens cen = getChartLens();
       int saved = cen.getDatasetSize();
       int numPoints = saved;

       double clipWidth = clip.width - xAxis.getXAxisLeftGap() -
         xAxis.getXAxisRightGap();
       double datapointWidth = clipWidth/numPoints;
       // This equals half a slot plus the left gap, so each point sits at the centre of its slot.
       // With a width of 400 and 4 points, slots are 100 wide and point 2 lands at 250.
       double x = (clipWidth - datapointWidth * (numPoints - 1)) / 2 +
         xAxis.getXAxisLeftGap();

       return new Float(x + value.floatValue() * clipWidth/numPoints);
     }

     public Number translateY(Number value, boolean sec) {
       Rectangle clip = getClientBounds();
       double yIncrement = sec ? getSecondaryYIncrement() :
         getYIncrement();
       double yStart = sec ? BubbleCoord.this.
                             getSecondaryYStart(yIncrement) :
                             getYStart();
       double max = sec ? getSecondaryYMax() : getYMax();
       // A null value is plotted as 0.
       double point = (value == null) ? 0 : value.doubleValue();
       double y = ((1.0) * (point - yStart) / (max - yStart));
       int y0 = clip.height;

       if(point != point) {
         y = 0;
       }

       int fh = Common.getFontMetrics(getFont()).getHeight();
       int hClippedFh = fh / 2;
       CoordDescriptor cd = getChartDescriptor().getCoordDescriptor();
       boolean log = sec ? cd.isSecondaryLogarithmicYScale() :
         cd.isLogarithmicYScale();
       double logMin = sec ? getSecondaryYLogMinimum() :
         getYLogMinimum();
       double logMax = sec ? getSecondaryYLogMaximum() :
         getYLogMaximum();

       if(point != point) {
         y = 0;
       }
       else if(log) {
         point = log(point);
         y = ((1.0) * (point - logMin) / (logMax - logMin));
       }
       else {
         y = ((1.0) * (point - yStart) / (max - yStart));
       }

       // Pixel y from the top: the axis start maps to the bottom edge and the axis max maps to fh
       // / 2 below the top. With height 200 and fh 12, y = 0.5 gives 103.
       return new Float((float) (y0 - (y0 - hClippedFh) * y));
     }

     public int getDepth()  {
       return 0;
     }

     public Point2d translatePoint(double x, double y, boolean sec) {
       // The x argument is a data point index, not a value.
       Number tx = translateX(new Double(x));
       Number ty = translateY(new Double(y), sec);

       return new Point2d(tx.doubleValue(), ty.doubleValue());
     }

     public Point2d translatePoint(Point3d p) {
       throw new UnsupportedOperationException("Translator does not support " +
         "3D coordinates.");
     }

     public double getXStart() {
       return BubbleCoord.this.getXStart(BubbleCoord.this.getXIncrement());
     }

     public double getYStart() {
       return BubbleCoord.this.getYStart(BubbleCoord.this.getYIncrement());
     }

     public double getZStart() {
       throw new UnsupportedOperationException("Translator does not support " +
         "3D coordinates.");
     }
  };

  /**
   * NEGATIVE_INFINITY marks values not yet computed by layout().
   */
  private double scale = Double.NEGATIVE_INFINITY;
  private double secondaryScale = Double.NEGATIVE_INFINITY;
  private double unitDiameter = Double.NEGATIVE_INFINITY;
  private double maxDiameter = Double.NEGATIVE_INFINITY;
  private double maxSecondaryDiameter = Double.NEGATIVE_INFINITY;
  private int xAxisTickLength = 3;
}
