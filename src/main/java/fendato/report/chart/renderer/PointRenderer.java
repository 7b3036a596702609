package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Draws each visible datapoint of each dataset as a point marker and returns the next dataset
 * index, so following renderers continue from there.
 */
public class PointRenderer extends ChartRenderer implements ScalarCoordRenderer {
   /**
    * Render the elements of the chart.
    * @param g the graphics context.
    * @param didx dataset index.
    * @return next dataset index.
    */
   public int paint(Graphics g, int didx) {
      final ChartDescriptor desc = getChartDescriptor();
      PlotDescriptor details = getPlotDescriptor();
      ChartLens chart = getChartLens();
      Color old = g.getColor();
      final int count = getDatasetCount(didx);
      int ps = (int) details.getPointSize();

      // Per datapoint, datasets are painted in ascending value order, so the larger values end up
      // on top.
      for(int i = 0; i < getVisibleDatapoints(); i++) {
         // sort the dataset in order to draw the more significant point later
         final Integer[] didxes = new Integer[count];
         final Number[] values = new Number[count];

         for(int d = didx; d < didx + count; d++) {
            values[d - didx] = chart.getData(d, i);
            // Stores the absolute dataset index; the comparator subtracts didx to reach the
            // matching entry in values.
            didxes[d - didx] = new Integer(d);
         }

         Arrays.sort(didxes, new Comparator() {
               public int compare(Object v1, Object v2) {
                  int di1 = ((Integer) v1).intValue();
                  int di2 = ((Integer) v2).intValue();
                  return Tool.compare(values[di1 - didx], values[di2 - didx]);
               }
            });

         for(int l = 0; l < didxes.length; l++) {
            int d = didxes[l];
            int ps2 = details.getPointStyle(d);
            boolean isSecondaryAxis = false;

            // A negative first secondary index means there is no secondary axis; otherwise every
            // dataset from that index on uses it.
            if(getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis() >= 0 &&
               d >= getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis()) {
               isSecondaryAxis = true;
            }

            // With a single dataset and unique point styles, the style varies by datapoint instead
            // of by dataset.
            if(details.isUniquePointStyles() && count == 1) {
               ps2 = details.getPointStyle(i);
            }

            Number data = chart.getData(d, i);
            float x = getX(i, data, isSecondaryAxis);
            float y = getY(i, data, isSecondaryAxis);

            // Moves the point 1 pixel down for each lower-indexed dataset with an equal value
            // here, so equal points don't fully overlap. For example, three datasets all at 5 put
            // the third point 2 pixels below the first.
            for(int i2 = didx; i2 < d; i2++) {
               if(data != null && data.equals(chart.getData(i2, i))) {
                  y += 1;
               }
            }
            // 4x4 hit square centred on the point; it is registered even when the value is null.
            int[] xpoints = {(int) x - 2, (int) x + 2, (int) x + 2, (int) x - 2};
            int[] ypoints = {(int) y - 2, (int) y - 2, (int) y + 2, (int) y + 2};
            Polygon shape = new Polygon(xpoints, ypoints, 4);
            getShapeContainer().addShape(d, i, shape);

            // A fill that is not a Color falls back to black.
            g.setColor((getFillObject(d, i, false) instanceof Color) ?
                       (Color) getFillObject(d, i, false) : Color.black);

            if(data != null) {
               Common.drawPoint(g, (int) x, (int) y, ps, ps2, desc.isApplyEffect());
            }

            // Keeps the point colour so the label colour below is undone before the next point.
            Color fg = g.getColor();

            if(details.isShowValue() && data != null) {
               String lab = getValueLabel(data, d, i);
               g.setColor(getValueColor(d, i));
               g.setFont(getFont());
               FontMetrics fm = g.getFontMetrics();
               int offset = getLabelOffset();
               double iAngle = ChartUtil.normalizeRotation(details.getValueRotation());
               double aAngle = -iAngle;
               int align = getAlignment();
               // The label box starts at the point, raised by getLabelOffset(). The shape
               // container may move it, or return null to skip the label.
               Rectangle rect = new Rectangle((int) x, (int) y - offset,
                  fm.stringWidth(lab), fm.getHeight());
               rect = getShapeContainer().getValueLabelLocation(rect, lab,
                  getBounds(), align);

               if(rect != null) {
                  ChartUtil.drawLabel(g, lab, rect.x, rect.y,
                     aAngle, align, false, getShapeContainer());
               }
            }

            g.setColor(fg);
         }
      }

      // trendlines
      paintTrendlines(g, didx, count, -1);

      g.setColor(old);
      return didx + count;
   }

   /**
    * Set the visible datapoint.
    * @param size the total datapoint shown in the chart.
    */
   public void setVisibleDatapoints(int size) {
      // Bounds the datapoint loop in paint; the default 0 draws nothing.
      this.dsize = size;
   }

   /**
    * Get the number of visible data points.
    */
   public int getVisibleDatapoints() {
      return dsize;
   }

   /**
    * Get the pixel x position of a data point.
    * @param i index.
    * @param v value.
    * @param secondary whether on secondary axis.
    * @return pixel coordinate.
    */
   protected float getX(int i, Number v, boolean secondary) {
      // x depends only on the datapoint index; v and secondary are ignored here.
      return getCoordTranslator().translateX(new Integer(i)).floatValue();
   }

   /**
    * Get the pixel y position of a data point.
    * @param i index.
    * @param v value.
    * @param secondary whether on secondary axis.
    * @return pixel coordinate.
    */
   protected float getY(int i, Number v, boolean secondary) {
      return getCoordTranslator().translateY(v, secondary).floatValue();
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
      // 32 is always set. The sign of the negated, normalized rotation adds 1 when negative, 4
      // when positive and 2 when zero.
      double iAngle = ChartUtil.normalizeRotation(getPlotDescriptor().getValueRotation());
      double aAngle = -iAngle;
      int align = 32;
      align |= aAngle < 0 ? 1 : aAngle > 0 ? 4 : 2;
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

      for(int i = didx; i < didx + cnt; i++) {
         String lab = getLegendLabel(i, false);

         if(lab == null) {
            // Fallback uses the absolute dataset index, e.g. "Column(3)".
            lab = "Column(" + i + ")";
         }

         Object color = details.getColor(i);

         ll.add(new LegendLabel(details.getPointStyle(i), lab, color,
                                getForeground(), getFont(), desc.isApplyEffect()));
      }

      return didx + cnt;
   }

   private int dsize = 0;
}
