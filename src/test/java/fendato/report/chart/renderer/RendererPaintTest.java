package fendato.report.chart.renderer;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ChartPainter;
import fendato.report.ChartPainterTest;
import fendato.report.chart.ChartDescriptor;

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
