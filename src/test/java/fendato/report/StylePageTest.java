package fendato.report;

import fendato.report.painter.ButtonPresenter;
import fendato.report.painter.ImagePainter;
import fendato.report.painter.PresenterPainter;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import static org.junit.jupiter.api.Assertions.*;

class StylePageTest {
   /**
    * A page prints its background, then its paintables in order, onto an
    * image; painters scale images and present values.
    */
   @Test
   void printPageToImage() {
      StylePage page = new StylePage(new Dimension(60, 40));
      page.setBackground(Color.yellow);
      BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      Graphics2D rg = red.createGraphics();
      rg.setColor(Color.red);
      rg.fillRect(0, 0, 2, 2);
      rg.dispose();

      page.addPaintable(new Box(new Rectangle(0, 0, 20, 20), new ImagePainter(red)));
      page.addPaintable(new Box(new Rectangle(30, 0, 30, 20),
                                new PresenterPainter("OK", new ButtonPresenter())));
      page.insertPaintable(0, new Box(new Rectangle(10, 10, 20, 20), new ImagePainter(red)));
      assertEquals(3, page.getPaintableCount());

      BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      page.print(g);
      g.dispose();

      assertEquals(Color.yellow.getRGB(), img.getRGB(50, 35));
      assertEquals(Color.red.getRGB(), img.getRGB(19, 19));
      assertEquals(Color.red.getRGB(), img.getRGB(5, 5));
      assertNotEquals(Color.yellow.getRGB(), img.getRGB(45, 10));
      assertEquals(new Dimension(2, 2), new ImagePainter(red).getPreferredSize());

      page.removePaintable(0);
      assertEquals(2, page.getPaintableCount());
      page.setProperty("k", "v");
      assertEquals("v", page.getProperty("k"));
      page.setProperty("k", null);
      assertNull(page.getProperty("k"));
   }

   /**
    * A paintable that paints a painter in its bounds.
    */
   static class Box implements Paintable {
      Box(Rectangle bounds, Painter painter) {
         this.bounds = bounds;
         this.painter = painter;
      }

      public void paint(Graphics g) {
         g.setColor(Color.black);
         painter.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
      }

      public Rectangle getBounds() {
         return bounds;
      }

      public void setLocation(Point loc) {
         bounds.setLocation(loc);
      }

      public ReportElement getElement() {
         return null;
      }

      Rectangle bounds;
      Painter painter;
   }
}
