package fendato.report.chart.internal;

import fendato.report.ChartPainter;
import fendato.report.internal.Util;

import java.awt.Color;
import java.awt.Font;

/**
 * Base of the chart coordinates, renderers and the legend painter. It holds
 * the chart painter they work for, and takes the font and colors from it.
 */
public abstract class ChartBase {
   /**
    * Get the chart painter this object paints for.
    * @return the chart painter, or null if none is set.
    */
   public ChartPainter getChartPainter() {
      return painter;
   }

   /**
    * Set the chart painter this object paints for.
    * @param painter the chart painter.
    */
   public void setChartPainter(ChartPainter painter) {
      this.painter = painter;
   }

   /**
    * Get the font of the chart. Without a painter or a painter font, the
    * default font is used.
    * @return the font.
    */
   public Font getFont() {
      Font font = painter == null ? null : painter.getFont();
      return font == null ? Util.DEFAULT_FONT : font;
   }

   /**
    * Get the foreground color of the chart, black by default.
    * @return the foreground color.
    */
   public Color getForeground() {
      Color color = painter == null ? null : painter.getForeground();
      return color == null ? Color.black : color;
   }

   /**
    * Get the background color of the chart.
    * @return the background color, or null if the chart has none.
    */
   public Color getBackground() {
      return painter == null ? null : painter.getBackground();
   }

   private ChartPainter painter;
}
