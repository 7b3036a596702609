package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.ShapeContainer;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.util.List;

/**
 * Base of the pie renderers. A pie shows one dataset: each data point is a
 * slice, sized by its share of the dataset total and colored by its index.
 * Slices start at the top and go clockwise, moved out from the center by the
 * exploded percentage of a tenth of the radius. The 3D pie is tilted by the
 * pie angle and stands on a side wall.
 */
public abstract class AbstractPieRenderer extends ChartRenderer
   implements PieCoordRenderer
{
   /**
    * Get the tilt of the pie in degrees, 0 for a flat pie.
    */
   protected abstract double getPieAngle();

   /**
    * Check if the pie is drawn in 3D.
    */
   protected abstract boolean isEffect3D();

   /**
    * Paint the pie of a dataset in the bounds of the renderer.
    * @param g the graphics.
    * @param idx the dataset index.
    * @return the index of the next dataset.
    */
   @Override
   public int paint(Graphics g, int idx) {
      ChartLens lens = getChartLens();
      PlotDescriptor pd = getPlotDescriptor();
      Rectangle bounds = getBounds();
      int n = lens.getDatasetSize();
      double total = 0;

      for(int j = 0; j < n; j++) {
         total += getValue(lens, idx, j);
      }

      if(total <= 0 || bounds == null) {
         return idx + 1;
      }

      g.setFont(getFont());
      FontMetrics fm = g.getFontMetrics();
      String[] labels = new String[n];
      int labelw = 0;

      for(int j = 0; j < n; j++) {
         labels[j] = getSliceLabel(lens, idx, j, total);

         if(labels[j] != null) {
            labelw = Math.max(labelw, fm.stringWidth(labels[j]));
         }
      }

      // room for the labels around the pie, and for the exploded slices
      int gapw = labelw > 0 ? labelw + LABEL_GAP * 2 : 0;
      int gaph = labelw > 0 ? fm.getHeight() + LABEL_GAP * 2 : 0;
      // the slices move out by the exploded percentage of a tenth of the radius
      double explode = Math.max(0, pd.getPieExploded()) / 1000.0;
      double diameter = Math.min(bounds.width - gapw * 2, bounds.height - gaph * 2);
      double tilt = Math.cos(Math.toRadians(getPieAngle()));
      double depth = isEffect3D() ? Math.max(3, diameter * 0.1) : 0;

      diameter = diameter / (1 + explode);

      if(diameter * tilt + depth > bounds.height - gaph * 2) {
         diameter = (bounds.height - gaph * 2 - depth) / tilt / (1 + explode);
      }

      if(diameter <= 0) {
         return idx + 1;
      }

      double w = diameter;
      double h = diameter * tilt;
      double cx = bounds.x + bounds.width / 2.0;
      double cy = bounds.y + (bounds.height - depth) / 2.0;
      double[] starts = new double[n];
      double[] extents = new double[n];
      double start = 90;

      for(int j = 0; j < n; j++) {
         extents[j] = getValue(lens, idx, j) * 360 / total;
         starts[j] = start - extents[j];
         start = starts[j];
      }

      Color ocolor = g.getColor();

      // the side wall, drawn from the bottom up in the darkened colors
      for(int d = (int) depth; d > 0; d--) {
         for(int j = 0; j < n; j++) {
            if(extents[j] > 0) {
               Arc2D arc = createArc(cx, cy + d, w, h, starts[j], extents[j], explode, tilt);
               Common.fill(g, arc, ChartUtil.darken(getFillObject(idx, j, true)));
            }
         }
      }

      ShapeContainer shapes = getShapeContainer();
      int bstyle = pd.getPieBorderLineStyle();
      Color bcolor = pd.getPieBorderColor() == null ? getForeground() :
         pd.getPieBorderColor();

      for(int j = 0; j < n; j++) {
         if(extents[j] <= 0) {
            continue;
         }

         Arc2D arc = createArc(cx, cy, w, h, starts[j], extents[j], explode, tilt);
         Object fill = getFillObject(idx, j, true);

         Common.fill(g, arc, fill);

         if(getChartDescriptor().isApplyEffect() && fill instanceof Color) {
            Rectangle rect = arc.getFrame().getBounds();
            ChartUtil.applyPieSliceShine(
               g, new Ellipse2D.Double(rect.x, rect.y, rect.width, rect.height), arc,
               (Color) fill);
         }

         if(bstyle != 0) {
            g.setColor(bcolor);
            drawSliceBorder(g, arc, bstyle);
         }

         if(shapes != null) {
            shapes.addShape(idx, j, arc);
         }
      }

      // labels outside the pie, at the middle of each slice
      double rx = w * (1 + explode) / 2;
      double ry = h * (1 + explode) / 2;

      for(int j = 0; j < n; j++) {
         if(labels[j] == null || extents[j] <= 0) {
            continue;
         }

         double mid = Math.toRadians(starts[j] + extents[j] / 2);
         double ex = cx + Math.cos(mid) * rx;
         double ey = cy - Math.sin(mid) * ry;
         double lx = cx + Math.cos(mid) * (rx + LABEL_GAP);
         double ly = cy - Math.sin(mid) * (ry + LABEL_GAP) +
            (Math.sin(mid) < 0 ? depth : 0);
         boolean right = Math.cos(mid) >= 0;

         if(pd.isLeaderLine()) {
            g.setColor(getForeground());
            Common.drawLine(g, (float) ex, (float) ey, (float) lx, (float) ly);
         }

         float tx = (float) (right ? lx + 2 : lx - 2 - fm.stringWidth(labels[j]));
         float ty = (float) (ly + fm.getAscent() / 2.0);

         g.setColor(getValueColor(idx, j));
         Common.drawString(g, labels[j], tx, ty);
      }

      g.setColor(ocolor);
      return idx + 1;
   }

   /**
    * Get the legend labels, one for each slice (data point). The pies of all
    * datasets share them, so only the first dataset adds them.
    */
   @Override
   protected int getLegendLabels(List labels, int idx) {
      if(idx > 0) {
         return idx + 1;
      }

      ChartLens lens = getChartLens();
      PlotDescriptor pd = getPlotDescriptor();

      for(int j = 0; j < lens.getDatasetSize(); j++) {
         String str = getLegendLabel(j, true);

         if(str == null) {
            str = "Column(" + j + ")";
         }

         labels.add(new LegendLabel(str, pd.getColor(j), getForeground(), getFont(),
                                    false));
      }

      return idx + 1;
   }

   /**
    * Get the label of a slice: the category label if pie labels are shown,
    * followed by the value or the percentage if they are shown.
    */
   private String getSliceLabel(ChartLens lens, int idx, int j, double total) {
      PlotDescriptor pd = getPlotDescriptor();
      String label = null;

      if(pd.isShowPieLabels()) {
         label = lens.getLabel(j);
      }

      String value = null;

      if(pd.isShowPercentage()) {
         value = getValuePercentage(getValue(lens, idx, j) / total);
      }
      else if(pd.isShowValue()) {
         value = getValueLabel(lens.getData(idx, j), idx, j);
      }

      if(value != null && value.length() > 0) {
         label = label == null || label.length() == 0 ? value : label + " " + value;
      }

      return label == null || label.length() == 0 ? null : label;
   }

   /**
    * Get the value of a data point as a slice size; missing and negative
    * values give no slice.
    */
   private static double getValue(ChartLens lens, int idx, int j) {
      Number val = lens.getData(idx, j);
      double v = val == null ? 0 : val.doubleValue();
      return v > 0 && !Double.isInfinite(v) ? v : 0;
   }

   /**
    * Create the arc of a slice, moved out from the center by the explode
    * ratio of the radius.
    */
   private static Arc2D createArc(double cx, double cy, double w, double h, double start,
                                  double extent, double explode, double tilt)
   {
      double mid = Math.toRadians(start + extent / 2);
      double dx = Math.cos(mid) * w / 2 * explode;
      double dy = -Math.sin(mid) * w / 2 * explode * tilt;

      return new Arc2D.Double(cx - w / 2 + dx, cy - h / 2 + dy, w, h, start, extent,
                              Arc2D.PIE);
   }

   /**
    * Draw the outline of a slice: its two radii and its arc.
    */
   private static void drawSliceBorder(Graphics g, Arc2D arc, int style) {
      double cx = arc.getCenterX();
      double cy = arc.getCenterY();
      java.awt.geom.Point2D p1 = arc.getStartPoint();
      java.awt.geom.Point2D p2 = arc.getEndPoint();

      Common.drawLine(g, (float) cx, (float) cy, (float) p1.getX(), (float) p1.getY(),
                      style);
      Common.drawLine(g, (float) cx, (float) cy, (float) p2.getX(), (float) p2.getY(),
                      style);

      Arc2D open = new Arc2D.Double(arc.getFrame(), arc.getAngleStart(),
                                    arc.getAngleExtent(), Arc2D.OPEN);
      java.awt.geom.PathIterator iter = open.getPathIterator(null, 1);
      float[] pt = new float[6];
      float lx = 0, ly = 0;

      for(; !iter.isDone(); iter.next()) {
         int type = iter.currentSegment(pt);

         if(type == java.awt.geom.PathIterator.SEG_LINETO) {
            Common.drawLine(g, lx, ly, pt[0], pt[1], style);
         }

         lx = pt[0];
         ly = pt[1];
      }
   }

   private static final int LABEL_GAP = 6;
}
