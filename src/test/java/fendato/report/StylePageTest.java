/*
 * Checks that a StylePage paints its background and then its paintables onto an image, and that
 * its XML form reads back into a new page. The first test builds boxes from two red images and a
 * button, paints them and samples pixels, then removes a paintable and sets and clears a property.
 * The second test writes a page of two Notes around a Box, parses the text, and reads the page
 * from the root element. Note and Box are the test's own paintables: Note has an XML form but
 * paints nothing, and Box paints a Painter across its bounds.
 */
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
      // The page is 60 by 40 to match the image painted below, and any pixel that no box covers
      // should read yellow.
      StylePage page = new StylePage(new Dimension(60, 40));
      page.setBackground(Color.yellow);
      // A 2 by 2 solid red image; the pixel checks below show it stretched to each 20 by 20 box.
      BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      Graphics2D rg = red.createGraphics();
      rg.setColor(Color.red);
      rg.fillRect(0, 0, 2, 2);
      rg.dispose();

      page.addPaintable(new Box(new Rectangle(0, 0, 20, 20), new ImagePainter(red)));
      page.addPaintable(new Box(new Rectangle(30, 0, 30, 20),
                                new PresenterPainter("OK", new ButtonPresenter())));
      // Inserting at 0 puts this box ahead of the two added before it, so the count becomes 3 and
      // this box is the one removeAt(0) drops later.
      page.insertPaintable(0, new Box(new Rectangle(10, 10, 20, 20), new ImagePainter(red)));
      assertEquals(3, page.getPaintableCount());

      BufferedImage img = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      page.print(g);
      g.dispose();

      // (50, 35) lies below the button box, which spans y 0 to 19, and outside both image boxes,
      // so only the background shows there.
      assertEquals(Color.yellow.getRGB(), img.getRGB(50, 35));
      // (19, 19) falls in both red boxes, but (5, 5) only in the box at the origin, so red there
      // shows the 2 by 2 image scaled across 20 by 20.
      assertEquals(Color.red.getRGB(), img.getRGB(19, 19));
      assertEquals(Color.red.getRGB(), img.getRGB(5, 5));
      // (45, 10) is inside the button box, so whatever the button presenter draws there must
      // differ from the background.
      assertNotEquals(Color.yellow.getRGB(), img.getRGB(45, 10));
      // Unscaled, an image painter asks for its image's own size.
      assertEquals(new Dimension(2, 2), new ImagePainter(red).getPreferredSize());

      page.removePaintable(0);
      assertEquals(2, page.getPaintableCount());
      page.setProperty("k", "v");
      assertEquals("v", page.getProperty("k"));
      // Setting null removes the value, so the lookup below returns null.
      page.setProperty("k", null);
      assertNull(page.getProperty("k"));
   }

   /**
    * A page written as XML (as the page archives store it) reads back with
    * its size and orientation and the paintables that have an XML form, each
    * at its place; the others are left out.
    */
   @Test
   void pageXMLRoundTrip() throws Exception {
      StylePage page = new StylePage(new Dimension(612, 792));
      page.setOrientation(StyleConstants.PORTRAIT);
      page.addPaintable(new Note("first", new Rectangle(10, 20, 30, 40)));
      // Box has no XML form, so it is expected to be left out, and the second Note moves up to
      // index 1.
      page.addPaintable(new Box(new Rectangle(0, 0, 5, 5),
                                new ImagePainter(new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB))));
      // The text holds <, & and >, which Note writes inside CDATA, so reading back checks that
      // they survive unescaped.
      page.addPaintable(new Note("second <&>", new Rectangle(50, 60, 70, 80)));

      java.io.StringWriter buf = new java.io.StringWriter();
      java.io.PrintWriter out = new java.io.PrintWriter(buf);
      page.writeXML(out);
      out.flush();

      org.w3c.dom.Document doc = fendato.util.Tool.parseXML(
         new java.io.ByteArrayInputStream(buf.toString().getBytes("UTF-8")));
      // The new page starts with a null dimension, so the asserted size can only come from the
      // parsed XML.
      StylePage page2 = new StylePage(null, 72);
      page2.parseXML(doc.getDocumentElement());

      assertEquals(new Dimension(612, 792), page2.getPageDimension());
      assertEquals(StyleConstants.PORTRAIT, page2.getOrientation());
      assertEquals(2, page2.getPaintableCount());
      assertEquals("second <&>", ((Note) page2.getPaintable(1)).text);
      // Note.parseXML sets only the text, so the restored place (50, 60) comes from the page's own
      // XML handling.
      assertEquals(new Point(50, 60), page2.getPaintable(1).getLocation());
   }

   /**
    * A paintable with an XML form: a text at a place.
    */
   public static class Note implements Paintable, fendato.util.XMLSerializable {
      /**
       * Leaves text null and bounds empty until parseXML and the page's placement fill them in.
       */
      public Note() {
      }

      Note(String text, Rectangle bounds) {
         this.text = text;
         this.bounds = bounds;
      }

      public void paint(Graphics g) {
      }

      public Rectangle getBounds() {
         return bounds;
      }

      public void setLocation(Point loc) {
         // Moves the rectangle in place and keeps its size; the rectangle is the one given to the
         // constructor, so a caller holding it sees the move.
         bounds.setLocation(loc);
      }

      public ReportElement getElement() {
         return null;
      }

      public void writeXML(java.io.PrintWriter writer) {
         // CDATA lets the text carry <, & and > without escaping.
         writer.println("<Note><![CDATA[" + text + "]]></Note>");
      }

      public void parseXML(org.w3c.dom.Element elem) {
         text = fendato.util.Tool.getValue(elem);
      }

      String text;
      /**
       * Starts as an empty rectangle, so setLocation on a Note made by the no-argument constructor
       * does not hit a null.
       */
      Rectangle bounds = new Rectangle();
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
         // Black is set first, so the painter starts from a known color rather than one left over
         // from an earlier paint.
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

      /**
       * Shared with whoever passed it in; setLocation moves this same rectangle.
       */
      Rectangle bounds;
      Painter painter;
   }
}
