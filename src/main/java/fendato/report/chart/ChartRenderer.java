package fendato.report.chart;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.internal.ChartBase;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.TableChartLens;
import fendato.uql.util.XUtil;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.text.Format;
import java.text.NumberFormat;
import java.util.List;

public abstract class ChartRenderer extends ChartBase {
   /**
    * Get the bounds of the renderer.
    * @return the bounds of the renderer.
    */
   public final Rectangle getBounds() {
      return bounds;
   }

   /**
    * Set the bounds of the chart.
    * @param bounds the specified bounds.
    */
   public final void setBounds(Rectangle bounds) {
      this.bounds = bounds;
   }

   /**
    * Get the chart lens.
    * @return the chart lens.
    */
   protected ChartLens getChartLens() {
      return lens;
   }

   /**
    * Set the chart lens.
    * @param lens the specified chart lens.
    */
   public void setChartLens(ChartLens lens) {
      this.lens = lens;

      if(lens instanceof DefaultChartLens) {
         DefaultChartLens dlens = (DefaultChartLens) lens;
      }
   }

   /**
    * Get the chart descriptor.
    * @return the chart descriptor.
    */
   protected final ChartDescriptor getChartDescriptor() {
      return descriptor;
   }

   /**
    * Set the chart descriptor.
    * @param descriptor the specified chart descriptor.
    */
   protected final void setChartDescriptor(ChartDescriptor descriptor) {
      this.descriptor = descriptor;
   }

   /**
    * Get the plot descriptor.
    * @return the plot descriptor.
    */
   protected PlotDescriptor getPlotDescriptor() {
      return descriptor.getPlotDescriptor();
   }

   /**
    * Get the coordinator translator.
    * @return the coordinator translator.
    */
   public final CoordTranslator getCoordTranslator() {
      return translator;
   }

   /**
    * Set the coordinator translator.
    * @param translator the specified coordinator translator.
    */
   public final void setCoordTranslator(CoordTranslator translator) {
      this.translator = translator;
   }

   /**
    * Paint the chart starting at the given y position.
    */
   public abstract int paint(Graphics g, int y);

   /**
    * Draw a value string, shifting it so it stays inside the clip area.
    */
   protected void showValue(Graphics g, String value, float x, float y) {
      // Without a clip there is nothing to keep the text inside, so the string is drawn unchanged.
      Rectangle clip = g.getClipBounds();
      FontMetrics fm = Common.getFontMetrics(g.getFont());

      if(clip == null) {
         Common.drawString(g, value, x, y);
         return;
      }

      // The area widens from the origin to the clip's far corner, so a label may spill above or
      // left of the clip but stays at or below 0 and within its right and bottom edges.
      Rectangle region = new Rectangle(0, 0, clip.x + clip.width,
                                       clip.y + clip.height);

      g.setClip(region);

      float swidth = Common.stringWidth(value, g.getFont(), fm);

      // The left and top bounds apply first. The top bound keeps the glyph tops from going above
      // the area's top edge.
      x = Math.max(x, region.x);
      y = Math.max(y, region.y + fm.getAscent());

      // The right bound is applied last, so it wins when the string is wider than the area and x
      // can then go below 0.
      x = Math.min(x, region.x + region.width - swidth);
      Common.drawString(g, value, x, y);
      // Restore the caller's clip so later painting is not affected by the widened area.
      g.setClip(clip);
   }

   /**
    * Get value label.
    * @param value value object.
    * @param dataset dataset index.
    * @param series the specified series index.
    * @return value label.
    */
   protected String getValueLabel(Number value, int dataset, int series) {
      if(value == null) {
         return "";
      }

      Format vfmt = descriptor.getPlotDescriptor().getValueFormat();
      Format fmt = getChartLens().getFormat(dataset, series);

      // Precedence is the plot value format, then the lens format for this cell, then the
      // coordinate precision when it is above 0, then plain conversion.
      return vfmt != null ? formatValue(vfmt, value) :
         fmt != null ? formatValue(fmt, value) :
         descriptor.getCoordDescriptor().getPrecision() > 0 ?
         Tool.toString(value, descriptor.getCoordDescriptor().getPrecision()) :
         Tool.toString(value);
   }

   /**
    * Format value.
    */
   private String formatValue(Format format, Object value) {
      return XUtil.format(format, value);
   }

   /**
    * Get value percentage.
    */
   protected String getValuePercentage(double value) {
      return getValuePercentage(new Double(value));
   }

   /**
    * Get value percentage.
    */
   protected String getValuePercentage(Number value) {
      if(value == null) {
         return "";
      }

      Format vfmt = descriptor.getPlotDescriptor().getValueFormat();

      // Turning on show-percentage overrides any value format. The percent instance scales by 100,
      // so 0.25 prints as 25% in the default locale.
      if(vfmt == null || descriptor.getPlotDescriptor().isShowPercentage()) {
         vfmt = PERCENT_FORMAT;
      }

      return XUtil.format(vfmt, value);
   }

   /**
    * Get the dataset count for the series.
    */
   protected int getDatasetCount(int series) {
      return ChartUtil.getDatasetCount(series, getChartLens(), getChartDescriptor());
   }

