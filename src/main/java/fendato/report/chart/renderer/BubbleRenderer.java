/*
 * Draws a bubble plot from dataset pairs, where the first dataset of each pair places a bubble
 * vertically and the second sets its diameter relative to the largest size value on the same axis.
 * paint validates the pairing and scans the size values for a maximum per axis. For each data
 * point it then builds a centered ellipse, registers it with the shape container and fills it,
 * through paintBubble for plain colors or Common.fill for other paint objects. getUnitBubbleWidth
 * supplies the diameter of the largest value, and getLegendLabels emits one entry per pair, or one
 * per data point for flat charts.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;
import fendato.util.FEllipse2D;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.util.List;

/**
 * Class BubbleRenderer renders a bubble plot. A Bubble Chart requires the
 * number of datasets to be evenly divisible by two (which denotes a set of
 * grouped datasets of size two for each chart entry). The first value in
 * each group gives the vertical position of the bubble and the second value
 * gives the size of the bubble in proportion to the other bubbles.
 * <p>
 * Optionally, the colors used for the bubbles can be supplied via the
 * dataset value's background attribute.
 */
public class BubbleRenderer extends ChartRenderer implements BubbleCoordRenderer {
   /**
    * Paints the bubbles defined in the chart model.
    */
   @Override
   public int paint(Graphics g, int datasetIdx) {
      // Setup.
      PlotDescriptor plotDescriptor = getPlotDescriptor();
      CoordDescriptor coordDescriptor = getChartDescriptor().getCoordDescriptor();
      CoordTranslator translator = getCoordTranslator();
      ChartLens model = getChartLens();
      Rectangle bounds = getBounds();
      // Clipping to the renderer's bounds keeps bubbles near the edges from painting outside the
      // plot area.
      g.clipRect(0, 0, bounds.width, bounds.height);
      boolean flatchart = Common.isFlatDatasetChart(model, getChartDescriptor());
      boolean barBorder = plotDescriptor.isBarBorder();
      // Saved so the caller's color can be put back at the end, since the border drawing below
      // changes it.
      Color old = g.getColor();
      int dataSetCount = getDatasetCount(datasetIdx);

      // An odd count such as 3, or a single dataset, is rejected; the returned index skips the
      // whole range, so none of it is drawn.
      if(dataSetCount < 2 || dataSetCount % 2 != 0) {
         ReportLog.print("Bubble charts must have datasets in groups of 2.", ReportLog.ERROR);
         return datasetIdx + dataSetCount;
      }

      // Rejects a range where the first secondary-axis dataset falls strictly inside it at an odd
      // offset from datasetIdx. Such a range would split a position dataset and its size dataset
      // across axes. The sum and difference of the two indexes share parity, so with datasetIdx 0
      // a secondary start of 3 fails, while 2 passes.
      if(coordDescriptor.getFirstDatasetOfSecondaryAxis() >= 0 &&
         datasetIdx < coordDescriptor.getFirstDatasetOfSecondaryAxis() &&
         coordDescriptor.getFirstDatasetOfSecondaryAxis() < datasetIdx + dataSetCount &&
         (coordDescriptor.getFirstDatasetOfSecondaryAxis() + datasetIdx) % 2 != 0)
      {
         ReportLog.print("Bubble chart dataset group may not be split between primary"
                         + " and secondary axes.", ReportLog.ERROR);
         return datasetIdx + dataSetCount;
      }

      float[] info =
         ChartUtil.calculateBarDimensions(dataSetCount, model.getDatasetSize(),
                                          getChartDescriptor(), bounds, false);
      int initial = (int) info[0];
      int betsx = (int) info[1];
      float baressx = info[2];
      float inb = info[3];
      float sx = info[4] / 2.0f;

      // largest size value on the primary (mb) and secondary (min) axis
      float mb = 0F;
      // Diameter in pixels given to a bubble whose size equals its axis maximum.
      int unitWidth = getUnitBubbleWidth();
      float min = 0F;

      // Size values sit at i + 1, and a pair counts as secondary once its position index reaches
      // the first secondary dataset; both maxima start at 0 and only grow.
      for(int i = datasetIdx; i < datasetIdx + dataSetCount; i += 2) {
         boolean useSec = coordDescriptor.getFirstDatasetOfSecondaryAxis() >= 0 &&
            i >= coordDescriptor.getFirstDatasetOfSecondaryAxis();

         for(int j = 0; j < model.getDatasetSize(); j++) {
            try {
               if(useSec) {
                  min = Math.max(min, model.getData(i + 1, j).floatValue());
               }
               else {
                  mb = Math.max(mb, model.getData(i + 1, j).floatValue());
               }
            }
            catch(Exception e) {
               // A null size value makes floatValue throw, so that point is left out of the
               // maximum.
               continue;
            }
         }
      }

      // Render the bubbles.
      for(int i = datasetIdx; i < datasetIdx + dataSetCount; i += 2) {
         boolean sec = coordDescriptor.getFirstDatasetOfSecondaryAxis() >= 0 &&
            i >= coordDescriptor.getFirstDatasetOfSecondaryAxis();

         for(int j = 0; j < model.getDatasetSize(); j++) {
            // A point missing either value is skipped, with one log message per such point.
            if(model.getData(i + 1, j) == null || model.getData(i, j) == null) {
               ReportLog.print("Bubble chart contains a \"null\" value.");
               continue;
            }

            float bubbleSize;

            if(sec) {
               // Scales linearly: with unitWidth 40 and an axis maximum of 10, a size value of 5
               // gives a 20-pixel diameter.
               bubbleSize = unitWidth * model.getData(i + 1, j).floatValue() / min;
            }
            else {
               bubbleSize = unitWidth * model.getData(i + 1, j).floatValue() / mb;
            }

            // A size of 0 on an axis whose maximum is also 0 gives 0/0, which is NaN, so that
            // point is skipped.
            if(Double.isNaN(bubbleSize)) {
               continue;
            }

            // Subtracting half the diameter turns the translated coordinates into the ellipse's
            // top-left corner, so the bubble is centered on the data point.
            float x = translator.translateX(new Integer(j)).floatValue() -
               bubbleSize / 2;
            float y = translator.translateY(model.getData(i, j), sec).floatValue() -
               bubbleSize / 2;
            FEllipse2D fe = new FEllipse2D(x, y, bubbleSize, bubbleSize);
            // The shape is stored under the position dataset index i, not under the size dataset.
            getShapeContainer().addShape(i, j, fe);

            // Flat charts color each data point by its column j. Otherwise a pair shares the color
            // i / 2, so datasets 4 and 5 use color 2.
            Object c = plotDescriptor.getColor(flatchart ? j : i / 2);

            // Only a plain Color can be overridden by per-value backgrounds and shaded by
            // paintBubble; other paint objects fill the ellipse directly.
            if(c instanceof Color) {
               Color bg = model.getBackground(i + 1, j);
               Color bg1 = model.getBackground(i, j);

               // the position value's color takes precedence over the size value's
               if(bg1 != null) {
                  c = bg1;
               }
               else if(bg != null) {
                  c = bg;
               }

               paintBubble(g, (Color) c, bubbleSize / 2, barBorder,
                           new Point2D.Float(x + bubbleSize / 2,
                                             y + bubbleSize / 2));
            }
            else {
               Common.fill(g, fe, c);

               if(plotDescriptor.isBarBorder()) {
                  g.setColor(getForeground());
                  Common.getGraphics2D(g).draw(fe);
               }
            }
         }
      }

      g.setColor(old);
      return datasetIdx + dataSetCount;
   }

