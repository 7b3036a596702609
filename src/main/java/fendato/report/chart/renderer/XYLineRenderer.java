/*
 * Draws connected lines for a scatter-style chart, where dataset start supplies the x values and
 * each following dataset in the range supplies y values. For each y series, paint collects runs of
 * consecutive points whose x and y are both non-null, draws each run as a polyline with markers,
 * and registers the marker shapes with the shape container. It then redraws highlighted points on
 * top. If value display is on, it labels every point's series values in ascending order. Last, it
 * paints trendlines, restores the original color and returns start + count so the caller continues
 * at the next unused dataset.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;

/**
 * XYLineRenderer draws an XY line in a scatter plot chart.
 *
 */
public class XYLineRenderer extends ScatterRenderer implements Coord2DRenderer {
   /**
    * Draws an XY line rendering.
    */
   public int paint(Graphics g, int start) {
      ChartDescriptor desc = getChartDescriptor();
      PlotDescriptor pdesc = getPlotDescriptor();
      ChartLens data = getChartLens();
      CoordTranslator trans = getCoordTranslator();
      Color orig = g.getColor();
      int count = getDatasetCount(start);
      FontMetrics fm = g.getFontMetrics(getFont());

      // With fewer than two datasets there is no y series, so the error is logged and the whole
      // range is skipped.
      if(count < 2) {
         ReportLog.print("XY line charts must have at least 2 datasets.", ReportLog.ERROR);
         return start + count;
      }

      int size = (int) pdesc.getPointSize();

      // for each series
      for(int i = start + 1; i < start + count; i++) {
         // select color for next series
         Object color = pdesc.getColor(getStyle(pdesc, i));
         // A fill that is not a Color, such as an image, falls back to black, since lines need a
         // solid color.
         g.setColor(color instanceof Color ? (Color) color : Color.black);
         int style = getStyle(pdesc, i);
         int pt = pdesc.getPointStyle(style);
         int ls = pdesc.getLineStyle(style);

         // A width other than 1 replaces the low four bits of the line style and keeps the rest;
         // for example, width 3 with style 0x11 gives 0x13.
         if(pdesc.getLineWidth(i - 1) != 1) {
            ls = ((int) pdesc.getLineWidth(i - 1)) | (ls & ~0x0F);
         }

         ls |= 0x200000 | 0x1000000;

         // Each run holds at most one entry per point, because its first segment stores two points
         // and each later segment stores one.
         float[] xpoints = new float[data.getDatasetSize()];
         float[] ypoints = new float[xpoints.length];
         int index = 0;

         // get the reference dataset.
         int dsetIdx = getChartDescriptor().getCoordDescriptor()
            .getFirstDatasetOfSecondaryAxis();
         // Series at or after the first secondary-axis dataset are translated against the second y
         // axis; a negative index means there is none.
         boolean useSecondYAxis = dsetIdx >= 0 && i >= dsetIdx;

         // for each point
         for(int j = 0; j < data.getDatasetSize(); j++) {
            // A segment from point j - 1 to j is kept only when all four values are non-null, so
            // at j = 0 no segment ever starts.
            Number prevx = (j > 0) ? data.getData(start, j - 1) : null;
            Number prevy = (j > 0) ? data.getData(i, j - 1) : null;
            Number currx = data.getData(start, j);
            Number curry = data.getData(i, j);
            float x1 = trans.translateX(prevx).floatValue();
            float y1 = trans.translateY(prevy, useSecondYAxis).floatValue();
            float x2 = trans.translateX(currx).floatValue();
            float y2 = trans.translateY(curry, useSecondYAxis).floatValue();
            boolean valid = false;

            if(prevx != null && currx != null && prevy != null && curry != null) {
               // A new run first stores the previous point so that it begins at j - 1.
               if(index == 0) {
                  xpoints[index] = x1;
                  ypoints[index] = y1;
                  index++;
               }

               xpoints[index] = x2;
               ypoints[index] = y2;
               index++;
               valid = true;
            }
            else if(index > 0) {
               // Any missing value ends the current run: the run is drawn and the buffer is reset,
               // so the line breaks across the gap.
               Common.drawPolyline(g, xpoints, ypoints, index, ls);
               index = 0;
            }

            // draw the marker
            // in XY chart, x2,y2 is translated pt x,y from next point, prevx
            // is the current point when we are here.
            Polygon poly = null;

            // The marker for point j - 1 is drawn during iteration j, which is why its shape is
            // registered under j - 1.
            if(prevx != null && prevy != null) {
               poly = Common.drawPoint(g, (int) x1, (int) y1, size, pt,
                                       desc.isApplyEffect());
            }

            if(poly != null) {
               // zero-based point number, skip offset (size)
               getShapeContainer().addShape(i, j - 1, poly);
            }

            // in XY chart, x2,y2 is translated pt x,y from next point, prevx
            // is the current point when we are here. so we need to draw the
            // last point.
            if(j == getChartLens().getDatasetSize() - 1 && currx != null &&
               curry != null)
            {
               // Only on the final iteration is the current point's marker drawn, because no later
               // iteration will draw it as the previous point.
               poly = Common.drawPoint(g, (int) x2, (int) y2, size, pt,
                                       desc.isApplyEffect());
            }
            else {
               poly = null;
            }

            if(poly != null) {
               // zero-based point number, skip offset (size)
               getShapeContainer().addShape(i, j, poly);
            }

            // The open run is redrawn on every iteration, not only when it ends, so the last run
            // is painted on the final pass.
            if(index > 0) {
               Common.drawPolyline(g, xpoints, ypoints, index, ls);
            }
         }

         for(int j = 0; j < data.getDatasetSize(); j++) {
            Number currx = data.getData(start, j);
            Number curry = data.getData(i, j);
            float x;
            float y;

            if(curry == null || currx == null) {
               // not to draw any position or text when x or y is empty
               continue;
            }

            x = trans.translateX(currx).floatValue();
            y = trans.translateY(curry, useSecondYAxis).floatValue();

            // Highlighted points get a second marker drawn on top in the fill color from
            // getFillObject.
            if(isHighlight(i, j)) {
               g.setColor(getFillObject(i, j, false) instanceof Color ?
                          (Color) getFillObject(i, j, false) : Color.black);
               Common.drawPoint(g, (int) x, (int) y, size, pt,
                                desc.isApplyEffect());
            }
         }
      }

      g.setColor(getForeground());
      g.setFont(getFont());

      int rotation = pdesc.getValueLabelOffset() + size / 2;
      double rot = -ChartUtil.normalizeRotation(
         pdesc.getValueRotation());
      int flags = 32;

      // Bit 32 is always set, and the sign of the negated, normalized rotation adds 1, 4 or 2.
      if(rot < 0) {
         flags |= 1;
      }
      else if(rot > 0) {
         flags |= 4;
      }
      else {
         flags |= 2;
      }

      if(pdesc.isShowValue()) {
         // XYLineRenderer's outer loop goes through all points
         for(int i = 0; i < getChartLens().getDatasetSize(); i++) {
            // For point i, values holds each y series' value and indices is sorted by value, so
            // labels are requested from the shape container in ascending order; for example,
            // values 5, 2, 9 give the order 1, 0, 2.
            final Number[] values = new Number[count - 1];
            Integer[] indices = new Integer[count - 1];

            for(int j = 0; j < indices.length; j++) {
               indices[j] = new Integer(j);
            }

            for(int j = start + 1; j < start + count; j++) {
               values[j - start - 1] = getChartLens().getData(j, i);
            }

            // order labels by ascending value
            Arrays.sort(indices, new Comparator() {
                  public int compare(Object x, Object y) {
                     int v1 = ((Integer) x).intValue();
                     int v2 = ((Integer) y).intValue();
                     return Tool.compare(values[v1], values[v2]);
                  }
               }
            );

            for(int j = 0; j < indices.length; j++) {
               int index = indices[j].intValue();
               // The sorted position maps back to its dataset number by adding start + 1.
               int dset = start + 1 + index;
               boolean useSecondY = getChartDescriptor().getCoordDescriptor()
                  .getFirstDatasetOfSecondaryAxis() >= 0 &&
                  dset >= getChartDescriptor().getCoordDescriptor()
                  .getFirstDatasetOfSecondaryAxis();
               float x = trans.translateX(getChartLens().getData(start, i))
                  .floatValue();
               float y = trans.translateY(values[index], useSecondY)
                  .floatValue();
               Rectangle bounds = getShapeContainer().getValueLabelLocation(
                  new Rectangle((int) x, (int) y,
                                fm.stringWidth(
                                   getValueLabel(values[index], dset, i)),
                                fm.getHeight()),
                  values[index], getBounds(), flags);
               g.setFont(getFont());
               Color orig2 = g.getColor();
               g.setColor(getValueColor(dset, i));

               // When the shape container finds no room it returns null, and that label is
               // skipped.
               if(bounds != null) {
                  ChartUtil.drawLabel(g, getValueLabel(values[index], dset, i),
                                      bounds.x, bounds.y, rot, flags, false,
                                      getShapeContainer());
               }

               g.setColor(orig2);
            }
         }
      }

      // Trendlines cover the count - 1 y series beginning at start + 1, with start passed as the x
      // dataset.
      paintTrendlines(g, start + 1, count - 1, start);
      g.setColor(orig);
      return start + count;
   }
}