   /**
    * Set the shape container, which is where mouse-over popup messages
    * come from.
    */
   public final void setShapeContainer(ShapeContainer container) {
      this.shapes = container;
   }

   /**
    * Get the shape container, which is where mouse-over popup messages
    * come from.
    */
   public final ShapeContainer getShapeContainer() {
      return shapes;
   }

   /**
    * Set the Y Origin.
    */
   public void setYOrigin(int y) {
      this.yOrigin = y;
   }

   /**
    * Get the Y origin.
    */
   public int getYOrigin() {
      return yOrigin;
   }

   /**
    * Get the labels used to paint the legend.
    */
   protected abstract int getLegendLabels(List labels, int style);

   /**
    * Get the required Y max.
    */
   protected double getRequiredYMax(int type, double ymax) {
      return ymax;
   }

   /**
    * Get the required Y min.
    */
   protected double getRequiredYMin(int type, double ymin) {
      return ymin;
   }

   /**
    * Get the legend label.
    */
   protected String getLegendLabel(int dataset, boolean header) {
      // A label set on the descriptor always wins over anything the lens supplies.
      String label = getChartDescriptor().getLegendLabel(dataset);
      ChartLens lens = getChartLens();

      if(label == null) {
         if(header) {
            Format fmt = null;
            TableChartLens tlens = null;

            // For a header label, a table lens is switched to its dataset label format just for
            // this call and its own label format is put back afterwards.
            if(lens instanceof TableChartLens) {
               tlens = (TableChartLens) lens;
               fmt = tlens.getLabelFormat();
               tlens.setLabelFormat(tlens.getDatasetLabelFormat());
            }

            label = lens.getLabel(dataset);

            if(tlens != null) {
               tlens.setLabelFormat(fmt);
            }
         }
         else {
            label = lens.getDatasetLabel(dataset);
         }
      }

      return label;
   }

   /**
    * Get the value label color of the base chart.
    */
   public Color getValueColor(int dataset, int series) {
      // A per-cell foreground from the lens overrides the renderer's foreground.
      Color clr = lens.getForeground(dataset, series);

      if(clr != null) {
         return clr;
      }
      else {
         return getForeground();
      }
   }

   /**
    * Get the fill color of a baseChart bar.
    */
   public Object getFillObject(int dataset, int series, boolean rings) {
      // A per-cell background from the lens wins. Otherwise the plot color is chosen by series for
      // rings and by dataset for everything else. The result may be a non-Color object.
      Color clr = lens.getBackground(dataset, series);

      if(clr != null) {
         return clr;
      }

      return getPlotDescriptor().getColor(rings ? series : dataset);
   }

   /**
    * Check if the style bar is highlighted.
    */
   public boolean isHighlight(int dataset, int series) {
      // A cell counts as highlighted exactly when the lens gives it its own background, the same
      // case where getFillObject uses the lens color.
      Color clr = lens.getBackground(dataset, series);
      return (clr != null);
   }

   /**
    * Paint trendline
    *
    * @param datasetFrom starting column of add trendline
    * @param datasetCount count of column trendline add
    * @param xstart start point position of trendline
    */
   protected final void paintTrendlines(Graphics g, int datasetFrom,
                                        int datasetCount, int xstart)
   {
      // Covers datasets datasetFrom through datasetFrom + datasetCount - 1, and each one gets its
      // own trendline instance.
      for(int i = datasetFrom; i < datasetFrom + datasetCount; i++) {
         int trendline = descriptor.getPlotDescriptor().getTrendline(i);

         // A trendline type of 0 means this dataset has no trendline.
         if(trendline == 0) {
            continue;
         }

         Trendline trendlineBase = null;

         try {
            trendlineBase = (Trendline) ChartConfig.getTrendline(trendline).
               newInstance();
         }
         catch(Exception ex) {
            // A type that cannot be instantiated is logged and skipped, and the remaining datasets
            // are still painted.
            ReportLog.print(ex, ReportLog.ERROR);
            continue;
         }

         // A negative first secondary dataset means there is no secondary axis. Otherwise that
         // dataset and every one after it use the secondary axis.
         boolean is2ndYAxis =
            descriptor.getCoordDescriptor().getFirstDatasetOfSecondaryAxis() >= 0
            && i >= getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis();

         trendlineBase.setChartLens(getChartLens());

         trendlineBase.setCoordTranslator(translator);
         // The plot color may be a non-Color fill object, and in that case the line is drawn in
         // black.
         g.setColor(descriptor.getPlotDescriptor().getColor(i) instanceof Color
            ? (Color) descriptor.getPlotDescriptor().getColor(i) : Color.black);
         trendlineBase.paint(
            g, xstart, i, is2ndYAxis,
            ChartConfig.isInverted(descriptor.getChartStyle()));
      }
   }

   protected ChartDescriptor descriptor = null;

   private static final NumberFormat PERCENT_FORMAT =
      NumberFormat.getPercentInstance();
   private Rectangle bounds = null;
   private ChartLens lens = null;  // the chart lens
   private CoordTranslator translator = null;
   private ShapeContainer shapes = null;
   private int yOrigin;
}
