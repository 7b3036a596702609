/*
 * Draws each dataset in the group as a closed outline on radar coordinates. For every category
 * index, the coord translator maps the pair (index, value) to a pixel point. The renderer draws a
 * marker there, records an 8x8 hit square in the shape container, places an optional value label,
 * and joins the point to the previous one. At the final index it also draws a segment back to the
 * first point. paint and getLegendLabels both consume getDatasetCount(didx) datasets starting at
 * didx and return the next index, so a caller can walk the dataset groups in order.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.List;

import javax.vecmath.Point2d;

public class RadarRenderer extends ChartRenderer implements RadarCoordRenderer {
   /**
    * Render the elements of the chart.
    * @param g the graphics context.
    * @param didx dataset index.
    * @return next dataset index.
    */
   public int paint(Graphics g, int didx) {
      ChartDescriptor desc = getChartDescriptor();
      PlotDescriptor details = getPlotDescriptor();
      ChartLens chart = getChartLens();
      CoordTranslator axisTrans = getCoordTranslator();
      Color old = g.getColor();
      int count = getDatasetCount(didx);
      int ps = (int) details.getPointSize();

      // Each dataset starts in its plot color, and Color.black is used when the descriptor holds a
      // non-Color paint object; highlighted points override this color only while their own marker
      // is drawn.
      for(int d = didx; d < didx + count; d++) {
         g.setColor((details.getColor(d) instanceof Color) ?
                    (Color) details.getColor(d) :
                    Color.black);
         // from2D keeps the first drawn point so the outline can be closed, and pos2D keeps the
         // previous drawn point for the next segment; both stay null until the first non-null
         // value.
         Point2d from2D = null;
         Point2d pos2D = null;
         Number value =  null;
         int ps2 = details.getPointStyle(d);

         for(int j = 0; j < chart.getDatasetSize(); j++) {
            value = chart.getData(d, j);

            // Null values are logged and skipped, so the outline connects the neighbouring
            // non-null points across the gap; if the value at the last index is null, the closing
            // segment back to from2D is not drawn.
            if(value == null) {
               ReportLog.print("Null value found in dataset of Radar Chart.",
                  ReportLog.ERROR);
               continue;
            }

            Point2d lbl = axisTrans.translatePoint(j, value.doubleValue(), false);
            old = g.getColor();

            if(isHighlight(d, j)) {
               g.setColor((getFillObject(d, j, false) instanceof Color) ?
                          (Color) getFillObject(d, j, false) : Color.black);
            }

            Common.drawPoint(g, (int) lbl.x, (int) lbl.y, ps, ps2,
                             desc.isApplyEffect());

            g.setColor(old);

            // hit area of the data point
            Polygon poly = new Polygon();
            // The hit square spans 4 pixels on each side of the point, so a point at (100, 50)
            // registers the square from (96, 46) to (104, 54).
            poly.addPoint((int) lbl.x - 4, (int) lbl.y - 4);
            poly.addPoint((int) lbl.x - 4, (int) lbl.y + 4);
            poly.addPoint((int) lbl.x + 4, (int) lbl.y + 4);
            poly.addPoint((int) lbl.x + 4, (int) lbl.y - 4);
            getShapeContainer().addShape(d, j, poly);

            if(details.isShowValue()) {
               Color pco = g.getColor();
               g.setColor(getForeground());
               FontMetrics metrics = g.getFontMetrics();
               double iAngle = ChartUtil.normalizeRotation(
                  details.getValueRotation());
               double aAngle = -iAngle;
               int align = 0;
               align = getAlignment();
               String lab = null;

               if(value != null) {
                  lab = getValueLabel(value, d, j);
                  Rectangle rect = new Rectangle((int) lbl.x, (int) lbl.y,
                                                 metrics.stringWidth(lab), metrics.getHeight());

                  // The shape container may move the label away from earlier labels or return
                  // null, in which case the label is not drawn.
                  rect = getShapeContainer().getValueLabelLocation(rect, lab,
                     getBounds(), align);

                  if(rect != null) {
                     // A label whose top would rise above the graphics origin is pushed down and
                     // slightly right: with a font height of 14 and rect.y of 6, y becomes 14 and
                     // x moves 5 pixels right.
                     if(rect.y - metrics.getHeight() < 0) {
                        rect.x += 5;
                        rect.y += metrics.getHeight() - rect.y;
                     }

                     g.setColor(getValueColor(d, j));
                     ChartUtil.drawLabel(g, lab, rect.x, rect.y, aAngle,
                        align, false, getShapeContainer());
                  }
               }

               g.setColor(pco);
            }

            if(from2D == null) {
               from2D = pos2D = lbl;
            }
            else {
               // The line style and width are read per dataset, so every segment of one outline
               // shares the same style.
               int ls = details.getLineStyle(d);
               float lw = details.getLineWidth(d);

               // if line width is set, apply it to line style
               if(lw != 20) {
                  // The integer width replaces the low four bits of the style while the higher
                  // bits are kept; a width of 3 sets those bits to 3, and a width of 16 or more
                  // spills into the bits above them.
                  ls = (int) details.getLineWidth(d) | (ls & ~0xF);
               }

               // At the last index the marker is drawn again, now after the value label has been
               // placed.
               if(j == chart.getDatasetSize() - 1) {
                  old = g.getColor();

                  if(isHighlight(d, j)) {
                     g.setColor((getFillObject(d, j, false) instanceof Color) ?
                                (Color) getFillObject(d, j, false) : Color.black);
                  }

                  Common.drawPoint(g, (int) lbl.x, (int) lbl.y, ps,
                                   ps2, desc.isApplyEffect());

                  g.setColor(old);
               }

               Common.drawLine(g, (float) pos2D.x, (float) pos2D.y, (float) lbl.x, (float) lbl.y, ls);

               if(j == chart.getDatasetSize() - 1) {
                  // close the outline back to the first point
                  Common.drawLine(g, (float) lbl.x, (float) lbl.y, (float) from2D.x,
                                  (float) from2D.y, ls);
               }

               // Moving pos2D forward makes the next iteration draw its segment from this point.
               pos2D = lbl;
            }
         }
      }

      g.setColor(old);
      return didx + count;
   }

   /**
    * Get the label alignment.
    */
   protected int getAlignment() {
      double iAngle = ChartUtil.normalizeRotation(
         getPlotDescriptor().getValueRotation());
      double aAngle = -iAngle;
      // The result is 32 plus a flag chosen by the sign of the negated normalized rotation: 4 when
      // it is positive, and 1 when it is negative or zero.
      int align = 32;
      align |= aAngle < 0 ? 1 : (aAngle > 0 ? 4 :
         1);
      return align;
   }

   /**
    * Get legend labels.
    * @param ll vector of LegendLabel.
    * @param didx dataset index.
    * @return the next dataset index.
    */
   protected int getLegendLabels(List ll, int didx) {
      getChartLens();
      ChartDescriptor desc = getChartDescriptor();
      PlotDescriptor details = desc.getPlotDescriptor();
      int cnt = getDatasetCount(didx);

      // A dataset without a legend label falls back to "Column(i)", so dataset 3 shows as
      // Column(3).
      for(int i = didx; i < didx + cnt; i++) {
         String lab = getLegendLabel(i, false);

         if(lab == null) {
            lab = "Column(" + i + ")";
         }

         ll.add(new LegendLabel(details.getPointStyle(i), lab, details.getColor(i),
                                getForeground(), getFont(), desc.isApplyEffect()));
      }

      return didx + cnt;
   }
}
