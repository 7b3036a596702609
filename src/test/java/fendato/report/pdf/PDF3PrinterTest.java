package fendato.report.pdf;

import fendato.report.StylePage;
import fendato.report.internal.TextPainter;
import fendato.report.painter.ImagePainter;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.*;

class PDF3PrinterTest {
   /**
    * Pages printed on the PDF printer make a document with a page per page,
    * its text in a standard font and its images as image objects; the cross
    * reference table points at each object.
    */
   @Test
   void printPages() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PDF3Printer printer = new PDF3Printer(out);
      printer.setCompressText(false);

      for(int i = 0; i < 2; i++) {
         printer.reset();
         printer.setOrientation(i == 0 ? 1 : 0);
         page(i == 0 ? new Dimension(612, 792) : new Dimension(792, 612)).print(printer);
         printer.dispose();
      }

      assertEquals(2, printer.getPageCount());
      printer.close();
      String pdf = out.toString("ISO-8859-1");

      assertTrue(pdf.startsWith("%PDF-1.3"));
      assertTrue(pdf.contains("/Count 2"));
      assertTrue(pdf.contains("/MediaBox [0 0 612 792]"));
      assertTrue(pdf.contains("/MediaBox [0 0 792 612]"));
      assertTrue(pdf.contains("(Total \\(net\\)) Tj"));
      assertTrue(pdf.contains("/BaseFont /Helvetica"));
      assertTrue(pdf.contains("/Subtype /Image"));

      // each cross reference entry gives the offset of its object
      Matcher m = Pattern.compile("startxref\n(\\d+)").matcher(pdf);
      assertTrue(m.find());
      String[] xref = pdf.substring(Integer.parseInt(m.group(1))).split("\n");
      int count = Integer.parseInt(xref[1].split(" ")[1]);

      for(int i = 1; i < count; i++) {
         int off = Integer.parseInt(xref[2 + i].substring(0, 10));
         assertTrue(pdf.startsWith(i + " 0 obj", off), "object " + i);
      }
   }

   static StylePage page(Dimension size) {
      BufferedImage red = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      Graphics g = red.getGraphics();
      g.setColor(Color.red);
      g.fillRect(0, 0, 2, 2);
      g.dispose();

      TextPainter text = new TextPainter(null);
      text.setText("Total (net)");

      StylePage page = new StylePage(size);
      page.addPaintable(new Box(new Rectangle(10, 10, 40, 20), new ImagePainter(red)));
      page.addPaintable(new Box(new Rectangle(10, 40, 80, 20), text));
      return page;
   }

   static class Box implements fendato.report.Paintable {
      Box(Rectangle bounds, fendato.report.Painter painter) {
         this.bounds = bounds;
         this.painter = painter;
      }

      public void paint(Graphics g) {
         painter.paint(g, bounds.x, bounds.y, bounds.width, bounds.height);
      }

      public Rectangle getBounds() {
         return bounds;
      }

      public void setLocation(Point loc) {
      }

      public fendato.report.ReportElement getElement() {
         return null;
      }

      Rectangle bounds;
      fendato.report.Painter painter;
   }
}
