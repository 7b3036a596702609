/*
 * Lays out and paints a chart legend by delegating to an anonymous AbstractLegendPainter, which
 * pulls its labels from a ChartCoord and its position, border and color from the ChartDescriptor.
 * Bounds, painting and legend regions all pass straight through to that painter.
 */
package fendato.report.chart;

import fendato.report.ChartLens;
import fendato.report.chart.internal.ChartBase;
import fendato.report.internal.AbstractLegendPainter;
import fendato.report.internal.LegendLabel;
import fendato.report.internal.RectangleRegion;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * This class paints to the legend of the chart.
 */
public class LegendPainter extends ChartBase {
   /**
    * Constructor
    */
   public LegendPainter(ChartLens lens, ChartDescriptor desc) {
      this(ChartFactory.createChartCoord(lens, null, desc, 0), desc);
   }

   /**
    * Constructor
    */
   public LegendPainter(ChartCoord coord, ChartDescriptor desc) {
      this.coord = coord;
      this.descriptor = desc;
   }

   public Rectangle getBounds(Rectangle obounds) {
      return painter.getBounds(obounds);
   }

   public void paint(Graphics g, int dx, int dy, int width, int height) {
      painter.paint(g, dx, dy, width, height);
   }

   public void setYDataset(int yDataset) {
   }

   /**
    * Thresholds depend on the chart style code. For example, style 26 hides the legend for 4
    * series and shows it for 5, while styles 8, 9 and 29 always hide it. Any other style hides it
    * only for exactly one series.
    */
   public boolean isHideLegend(int seriesCnt) {
      int style = descriptor.getChartStyle();

      if(style == 21 || style == 22 || style == 23) {
         return seriesCnt <= 2;
      }
      else if(style == 28 || style == 27 || style == 18 || style == 17) {
         return seriesCnt <= 3;
      }
      else if(style == 26) {
         return seriesCnt <= 4;
      }
      else if(style == 8 || style == 9 || style == 29) {
         return true;
      }

      return seriesCnt == 1;
   }

   private ChartCoord coord = null;
   private ChartDescriptor descriptor = null;

   /**
    * The anonymous painter is created before the constructor body runs, but it reads coord and
    * descriptor only when its methods are called, so by then both are set.
    */
   private AbstractLegendPainter painter = new AbstractLegendPainter() {
      @Override
      public LegendLabel[] getLabels() {
         return coord.getLegendLabels();
      }

      @Override
      public int getPosition() {
         int position = descriptor.getLegendPosition();

         // automatic position: hide the legend or place it at the bottom
         if(position == 2) {
            // With no chart painter the count defaults to 2, which hides the legend for every
            // grouped style except the always-hidden ones, which hide regardless. Other styles
            // show it.
            int datasetCnt = getChartPainter() != null ?
               getChartPainter().getChartLens().getDatasetCount() : 2;

            position = isHideLegend(datasetCnt) ? 0 : 32;
         }

         return position;
      }

      @Override
      public int getBorderStyle() {
         return descriptor.getLegendBorder();
      }

      @Override
      public java.awt.Color getForeground() {
         Color clr = LegendPainter.this.getForeground();

         // Only a pure black foreground is replaced by the gray default; any other color passes
         // through unchanged.
         if(clr.equals(Color.black)) {
            clr = DEFAULT_BORDER_COLOR;
         }

         return clr;
      }
   };

   public RectangleRegion[] getLegendRegions() {
      return painter.getLegendRegions();
   }

   private static final Color DEFAULT_BORDER_COLOR = new Color(80, 80, 80);
}
