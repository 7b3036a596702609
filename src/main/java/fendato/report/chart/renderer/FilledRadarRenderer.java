/*
 * Draws each dataset as a closed radar polygon, filled with a half-transparent copy of the series
 * colour and outlined in the full colour. For every category the coordinate translator maps the
 * category index and value to a screen point, where a marker is drawn, a slightly larger circle is
 * registered as a hit shape and, optionally, a value label is drawn. Missing values are plotted as
 * zero, so each dataset contributes one vertex per category. paint returns the index of the next
 * unpainted dataset, and getLegendLabels emits one legend entry per painted dataset.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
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
import java.awt.geom.Ellipse2D;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * FilledRadarRenderer renders 2D chart as a radar chart.
 *
 */
public class FilledRadarRenderer extends ChartRenderer
   implements RadarCoordRenderer {
   /**
    * Render the dataset.
    */
   public int paint(Graphics g, int dataset) {
      ChartDescriptor cdesc = getChartDescriptor();
      PlotDescriptor desc = getPlotDescriptor();
      ChartLens lens = getChartLens();
      CoordTranslator tran = getCoordTranslator();
      Color oldc = g.getColor();

      int ds = getDatasetCount(dataset);
      int pointsize = ((int) desc.getPointSize());
      tran.translatePoint(0, 0, false);
      Point2d p1 = null;
      Point2d p2 = null;

      // p1 is reset to null for each dataset, so the first category of every dataset takes the
      // first-point branch.
      for(int i = dataset; i < dataset + ds; i++, p1 = null) {
         int pstyle = desc.getPointStyle(i);
         Polygon polygon = new Polygon();

         g.setColor(desc.getColor(i) instanceof Color ? (Color) desc.getColor(i) : Color.black);

         for(int j = 0; j < lens.getDatasetSize(); j++) {
            Number ytop = lens.getData(i, j);

            if(ytop == null) {
               // A null value is plotted at zero, keeping one vertex per category.
               ytop = new Integer(0); // treat missing values as zero
            }

            p2 = tran.translatePoint(j, ytop.doubleValue(), false);

            // first point.
            Color color = g.getColor();

            // The first point is only remembered; it joins the polygon on the next pass, when it
            // is the previous point.
            if(p1 == null) {
               p1 = p2;

               if(desc.isShowValue()) {
                  Color fcolor = g.getColor();
                  g.setColor(getValueColor(i, j));
                  drawLabel(g, p1, ytop, i, j);
                  g.setColor(fcolor);
               }

               // draw point
               if(isHighlight(i, j)) {
                  g.setColor(getFillObject(i, j, false) instanceof Color ?
                     (Color) getFillObject(i, j, false) : Color.black);
               }

               Common.drawPoint(g, (int) p1.x, (int) p1.y, pointsize,
                  pstyle, cdesc.isApplyEffect());
               g.setColor(color);

               float xp = (float) p1.x - (pointsize + 2) / 2f;
               float yp = (float) p1.y - (pointsize + 2) / 2f;
               // The hit shape is two pixels wider than the marker and centred on it.
               Ellipse2D.Float points = new Ellipse2D.Float(xp, yp,
                  pointsize + 2, pointsize + 2);
               getShapeContainer().addShape(i, j, points);
            }
            // draw subsequent points
            else {
               if(isHighlight(i, j)) {
                  g.setColor(getFillObject(i, j, false) instanceof Color ?
                     (Color) getFillObject(i, j, false) : Color.black);
               }

               Common.drawPoint(g, (int) p2.x, (int) p2.y,
                  pointsize, pstyle, cdesc.isApplyEffect());
               // Each pass adds the previous point; the last pass also adds its own point, so with
               // 3 categories the polygon gets vertices 0, 1 and 2, and drawPolygon closes the
               // loop.
               polygon.addPoint((int) p1.x, (int) p1.y);

               float xp = (float) p2.x - (pointsize + 2) / 2f;
               float yp = (float) p2.y - (pointsize + 2) / 2f;
               Ellipse2D.Float points = new Ellipse2D.Float(xp, yp,
                  pointsize + 2, pointsize + 2);
               getShapeContainer().addShape(i, j, points);

               // last point. completing closed loop.
               if(j == lens.getDatasetSize() - 1) {
                  Common.drawPoint(g, (int) p2.x, (int) p2.y, pointsize, pstyle,
                     cdesc.isApplyEffect());
                  polygon.addPoint((int) p2.x, (int) p2.y);
               }

               p1 = p2;

               if(desc.isShowValue()) {
                  g.setColor(getValueColor(i, j));
                  drawLabel(g, p2, ytop, i, j);
               }

               g.setColor(color);
            }
         }

         // A non-Color series paint falls back to black for both fill and outline.
         Color bColor = desc.getColor(i) instanceof Color ?
            (Color) desc.getColor(i) : Color.black;
         float[] carray = bColor.getColorComponents(null);
         // Same hue at 50% alpha, so overlapping datasets stay visible through each other.
         Color ncol = new Color(
            carray[0],
            carray[1],
            carray[2],
            0.5f);

         // A dataset with a single category adds no vertices and gets no fill or outline.
         if(polygon.npoints > 0) {
            Common.fill(g, polygon, ncol);

            g.setColor(bColor);
            g.drawPolygon(polygon);
         }
      }

      g.setColor(oldc);
      return dataset + ds;
   }

   /**
    * Draw point label.
    */
   private void drawLabel(Graphics g, Point2d p2, Number ytop, int i, int j) {
      PlotDescriptor desc = getPlotDescriptor();
      FontMetrics fm = g.getFontMetrics();
      double angle = -ChartUtil.normalizeRotation(desc.getValueRotation());
      int align = getAlignment();

      if(ytop != null) {
         String valueStr = getValueLabel(ytop, i, j);
         Rectangle rect = getShapeContainer().getValueLabelLocation(
            new Rectangle((int) p2.x, (int) p2.y,
               fm.stringWidth(valueStr), fm.getHeight()), valueStr,
            getBounds(), align);

         if(rect != null) {
            // keep the label inside the top edge
            if(rect.y - fm.getHeight() < 0) {
               rect.x += 5;
               rect.y += (fm.getHeight() - rect.y);
            }

            ChartUtil.drawLabel(g, valueStr, rect.x,
               rect.y, angle, align, false, getShapeContainer());
         }
      }
   }

   /**
    * Get the label alignment.
    */
   protected int getAlignment() {
      // Unlike the curve renderer, a zero angle gets the same flag, 1, as a negative one.
      double angle = -ChartUtil.normalizeRotation(getPlotDescriptor().getValueRotation());
      int align = 32;

      if(angle < 0) {
         align |= 1;
      }
      else if(angle > 0) {
         align |= 4;
      }
      else {
         align |= 1;
      }

      return align;
   }

   /**
    * Get legend labels.
    */
   protected int getLegendLabels(List labels, int dataset) {
      getChartLens();
      PlotDescriptor desc = getChartDescriptor().getPlotDescriptor();
      int ds = getDatasetCount(dataset);

      for(int i = dataset; i < dataset + ds; i++) {
         String label = getLegendLabel(i, false);

         if(label == null) {
            label = "Column(" + i + ")";
         }

         LegendLabel legend = new LegendLabel(desc.getPointStyle(i), label,
            desc.getColor(i), getForeground(), getFont(),
            getChartDescriptor().isApplyEffect());
         labels.add(legend);
      }

      // Returns the index of the first dataset after those labelled.
      return dataset + ds;
   }
}
