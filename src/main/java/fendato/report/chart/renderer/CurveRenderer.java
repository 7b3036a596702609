/*
 * Draws each dataset as a smoothed curve through its data points, with point markers, clickable
 * hit shapes, optional value labels and trendlines. paint walks the visible points one segment at
 * a time, pairing point j-1 with point j, and collects the non-null points into an array that the
 * shared CurveHelper turns into a spline. setVisibleDatapoints must be called before paint,
 * because its value bounds both the segment loop and the point array. getRequiredYMax and
 * getRequiredYMin widen an axis range so that the curve's overshoot between rising or falling
 * points stays in view.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.List;

/**
 * CurveRenderer renders 2D chart as a curve.
 *
 */
public class CurveRenderer extends ChartRenderer
   implements ScalarCoordRenderer
{
   /**
    * Render the dataset.
    */
   public int paint(Graphics g, int dataset) {
      ChartDescriptor cdesc = getChartDescriptor();
      PlotDescriptor desc = getPlotDescriptor();
      ChartLens lens = getChartLens();
      getCoordTranslator();
      // ds is how many datasets this call paints, starting at dataset; the return value dataset +
      // ds tells the caller where to continue.
      int ds = getDatasetCount(dataset);
      Color oldc = g.getColor();
      int pointsize = ((int) desc.getPointSize());

      for(int i = dataset; i < dataset + ds; i++) {
         float[][] ptarr = new float[getVisibleDatapoints()][2];
         int ptcnt = 0;
         // A dataset uses the secondary y axis only when such an axis exists (index >= 0) and this
         // dataset comes at or after its first dataset.
         boolean seconds = getChartDescriptor().getCoordDescriptor().
            getFirstDatasetOfSecondaryAxis() >= 0 && i >=  getChartDescriptor().getCoordDescriptor().
            getFirstDatasetOfSecondaryAxis();

         int lineWidth = (int) desc.getLineWidth(i);
         int offset = 0;

         if(desc.getLineWidth(i) != 1) {
            lineWidth = ((int) desc.getLineWidth(i)) |
               (lineWidth & ~0xf);
         }

         // add the line style flags
         lineWidth |= 0x200000 |
                      0x1000000;

         g.setColor(desc.getColor(i) instanceof Color ? (Color) desc.getColor(i) : Color.black);

         int pstyle = desc.getPointStyle(i);
         // With one visible point, the loop starts at 0 so that point is handled as the last
         // point; otherwise each iteration j covers the segment from point j-1 to point j.
         int lastIndex = getVisibleDatapoints() == 1 ? 0 : 1;

         for(int j = lastIndex; j < getVisibleDatapoints(); j++) {
            // y1 is the value at the start of the segment, which is null on the first pass when
            // only one point is visible.
            Number y1 = (j != 0) ? lens.getData(i, j - 1) : null;
            Number ytop = lens.getData(i, j);
            // x1,y locate point j-1 and x2,y2 locate point j, on the primary or secondary axis.
            float x1 = getX1(j, y1, seconds);
            float y = getY1(j, y1, seconds);
            float x2 = getX2(j, ytop, seconds);
            float y2 = getY2(j, ytop, seconds);

            // only add if it has y
            if(y1 != null) {
               ptarr[ptcnt][0] = x1;
               ptarr[ptcnt][1] = y;
            }

            // if no y1, count the skipped point
            if(y1 == null) {
               offset++;
            }

            // if last data point is null, count it as skipped
            if(j == getVisibleDatapoints() - 1 && j != 0 && ytop == null) {
               offset++;
            }

            // The end point is stored only on the last segment, one slot after the start point if
            // that point was stored, so each point enters ptarr once.
            if(j == getVisibleDatapoints() - 1 && j != 0 && ytop != null) {
               ptarr[ptcnt + (y1 == null ? 0 : 1)][0] = x2;
               ptarr[ptcnt + (y1 == null ? 0 : 1)][1] = y2;
            }

            int[] x = new int[4];
            int[] y_points = new int[4];

            x[0] = (int) x1;
            x[1] = (int) x2;
            x[2] = (int) x2;
            x[3] = (int) x1;
            y_points[0] = (int) y - 2;
            y_points[1] = (int) y2 - 2;
            y_points[2] = (int) y2 + 2;
            y_points[3] = (int) y + 2;

            Polygon hotspot = null;
            // Saved so a highlight colour applies only to the point it belongs to.
            Color c = g.getColor();

            if(y1 != null) {
               if(isHighlight(i, j - 1)) {
                  g.setColor((Color) getFillObject(i, j - 1, false));
               }

               hotspot = Common.drawPoint(g, (int) x1,
                  ((int) y), pointsize, pstyle, cdesc.isApplyEffect());
               getShapeContainer().addShape(i, j - 1, hotspot);

               // A circle two pixels wider than the marker is registered as an extra hit shape for
               // the same cell; with pointsize 4 it is 6x6, starting 3 pixels up and left of the
               // point.
               Ellipse2D.Float points = new Ellipse2D.Float(
                  x1 - (pointsize + 2) / 2f, y - (pointsize + 2) / 2f,
                  pointsize + 2, pointsize + 2);
               getShapeContainer().addShape(i, j - 1, points);
            }

            if(j == getVisibleDatapoints() - 1 && ytop != null) {
               g.setColor(c);

               if(isHighlight(i, j)) {
                  g.setColor((Color) getFillObject(i, j, false));
               }

               hotspot = Common.drawPoint(g, (int) x2,
                  ((int) y2), pointsize, pstyle, cdesc.isApplyEffect());
               getShapeContainer().addShape(i, j, hotspot);

               Ellipse2D.Float points = new Ellipse2D.Float(
                  x2 - (pointsize + 2) / 2f, y2 - (pointsize + 2) / 2f,
                  pointsize + 2, pointsize + 2);
               getShapeContainer().addShape(i, j, points);
            }

            // A segment with a null start, or a null last point, leaves ptcnt unchanged after the
            // increment below; ptcnt is only tested for being positive, while the spline length
            // comes from offset.
            if(y1 == null) {
               ptcnt--;
            }
            else if(ytop == null && j == getVisibleDatapoints() - 1 && j
               != 0) {
               ptcnt--;
            }

            g.setColor(c);

            // show point data
            Color fcolor = g.getColor();

            // Labels are shown for the start point of each segment and, on the last segment, for
            // its end point as well.
            if(desc.isShowValue() && (y1 != null || ytop != null &&
               j == getVisibleDatapoints() - 1))
            {
               Rectangle rect = null;
               g.setFont(getFont());

               FontMetrics fm = g.getFontMetrics();
               double angle = -ChartUtil.normalizeRotation(desc.getValueRotation());
               int align = getAlignment();

               if(y1 != null) {
                  g.setColor(getValueColor(i, j - 1));
                  // The shape container returns the label rectangle, or null when the label is not
                  // to be placed, in which case nothing is drawn.
                  rect = getShapeContainer().getValueLabelLocation(
                     new Rectangle((int) (x1 + getLabelOffset()),
                     (int) y, fm.stringWidth(
                     getValueLabel(y1, i, j - 1)), fm.getHeight()), y1,
                     getBounds(), align);

                  if(rect != null) {
                     ChartUtil.drawLabel(g, getValueLabel(y1, i, j - 1),
                        rect.x, rect.y, angle, align, false, getShapeContainer());
                  }
               }

               if(ytop != null && j == getVisibleDatapoints() - 1) {
                  g.setColor(getValueColor(i, j));
                  rect = getShapeContainer().getValueLabelLocation(
                     new Rectangle((int) (x2 + getLabelOffset()),
                     (int) y2, fm.stringWidth(
                     getValueLabel(ytop, i, j)), fm.getHeight()), ytop,
                     getBounds(), align);

                  if(rect != null) {
                     ChartUtil.drawLabel(g, getValueLabel(ytop, i, j), rect.x,
                        rect.y, angle, align, false, getShapeContainer());
                  }
               }
            }

            g.setColor(fcolor);
            ptcnt++;
         }

         if(ptcnt > 0) {
            // Spline length is the array size minus skipped points; with 4 visible points and the
            // second value null, ptarr holds points 0, 2 and 3, offset is 1, and 3 points are
            // drawn.
            helper.drawSpline(g, ptarr, ptarr.length - offset,
               desc.getLineStyle(i), isRotated());
         }
      }

      //trendline support
      paintTrendlines(g, dataset, ds, -1);

      g.setColor(oldc);
      // Returns the index of the first dataset not painted by this call.
      return dataset + ds;
   }

   /**
    * Set the visible data points.
    */
   public void setVisibleDatapoints(int dsize) {
      // Controls how many categories paint reads per dataset; 0 means no segments or spline,
      // though trendlines are still painted.
      this.dsize = dsize;
   }

   /**
    * Get the visible data points.
    */
   protected int getVisibleDatapoints() {
      return dsize;
   }

   /**
    * Get the label offset.
    */
   protected int getLabelOffset() {
      return 0;
   }

   /**
    * Get the label alignment.
    */
   protected int getAlignment() {
      // Base flag 32 is combined with 1, 4 or 2 for a negative, positive or zero negated value
      // rotation.
      double angle = -ChartUtil.normalizeRotation(getPlotDescriptor().getValueRotation());
      int align = 32;

      if(angle < 0) {
         align |= 1;
      }
      else if(angle > 0) {
         align |= 4;
      }
      else {
         align |= 2;
      }

      return align;
   }

   /**
    * Get the bottom x position.
    */
   protected float getX1(int i, Number y1, boolean seconds) {
      // The segment start lies on the previous category, index i - 1; x depends only on the index.
      return getCoordTranslator().translateX(new Integer(i - 1)).floatValue();
   }

   /**
    * Get the bottom y position.
    */
   protected float getY1(int i, Number y1, boolean seconds) {
      return getCoordTranslator().translateY(y1, seconds).floatValue();
   }

   /**
    * Get the top x position.
    */
   protected float getX2(int i, Number ytop, boolean seconds) {
      // The segment end lies on category i.
      return getCoordTranslator().translateX(new Integer(i)).floatValue();
   }

   /**
    * Get the top y position.
    */
   protected float getY2(int i, Number ytop, boolean seconds) {
      return getCoordTranslator().translateY(ytop, seconds).floatValue();
   }

   /**
    * Check if the dimensions are rotated.
    */
   protected boolean isRotated() {
      return false;
   }

   /**
    * Check if need to adjust max.
    */
   protected double getRequiredYMax(int fcol, double max) {
      // For each rise between consecutive non-null values, the max must be at least the upper
      // value plus 15% of the rise; 10 then 20 requires 21.5. Fewer than two points return max
      // unchanged.
      ChartLens lens = getChartLens();
      double res = max;

      for(int i = 1; i < lens.getDatasetSize(); i++) {
         Number y1 = lens.getData(fcol, i - 1);
         Number y = lens.getData(fcol, i);

         if(y1 != null && y != null) {
            double v1 = y1.doubleValue();
            double v = y.doubleValue();

            if(v1 < v) {
               res = Math.max(res, v + 0.15 * Math.abs(v - v1));
            }
         }
      }

      return res;
   }

   /**
    * Check if need to adjust min.
    */
   protected double getRequiredYMin(int fcol, double min) {
      // Mirror of getRequiredYMax for falls: 20 then 10 requires a min of at most 8.5.
      ChartLens lens = getChartLens();
      double res = min;

      for(int i = 1; i < lens.getDatasetSize(); i++) {
         Number y1 = lens.getData(fcol, i - 1);
         Number y = lens.getData(fcol, i);

         if(y1 != null && y != null) {
            double v1 = y1.doubleValue();
            double v = y.doubleValue();

            if(v1 > v) {
               res = Math.min(res, v - 0.15 * Math.abs(v - v1));
            }
         }
      }

      return res;
   }

   /**
    * Get legend labels.
    */
   protected int getLegendLabels(List labels, int dataset) {
      ChartLens lens = getChartLens();
      ChartDescriptor cdesc = getChartDescriptor();
      PlotDescriptor desc = cdesc.getPlotDescriptor();
      // In a flat chart each data point gets its own legend entry instead of each dataset.
      boolean singleVS = Common.isFlatDatasetChart(lens, cdesc);

      int start = 0;
      int end = 0;
      int ds = 0;

      if(singleVS) {
         start = 0;
         end = lens.getDatasetSize();
         // A flat chart consumes only one dataset, so the next dataset index is dataset + 1.
         ds = dataset + 1;
      }
      else {
         start = dataset;
         ds = dataset + getDatasetCount(dataset);
         end = ds;
      }

      for(int i = start; i < end; i++) {
         String label = getLegendLabel(i, singleVS);

         if(label == null) {
            label = "Column(" + i + ")";
         }

         // A bar image, when present, is used as the legend swatch ahead of the plain colour.
         Object color = desc.getBarImage(i);

         if(color == null) {
            color = desc.getColor(i);
         }

         // Only the low 8 bits of the line width are passed to the legend.
         LegendLabel legend = new LegendLabel(desc.getPointStyle(i),
                                              desc.getLineStyle(i),
                                              (int) desc.getLineWidth(i)
                                                 & 0xff,
                                              label, color, getForeground(),
                                              getFont(),
                                              getChartDescriptor()
                                                 .isApplyEffect());
         labels.add(legend);
      }

      return ds;
   }

   private int dsize = 0;
   /**
    * Draws the spline from the collected points.
    */
   protected CurveHelper helper = new CurveHelper();
}
