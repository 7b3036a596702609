/*
 * Draws each dataset in the group as a 3D ribbon made of quadrilaterals between consecutive data
 * points, pushed back by the coord translator's depth. Null values are bridged from the last
 * non-null value. The first pass fills and outlines the ribbon faces and collects value labels
 * with their colors. The second pass registers an ellipse hit shape for every point and handles
 * the case of a single visible point. All labels are drawn only after both passes, so they sit
 * above every dataset's shapes; trendlines follow the labels. dsize, set through
 * setVisibleDatapoints, bounds every index loop and isLastValue.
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
import fendato.report.internal.SerializableArea;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

public class RibbonRenderer extends ChartRenderer implements ScalarCoordRenderer {
   /**
    * Render the elements of the chart.
    * @param g the graphics context.
    * @param didx dataset index.
    * @return next dataset index.
    */
   public int paint(Graphics g, int didx) {
      PlotDescriptor details = getPlotDescriptor();
      ChartLens chart = getChartLens();
      CoordTranslator axisTrans = getCoordTranslator();
      Color old = g.getColor();
      int count = getDatasetCount(didx);
      // Each entry pairs a Point2d anchor with its label text, and labelColors keeps the matching
      // color at the same position in its own list.
      ArrayList<Object[]> labels = new ArrayList(); // [Point2d, label]
      ArrayList<Color> labelColors = new ArrayList();
      FontMetrics fm = Common.getFontMetrics(getFont());
      int ps = (int) details.getPointSize();
      ChartDescriptor desc = getChartDescriptor();

      for(int d = didx; d < didx + count; d++) {
         Area area = new SerializableArea();

         // For a non-Color paint object the graphics color is left as it was, so the outline of
         // that ribbon uses the previous color.
         if(details.getColor(d) instanceof Color) {
            g.setColor((Color) details.getColor(d));
         }

         int ls = details.getLineStyle(d);
         float lw = details.getLineWidth(d);

         // if line width is set, apply it to line style
         if(lw != 1) {
            // The integer line width replaces the low four bits of the style, and the higher style
            // bits are kept.
            ls = (int) details.getLineWidth(d) | (ls & ~0xF);
         }

         ls |= 0x200000;
         ls |= 0x1000000;

         boolean isSecondaryAxis = false;

         // Datasets at or after the first secondary-axis dataset are measured on the secondary
         // axis; a negative index means no dataset uses it.
         if(getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis() >= 0 &&
            d >= getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis())
         {
            isSecondaryAxis = true;
         }

         // bridge gaps left by null values in the series
         Number vNull = null;
         // vNull holds the last value before a run of nulls, and lastNNull holds the index of the
         // first null in that run. With values [5, null, null, 8], j=1 records 5 and index 1, j=2
         // is skipped, and j=3 draws one face from index 0 with value 5 to index 3 with value 8.
         int lastNNull = 0;

         for(int j = 1; j < dsize; j++) {
            Number v1 = chart.getData(d, j - 1);
            Number v2 = chart.getData(d, j);

            float x1 = axisTrans.translateX(new Integer(j - 1)).floatValue();
            float x2 = axisTrans.translateX(new Integer(j)).floatValue();

            if(v1 != null && v2 == null) {
               vNull = v1;
               lastNNull = j;
            }
            else if(v1 == null && v2 == null) {
               continue;
            }
            else if(v1 == null && v2 != null) {
               // A leading null leaves vNull null, so v1 stays null and no face is drawn until two
               // non-null neighbours exist.
               v1 = vNull;
               x1 = axisTrans.translateX(new Integer(lastNNull - 1)).floatValue();
               x2 = axisTrans.translateX(new Integer(j)).floatValue();

            }

            float y1 = axisTrans.translateY(v1, isSecondaryAxis).floatValue();
            float y2 = axisTrans.translateY(v2, isSecondaryAxis).floatValue();

            if(v1 != null && v2 != null) {
               // The face joins the front edge from (x1, y1) to (x2, y2) with the same edge
               // shifted right and up by the depth. With a depth of 10, the points (100,200) and
               // (150,180) produce the face (100,200), (150,180), (160,170), (110,190).
               Polygon p = new Polygon();
               p.addPoint((int) x1, (int) y1);
               p.addPoint((int) x2, (int) y2);
               p.addPoint((int) (x2 + axisTrans.getDepth()), (int) (y2 - axisTrans.getDepth()));
               p.addPoint((int) (x1 + axisTrans.getDepth()), (int) (y1 - axisTrans.getDepth()));

               // The face is brightened when y2 is at or below y1 in pixel terms and darkened
               // otherwise, which shades rising and falling faces differently.
               Object col = (y2 >= y1 ? ChartUtil.brighten(details.getColor(d)) : ChartUtil.darken(details.getColor(d)));

               // A Color result is remade at half alpha so ribbons behind stay visible, and a
               // non-Color fill object is passed to Common.fill unchanged.
               if(col instanceof Color) {
                  float[] comps = ((Color) col).getColorComponents(null);
                  col = new Color(comps[0], comps[1], comps[2], 0.5f);
               }

               Common.fill(g, p, col);
               area.add(new SerializableArea(new Polygon(new int[] {(int) x1, (int) x2, (int) (x2 + axisTrans.getDepth()), (int) (x1 + axisTrans.getDepth())},
                 new int[] {(int) (y1 + 1), (int) (y2 + 1), (int) (y2 - axisTrans.getDepth()), (int) (y1 - axisTrans.getDepth())}, 4)));
               g.drawPolygon(p);
            }

            // Each segment labels its left point, and it labels its right point only when that
            // point is the last non-null value. As a result, each interior point is labelled once
            // rather than by both of the segments that touch it. The anchor is raised by the value
            // label offset.
            if(details.isShowValue()) {
               if(v1 != null) {
                  String lab = getValueLabel(v1, d, j - 1);
                  int offset = details.getValueLabelOffset();
                  labels.add(new Object[]{
                     new Point2d(x1, y1 - offset), lab});
                  labelColors.add(getValueColor(d, j - 1));
               }

               if(isLastValue(j, d) && v2 != null) {
                  String lab = getValueLabel(v2, d, j);
                  int offset = details.getValueLabelOffset();
                  labels.add(new Object[]{
                     new Point2d(x2, y2 - offset), lab});
                  labelColors.add(getValueColor(d, j));
               }
            }
         }
      }

      // draw shapes and point labels
      for(int d = didx; d < didx + count; d++) {
         boolean isSecondaryAxis = false;

         if(getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis() >= 0 &&
            d >= getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis())
         {
            isSecondaryAxis = true;
         }

         for(int j = 0; j < dsize; j++) {
            // hit area of the data point
            float x = axisTrans.translateX(new Integer(j)).floatValue();
            Number v = chart.getData(d, j);
            float y = axisTrans.translateY(v, isSecondaryAxis).floatValue();

            // A background color set for the cell is drawn as a depth line running from the point
            // toward the back of the ribbon.
            if(chart.getBackground(d, j) != null) {
               Color pco = g.getColor();
               g.setColor(chart.getBackground(d, j));
               Common.drawLine(g, x, y, x + axisTrans.getDepth(), y - axisTrans.getDepth());
               g.setColor(pco);
            }

            // The hit ellipse is centered on the point with a diameter of ps+2, so a point size of
            // 6 gives an 8x8 ellipse starting at (x-4, y-4).
            Ellipse2D.Float elp = new Ellipse2D.Float(x - (ps + 2) / 2.0f,
              y - (ps + 2) / 2.0f, (ps + 2), (ps + 2));
            getShapeContainer().addShape(d, j, elp);

            // With one visible point the first pass runs no iterations because j starts at 1, so
            // this branch supplies both the label and a point marker.
            if(dsize == 1) {
               // draw shape label
               if(details.isShowValue()) {
                  if(v != null) {
                     String lab = getValueLabel(v, d, 0);
                     int offset = details.getValueLabelOffset();
                     labels.add(new Object[]{
                        new Point2d(x, y - offset), lab});
                     labelColors.add(getValueColor(d, 0));
                  }
               }

               // use a point shape to represent the single value
               Common.drawPoint(g, (int) x, (int) y,
                  (int) details.getPointSize(), details.getPointStyle(d),
                  desc.isApplyEffect());
            }
         }
      }

      // restore the color in case it changed while drawing shapes
      g.setColor(getForeground());
      g.setFont(getFont());

      for(int k = 0; k < labels.size(); k++) {
         g.setColor(labelColors.get(k));

         Object[] obj = labels.get(k);
         Point2d pl = (Point2d) obj[0];
         String msg = (String) obj[1];
         double iAngle = ChartUtil.normalizeRotation(details.getValueRotation());
         double aAngle = -iAngle;
         int align = 32;
         // Alignment is 32 plus 1, 4 or 2 for a negative, positive or zero negated rotation; a
         // normalized rotation of 45 gives -45 and therefore 33.
         align |= aAngle < 0 ? 1 : aAngle > 0 ? 4 :
            2;
         Rectangle rect = new Rectangle((int) pl.x,
            (int) pl.y, fm.stringWidth(msg), fm.getHeight());
         // The shape container may shift the rectangle away from earlier labels, or return null,
         // in which case the label is skipped.
         rect = getShapeContainer().getValueLabelLocation(rect, msg,
            getBounds(), align);

         if(rect != null) {
            ChartUtil.drawLabel(g, msg, rect.x, rect.y, aAngle, align, false,
                                getShapeContainer());
         }
      }

      paintTrendlines(g, didx, count, -1);

      g.setColor(old);
      return didx + count;
   }

   /**
    * Check if the value at the index is the last non-null value in the
    * data series.
    */
   private boolean isLastValue(int idx, int series) {
      // The last visible index always counts as the last value, and any other index counts only
      // when every later visible entry is null. For example, with dsize 5 and data [1, 2, null,
      // null, null], index 1 returns true.
      if(idx == dsize - 1) {
         return true;
      }

      ChartLens chart = getChartLens();

      for(int i = idx + 1; i < dsize; i++) {
         if(chart.getData(series, i) != null) {
            return false;
         }
      }

      return true;
   }

   /**
    * Set the visible datapoint.
    * @param size the total datapoint shown in the chart.
    */
   public void setVisibleDatapoints(int size) {
      // This must be set before paint is called: with the default of 0, none of the loops draw
      // anything.
      this.dsize = size;
   }

   /**
    * Get legend labels.
    * @param ll vector of LegendLabel.
    * @param didx dataset index.
    * @return the next dataset index.
    */
   protected int getLegendLabels(List ll, int didx) {
      getChartLens();
      PlotDescriptor details = getChartDescriptor().getPlotDescriptor();
      int cnt = getDatasetCount(didx);

      for(int i = didx; i < didx + cnt; i++) {
         String lab = getLegendLabel(i, false);

         if(lab == null) {
            lab = "Column(" + i + ")";
         }

         // Ribbon legend entries carry only a label and a color, with no point style, and the
         // effect flag is always false.
         ll.add(new LegendLabel(lab, details.getColor(i),
                                getForeground(), getFont(), false));
      }

      return didx + cnt;
   }

   /**
    * dsize holds the count of visible data points, shared by paint and isLastValue.
    */
   private int dsize = 0;
}