   /**
    * Paints the bubble.
    */
   protected void paintBubble(Graphics g, Color c, float radius, boolean bs,
                              Point2D.Float center)
   {
      Graphics2D g2 = ChartUtil.createGraphics2D(g);
      Point2D.Float cen = new Point2D.Float(center.x - radius, center.y - radius);
      // Translating to the bounding-box corner lets everything below draw in coordinates from 0 to
      // the diameter; the int casts drop fractional positions.
      g2.translate((int) cen.x, (int) cen.y);
      Color mcolor = new Color(255, 255, 255, 200);
      Color ecolor = new Color(255, 255, 255, 0);
      boolean bg = getChartDescriptor().isApplyEffect();

      float[] values = c.getColorComponents(null);
      // getColorComponents drops any alpha in the given color; with effects on, the fill is
      // redrawn at 0.8 alpha so the shading shows through.
      c = new Color(values[0], values[1], values[2], bg ? 0.8f : 1.0f);

      // draw an outline around the bubble when borders are enabled
      if(bs) {
         // The clip is slightly larger than the diameter so the ring, drawn one pixel outside the
         // fill, is not cut off.
         g2.clipRect(-2, -2, (int) radius * 2 + 3, (int) radius * 2 + 3);
         g2.setColor(getForeground());
         g2.drawArc(-1, -1, (int) radius * 2 + 1, (int) radius * 2 + 1, 0, 360);
      }
      else {
         g2.clipRect(0, 0, (int) radius * 2, (int) radius * 2);
      }

      g2.setColor(c);
      // (int) radius * 2 truncates the radius before doubling, so a radius of 7.6 gives a 14-pixel
      // circle.
      g2.fillArc(0, 0, (int) radius * 2, (int) radius * 2, 0, 360);

      if(bg) {
         // With radius 15, the diameter is 30 and v1 is 10. The first gradient fades from
         // semi-white at the top-left corner to transparent at (10, 10), and the second from
         // semi-white at (30, 30) to transparent at (20, 20). The middle stays unshaded.
         int v1 = (int) (radius * 2 / 3);
         int startPX = v1;
         int startPY = v1;
         g2.setPaint(new GradientPaint(startPX, startPY, ecolor, 0, 0, mcolor));
         g2.fillArc(0, 0, (int) radius * 2, (int) radius * 2, 0, 360);

         int ex = (int) (radius * 2);
         int endPX = ex - v1;
         int endPY = endPX;
         g2.setPaint(new GradientPaint(ex, ex, mcolor, endPX, endPY, ecolor));
         g2.fillArc(0, 0, (int) radius * 2, (int) radius * 2, 0, 360);
      }

      g2.dispose();
   }

