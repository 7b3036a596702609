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
import fendato.report.internal.Util;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.util.List;

public class WaterfallRenderer extends ChartRenderer
   implements ScalarCoordRenderer {
   public WaterfallRenderer() {
   }

   /**
    * Paint the renderer on a graphics context.
    * @param g the graphics context on which to paint
    * @param start dataset index (or number, 1-based), always 0
    */
   public int paint(Graphics g, int start) {
      // The whole chart is drawn from dataset 0 only; any later start just advances by one.
      if(start > 0) {
         return start + 1;
      }

      PlotDescriptor pdesc = getPlotDescriptor();
      CoordDescriptor coord = getChartDescriptor().getCoordDescriptor();
      CoordTranslator trans = getCoordTranslator();
      ChartLens data = getChartLens();
      boolean flat = Util.isFlatDatasetChart(data, getChartDescriptor());
      Rectangle bounds = getBounds();
      Color orig = g.getColor();
      // Space is laid out for dsize + 1 bars: one per visible point plus the trailing total bar.
      float[] dm = ChartUtil.calculateBarDimensions(
         1, dsize + 1, getChartDescriptor(), bounds, true);
      float olb = dm[0], oub = dm[1];
      int w = (int) dm[2]; // round up width
      float bwidth = dm[3];
      float notch = dm[4];
      // Each bar's left edge is the x position minus half the notch.
      float hw = notch / 2;
      boolean bb = pdesc.isBarBorder();
      int y0 = getYOrigin();
      boolean applyEffect = getChartDescriptor().isApplyEffect();
      // total is the running sum; ocury is the top of the current bar and oprey the top of the
      // previous one, and both start at the y origin.
      float total = 0;
      float ocury = y0;
      float oprey = y0;
      boolean useSecondY = coord.getFirstDatasetOfSecondaryAxis() >= 0 &&
         start >= coord.getFirstDatasetOfSecondaryAxis();

      // The extra pass with i == dsize draws the total bar from the origin up to the final running
      // sum. For values 5, -2, 4 the bars span 0..5, 5..3, 3..7 and the total bar spans 0..7.
      for(int i = 0; i <= dsize; i++) {
         Number val = new Float(total);

         if(i == dsize) {
            ocury = trans.translateY(val, useSecondY).floatValue();
            oprey = y0;
         }
         else {
            val = data.getData(start, i);

            if(val == null) {
               ReportLog.print(
                  "Null value found in dataset of waterfall chart", ReportLog.ERROR);
               // A null value draws no bar and leaves total, ocury and oprey unchanged, so the
               // next bar starts where the last non-null one ended.
               continue;
            }

            total += val.floatValue();
            oprey = ocury;
            ocury = trans.translateY(new Double(total), useSecondY).floatValue();
         }

         float ox = trans.translateX(new Integer(i)).floatValue() - hw;
         // use rectangle (fillRect()) instead of drawing polygon and
         // filling with color, so highlight mask (XORed value) can easily
         // be drawn
         Rectangle rect = new Rectangle();
         rect.x = (int) ox;
         rect.width = w;

         // shift the baseline down by 1 px
         if(ocury > oprey) {
            // The rectangle always starts at the smaller pixel y, so rising and falling steps both
            // get a positive height.
            rect.y = (int) (oprey + 1.0F);
            rect.height = (int) (ocury - oprey);
         }
         else {
            rect.y = (int) ocury + 1;
            rect.height = (int) (oprey - ocury);
         }

         // The shape is registered even when its height is zero.
         getShapeContainer().addShape(start, i, rect);

         if(rect.height > 0) {
            Object co = getFillObject(start, i, flat);

            if(i == dsize) {
               // In a flat chart the total bar takes the legend's Total image or color slot
               // (datasetSize); otherwise it takes color slot dsize + 2, overriding any fill image.
               if(flat) {
                  Image timg = pdesc.getBarImage(data.getDatasetSize());
                  co = timg != null ? timg : pdesc.getColor(data.getDatasetSize());
               }
               else {
                  co = pdesc.getColor(i + 2);
               }
            }

            ChartUtil.fillRect(g, rect, co, true);

            if(applyEffect && co instanceof Color) {
               ChartUtil.applyRectShine(g, rect, true, (Color) co);
            }

            if(bb) {
               g.setColor(getForeground());
               g.drawRect(rect.x, rect.y, rect.width, rect.height);
            }
         }

         if(pdesc.isShowValue()) {
            if(i != dsize) {
               g.setColor(getValueColor(start, i));
            }
            else {
               g.setColor(orig);
            }

            g.setFont(getFont());
            FontMetrics fm = Common.getFontMetrics(g.getFont());
            // The total bar's label is formatted with the last data point's index, since dsize has
            // no data cell of its own.
            String str = getValueLabel(val, start, i == dsize ? dsize - 1 : i);
            int rotation = pdesc.getValueLabelOffset();
            double rot = -ChartUtil.normalizeRotation(
               pdesc.getValueRotation());
            int flags = 32;

            // The sign of the negated rotation adds exactly one extra bit to flags.
            if(rot < 0) {
               flags |= 1;
            }
            else if(rot > 0) {
               flags |= 4;
            }
            else {
               flags |= 2;
            }

            int sx = (int) (rect.x + rect.width / 2.0);
            // The label is placed at the top edge of the bar, moved by the value label offset.
            int sy = (int) (ocury - rotation);
            int sh = fm.getHeight();
            int sw = fm.stringWidth(str);
            Rectangle vbounds = getShapeContainer().getValueLabelLocation(
               new Rectangle(sx, sy, sw, sh), str, getBounds(), flags);

            if(vbounds != null) {
               ChartUtil.drawLabel(g, str, vbounds.x,
                                   vbounds.y, rot, flags, false,
                                   getShapeContainer());
            }
         }
      }

      g.setColor(orig);

      return start + 1;
   }

   /**
    * Set the number of visible datapoints in the chart.
    */
   public void setVisibleDatapoints(int dsize) {
      // Sets how many bars are drawn; with the default 0 only the total bar appears.
      this.dsize = dsize;
   }

   /**
    * Get the legend labels used by this renderer in the chart.
    * @param labels a list which this method will add a list of labels used
    * to mark each data set in the chart
    * @param start dataset (series) number, PositionRenderer/etc will render on all
    * datasets
    */
   protected int getLegendLabels(List labels, int start) {
      ChartLens data = getChartLens();
      ChartDescriptor desc = getChartDescriptor();
      PlotDescriptor pdesc = desc.getPlotDescriptor();

      // Labels are produced once, for start 0, matching paint, which only draws at start 0.
      if(start == 0) {
         boolean flat = Util.isFlatDatasetChart(data, desc);

         if(!flat) {
            String ser1 = getLegendLabel(0, flat);
            Object img = pdesc.getBarImage(0);

            if(img == null) {
               img = pdesc.getColor(0);
            }

            labels.add(new LegendLabel(ser1, img, getForeground(), getFont(),
                                       desc.isApplyEffect()));
         }
         else {
            for(int i = 0; i < data.getDatasetSize(); i++) {
               String ser = getLegendLabel(i, true);

               if(ser == null) {
                  ser = "Column(" + i + ")";
               }

               Object img = pdesc.getBarImage(i);

               if(img == null) {
                  img = pdesc.getColor(i);
               }

               labels.add(
                  new LegendLabel(ser, img, getForeground(), getFont(),
                                  desc.isApplyEffect()));
            }

            // The Total entry takes image or color slot datasetSize, right after the per-dataset
            // slots 0 to datasetSize - 1.
            String total = "Total";
            Object img = pdesc.getBarImage(data.getDatasetSize());

            if(img == null) {
               img = pdesc.getColor(data.getDatasetSize());
            }

            labels.add(
               new LegendLabel(total, img, getForeground(), getFont(),
                               desc.isApplyEffect()));
         }
      }

      return start + 1;
   }

   /**
    * Get the fill color of a bar.
    * @param index1 index of colorfield. this sets the fill color of bars.
    * @param index2 index of series dim in series field.
    * @param group true if group by series.
    */
   public Object getFillObject(int index1, int index2, boolean group) {
      PlotDescriptor pdesc = getPlotDescriptor();
      // Grouped charts choose the image by dataset index, others by point index; with no image the
      // inherited fill is used.
      Image img = pdesc.getBarImage(group ? index1 : index2);
      return img != null ? img : super.getFillObject(index1, index2, group);
   }

   private int dsize = 0;
}
