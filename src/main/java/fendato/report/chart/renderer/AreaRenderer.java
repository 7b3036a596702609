/*
 * Paints a range of datasets as filled area polygons and supplies one legend entry per dataset.
 * For each dataset, paint builds a polygon that starts on the baseline under the first visible
 * point, follows every point, and drops back to the baseline under the last one. It then fills the
 * polygon and outlines it. While walking the points, paint registers hit circles and highlight
 * markers with the shape container and queues value labels. The labels are drawn only after every
 * area has been filled. setVisibleDatapoints must be called first, because the point loop is
 * bounded by that field.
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
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point2d;

/**
 * Area renderer renders an area chart.
 *
 */
public class AreaRenderer extends ChartRenderer implements ScalarCoordRenderer {
   /**
    * Paint an area.
    */
   @Override
   @SuppressWarnings("unchecked")
   public int paint(Graphics g, int cidx) {
      PlotDescriptor pd = getPlotDescriptor();
      ChartDescriptor cd = getChartDescriptor();
      ChartLens data = getChartLens();
      CoordTranslator ctr = getCoordTranslator();
      FontMetrics fm = Common.getFontMetrics(getFont());
      int pointSize = (int) pd.getPointSize();
      int ndataset = getDatasetCount(cidx);
      int yOrigin = getYOrigin();
      Color oCol = g.getColor();
      // Labels from all datasets are queued here, with their colors at matching indexes. They are
      // drawn after every area is filled, so a later translucent fill cannot paint over them.
      List<Object[]> valueLabels = new ArrayList<>();
      List<Color> valueColors = new ArrayList<>();

      for(int i = cidx; i < cidx + ndataset; i++) {
         int pointStyle = pd.getPointStyle(i);
         // A dataset is on the secondary axis only when a first secondary index exists (not
         // negative) and i is at or past it. For example, with the first secondary index at 2,
         // datasets 0 and 1 use the primary axis.
         boolean secondary = getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis() >= 0 && i >=
            getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis();

         Polygon area = new Polygon();

         // Each step handles the segment from point j-1 to point j, so the loop starts at 1. With
         // exactly one visible point it starts at 0 so that point is still drawn. With 0 visible
         // points no step runs and the area stays empty.
         for(int j = (visibleDatapoints == 1) ? 0 : 1; j < visibleDatapoints;
             j++)
         {
            Object fill = g.getColor();
            Number pval = (j == 0) ? null : data.getData(i, j - 1);
            Number val = data.getData(i, j);

            float px = ctr.translateX(new Integer(j - 1)).floatValue();
            float py = ctr.translateY(pval, secondary).floatValue();
            float x = ctr.translateX(new Integer(j)).floatValue();
            float y = ctr.translateY(val, secondary).floatValue();

            // The first segment also opens the polygon with a baseline corner under point 0 and
            // then point 0 itself. Later steps never add these again.
            if(j == 1) {
               area.addPoint((int) px, yOrigin - (pd.isBarBorder() ? 0 : 1));
               area.addPoint((int) px, (int) py);

               // for highlight

               if(isHighlight(i, j - 1)) {
                  Color oColor = g.getColor();
                  g.setColor(
                     getFillObject(i, j - 1, false) instanceof Color ?
                     (Color) getFillObject(i, j - 1, false) : Color.black);

                  Polygon shape = Common.drawPoint(g, (int) px, (int) py,
                                                   pointSize, pointStyle, cd.isApplyEffect());

                  getShapeContainer().addShape(i, j - 1, shape);
                  g.setColor(oColor);
               }

               // Every point gets a circle two pixels wider than the point size, centred on it and
               // registered under its dataset and index, whether or not it is highlighted.
               Ellipse2D.Float shape = new Ellipse2D.Float(px -
                  (pointSize + 2) / 2f, py - (pointSize + 2) / 2f,
                  pointSize + 2, pointSize + 2);
               getShapeContainer().addShape(i, j - 1, shape);
            }

            area.addPoint((int) x, (int) y);

            // for highlight

            if(isHighlight(i, j)) {
               Color oColor = g.getColor();
               g.setColor(getFillObject(i, j, false) instanceof Color ?
                          (Color) getFillObject(i, j, false) : Color.black);

               Polygon shape = Common.drawPoint(g, (int) x, (int) y, pointSize,
                                                pointStyle,
                                                cd.isApplyEffect());

               getShapeContainer().addShape(i, j, shape);
               g.setColor(oColor);
            }

            Ellipse2D.Float shape = new Ellipse2D.Float(x - (pointSize + 2) / 2f,
               y - (pointSize + 2) / 2f, pointSize + 2, pointSize + 2);
            getShapeContainer().addShape(i, j, shape);

            // This closing corner under the last point brings the polygon back down to the
            // baseline, so the fill spans from the baseline to the data line.
            if(j == visibleDatapoints - 1) {
               area.addPoint((int) x, yOrigin - (pd.isBarBorder() ? 0 : 1));
            }

            Color oColor = g.getColor();

            if(pd.isShowValue()) {
               // Each point is labelled once: every step labels point j-1, and the last step also
               // labels point j. With 3 visible points, j=1 labels point 0 and j=2 labels points 1
               // and 2.
               if(pval != null) {
                  String pv = getValueLabel(pval, i, j - 1);
                  int voffset = pd.getValueLabelOffset();
                  valueLabels.add(new Object[] {
                          new Point2d(px, py - voffset), pv});
                  valueColors.add(getValueColor(i, j - 1));
               }

               if(j == visibleDatapoints - 1 && val != null) {
                  String v = getValueLabel(val, i, j);
                  int voffset = pd.getValueLabelOffset();
                  valueLabels.add(
                     new Object[]{new Point2d(x, y - voffset), v});
                  valueColors.add(getValueColor(i, j));
               }
            }

            g.setColor(oColor);
         }

         if(area.npoints > 0) {
            Object fillc = pd.getColor(i);

            // A Color fill is redrawn at half opacity so overlapping areas stay visible. Other
            // fill objects are passed to Common.fill unchanged.
            if(fillc instanceof Color) {
               float[] cc = ((Color) fillc).getColorComponents(null);

               fillc = new Color(cc[0], cc[1], cc[2], 0.5f);
            }

            Common.fill(g, area, fillc);

            if(!pd.isBarBorder()) {
               Color ooCol = g.getColor();
               g.setColor(pd.getColor(i) instanceof Color ?
                  (Color) pd.getColor(i) : Color.black);
               g.drawPolygon(area);
               g.setColor(ooCol);
            }

            // draw a border on top for clarity
            if(pd.isBarBorder()) {
               Color ooCol = g.getColor();
               g.setColor(getForeground());

               // Edges are drawn only between consecutive polygon points, so the closing edge from
               // the last baseline corner back to the first is left undrawn.
               for(int j = 1; j < area.npoints; j++) {
                  g.drawLine(area.xpoints[j - 1], area.ypoints[j - 1],
                     area.xpoints[j], area.ypoints[j]);
               }

               g.setColor(ooCol);
            }
         }
      }

      g.setFont(getFont());

      for(int j = 0; j < valueLabels.size(); j++) {
         g.setColor(valueColors.get(j));
         Object[] eachValueLabel = valueLabels.get(j);
         Point2d p2d = (Point2d) eachValueLabel[0];
         String pv = (String) eachValueLabel[1];
         // The alignment always includes 32, plus 1, 4 or 2 for a negative, positive or zero
         // rotation, where rotation is the negated normalized value rotation.
         double rotation = -ChartUtil.normalizeRotation(pd.getValueRotation());
         // alignment depends on the direction of the label rotation
         int alignment = 32;

         if(rotation < 0) {
            alignment |= 1;
         }
         else if(rotation > 0) {
            alignment |= 4;
         }
         else {
            alignment |= 2;
         }

         Rectangle labelbounds = new Rectangle((int) p2d.x, (int) p2d.y, fm.stringWidth(pv),
                                               fm.getHeight());

         // check for space for label
         labelbounds = getShapeContainer().getValueLabelLocation(
            labelbounds, pv, getBounds(), alignment);

         // A null location means the shape container found no room for the label, and the label is
         // skipped.
         if(labelbounds != null) {
            ChartUtil.drawLabel(g, pv, labelbounds.x, labelbounds.y, rotation,
                                alignment, false, getShapeContainer());
         }
      }

      paintTrendlines(g, cidx, ndataset, -1);

      // restore color
      g.setColor(oCol);

      return cidx + ndataset;
   }

   /**
    * The field starts at 0, so paint draws no areas until this is set to a positive count.
    */
   public void setVisibleDatapoints(int visibleDatapoints) {
      this.visibleDatapoints = visibleDatapoints;
   }

   /**
    * Get the labels for a dataset.
    */
   @Override
   @SuppressWarnings("unchecked")
   protected int getLegendLabels(List labels, int cidx) {
      ChartLens data = getChartLens();
      PlotDescriptor pd = getChartDescriptor().getPlotDescriptor();
      int ndataset = getDatasetCount(cidx);

      for(int i = cidx; i < cidx + ndataset; i++) {
         // Each dataset in the range appends one entry to the caller's list, using its plot color
         // and falling back to Column(i) when it has no label.
         String lbl = getLegendLabel(i, false);

         if(lbl == null) {
            lbl = "Column(" + i + ")";
         }

         labels.add(new LegendLabel(lbl, pd.getColor(i), getForeground(),
                                    getFont(), false));
      }

      return cidx + ndataset;
   }

   private int visibleDatapoints = 0;
}
