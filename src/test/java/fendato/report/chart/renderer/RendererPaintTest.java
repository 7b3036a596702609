package fendato.report.chart.renderer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ChartPainter;
import fendato.report.ChartPainterTest;
import fendato.report.chart.ChartDescriptor;
import fendato.report.lens.DefaultChartLens;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

class RendererPaintTest {
   /**
    * The points of a line chart take the color of their own dataset.
    */
   @Test
   void linePointColors() {
      ChartPainter painter = createPainter(10, 2);
      Color c1 = new Color(0, 160, 0);
      painter.getChartDescriptor().getPlotDescriptor().setShowLinePoints(true);
      painter.getChartDescriptor().getPlotDescriptor().setColor(1, c1);
      BufferedImage img = paint(painter);

      // the point is at the center of its hit area, pw + 2 wide
      Rectangle r = painter.getShapes(1, 2)[0].getBounds();
      int c = (r.width - 2) / 2;
      assertEquals(c1.getRGB(), img.getRGB(r.x + c, r.y + c));
   }

   /**
    * The candles of two groups at one point stand side by side.
    */
   @Test
   void candleGroups() {
      ChartPainter painter = createPainter(26, 8);
      paint(painter);

      Rectangle r0 = painter.getShapes(0, 1)[0].getBounds();
      Rectangle r4 = painter.getShapes(4, 1)[0].getBounds();
      assertTrue(r4.x > r0.x, r0 + " " + r4);
   }

   /**
    * A highlighted low price of a stock chart is marked at the low, and the
    * high price's mark stays off it.
    */
   @Test
   void stockLowMarkSitsOnTheLow() {
      Color mark = new Color(1, 200, 3);
      DefaultChartLens lens = new DefaultChartLens(new String[] {"Low", "High", "Close"},
         new String[] {"A", "B", "C", "D", "E"}, new Number[][] {
            {10, 7, 20, 1, 30}, {17, 14, 27, 8, 37}, {24, 21, 34, 15, 44}}) {
         @Override
         public Color getBackground(int dataset, int idx) {
            return dataset == 0 && idx == 2 ? mark : null;
         }
      };
      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(17);
      desc.setLegendPosition(32);
      desc.getPlotDescriptor().setPointStyle(2, 10);
      ChartPainter painter = new ChartPainter(lens, ChartPainterTest.createElement(), desc);
      BufferedImage img = paint(painter);

      // the hit area of a price starts at its point, where its mark is centered
      Rectangle low = painter.getShapes(0, 2)[0].getBounds();
      Rectangle high = painter.getShapes(1, 2)[0].getBounds();
      assertEquals(mark.getRGB(), img.getRGB(low.x, low.y));
      assertNotEquals(mark.getRGB(), img.getRGB(high.x, high.y));
   }

   private static ChartPainter createPainter(int style, int n) {
      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(style);
      desc.setLegendPosition(32);
      return new ChartPainter(ChartPainterTest.createLens(n),
                              ChartPainterTest.createElement(), desc);
   }

   private static BufferedImage paint(ChartPainter painter) {
      BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 400, 300);
      painter.paint(g, 0, 0, 400, 300);
      g.dispose();
      return img;
   }
}