   /**
    * Gets the legend labels and colors for the current chart rendered.
    * @param labels list to which labels should be added
    * @param i initial dataset index
    * @return the dataset index following the rendered datasets
    */
   @Override
   protected int getLegendLabels(List labels, int i) {
      ChartLens model = getChartLens();
      ChartDescriptor cd = getChartDescriptor();
      PlotDescriptor plotDescriptor = cd.getPlotDescriptor();
      boolean flat = Common.isFlatDatasetChart(model, cd);

      // flat dataset
      if(flat) {
         int len = model.getDatasetSize();

         // Because of i == 0, only the first call adds entries: one per data point, named by
         // getLegendLabel or "Column(j)" and colored by j, while i + 1 is returned either way.
         for(int j = 0; j < len && i == 0; j++) {
            String l = getLegendLabel(j, flat);
            l = (l == null) ? ("Column(" + j + ")") : l;
            Object c = plotDescriptor.getColor(j);
            labels.add(new LegendLabel(907, l, c,
                                       getForeground(), getFont(), cd.isApplyEffect()));
         }

         return i + 1;
      }

      int k = i;
      int initial = i;

      // counter advances once per pair, giving the legend colors initial, initial + 1 and so on.
      for(int counter = initial; i < k + getDatasetCount(initial); i += 2) {
         String label = getLegendLabel(i, flat);

         // Handles an odd final count, where the last position dataset has no size partner.
         String label1 = (i + 1 < k + getDatasetCount(initial)) ?
            getLegendLabel(i + 1, flat) : null;

         // Merges the pair's labels: both null gives "Column(2, 3)" for i of 2, and one null uses
         // the other. Equal labels appear once, and "Price" with "Volume" becomes "Price, Volume".
         if(label == null && label1 == null) {
            label = "Column(" + i + ", " + (i + 1) + ")";
         }
         else if(label != null && label1 == null) {
            // only the first label is set, use it as is
         }
         else if(label1 != null && label == null) {
            label = label1;
         }
         else {
            if(label.equals(label1)) {
               // both labels are the same, show it once
            }
            else {
               label = label + ", " + label1;
            }
         }

         Object color = plotDescriptor.getColor(counter++);
         labels.add(new LegendLabel(907, label, color,
                                    getForeground(), getFont(), cd.isApplyEffect()));
      }

      return k + getDatasetCount(initial);
   }

   /**
    * Get the bubble width.
    */
   private int getUnitBubbleWidth() {
      Rectangle bounds = getBounds();
      ChartLens model = getChartLens();
      int myUnitBubbleWidth = 0;

      // With no model or no data points, 1 is returned rather than dividing by a zero point count.
      if(model == null || model.getDatasetSize() == 0) {
         return 1;
      }

      // Each point's horizontal slot is scaled by UNITRATE and capped at half the height: width
      // 500 with 5 points gives 80, which a height of 120 caps at 60.
      myUnitBubbleWidth = (int) (bounds.width * UNITRATE / model.getDatasetSize());

      return Math.min(bounds.height / 2, myUnitBubbleWidth);
   }

   /**
    * Public and mutable, so a change alters the unit width of every BubbleRenderer painted
    * afterwards.
    */
   public static double UNITRATE = 0.8;
}
