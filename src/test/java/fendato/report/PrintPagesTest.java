/*
 * Prints style pages two ways: through a StyleBook that serves each page's format and Printable
 * for java.awt.print, and through a PSPrinter that writes PostScript to a byte buffer. Both tests
 * build their pages with the page helper. The assertions therefore look for its colored image box
 * and its parenthesized text: a colored pixel in the printed image, and a color operator and an
 * escaped string in the PostScript.
 */
package fendato.report;

import fendato.report.internal.TextPainter;
import fendato.report.j2d.StyleBook;
import fendato.report.painter.ImagePainter;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.ByteArrayOutputStream;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class PrintPagesTest {
   /**
    * Makes a page of the given size with two paintables. The first is a 2x2 image filled with the
    * color, placed in the 40x20 box at (10,10). The second is the text "Total (net)" in the 80x20
    * box at (10,40).
    */
   static StylePage page(Dimension size, Color fill) {
      BufferedImage box = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = box.createGraphics();
      g.setColor(fill);
      g.fillRect(0, 0, 2, 2);
      g.dispose();

      TextPainter text = new TextPainter(null);
      text.setText("Total (net)");

      StylePage page = new StylePage(size);
      page.addPaintable(new StylePageTest.Box(new Rectangle(10, 10, 40, 20),
                                              new ImagePainter(box)));
      page.addPaintable(new StylePageTest.Box(new Rectangle(10, 40, 80, 20), text));
      return page;
   }

   /**
    * Pages printed through the java.awt.print book: each page has its own
    * paper, a landscape page prints landscape, and the page's paintables
    * land on the printer's graphics (an image here).
    */
   @Test
   void printBook() throws Exception {
      Vector pages = new Vector();
      pages.add(page(new Dimension(612, 792), Color.red));
      StylePage wide = page(new Dimension(792, 612), Color.blue);
      wide.setOrientation(StyleConstants.LANDSCAPE);
      pages.add(wide);

      StyleBook book = new StyleBook(pages.elements());
      assertEquals(2, book.getNumberOfPages());

      PageFormat pf = book.getPageFormat(0);
      assertEquals(612, pf.getWidth(), 0.01);
      assertEquals(792, pf.getHeight(), 0.01);
      assertEquals(PageFormat.LANDSCAPE, book.getPageFormat(1).getOrientation());
      assertEquals(792, book.getPageFormat(1).getWidth(), 0.01);

      // The image is 792 square so that a page of either orientation fits on it.
      BufferedImage img = new BufferedImage(792, 792, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, 792, 792);
      assertEquals(Printable.PAGE_EXISTS, book.getPrintable(1).print(g, book.getPageFormat(1), 1));
      // Index 2 is past the two pages, so the printable reports NO_SUCH_PAGE.
      assertEquals(Printable.NO_SUCH_PAGE, book.getPrintable(2).print(g, pf, 2));
      g.dispose();

      // (30,20) lies inside the image box's rectangle, 10..50 by 10..30, so the 2x2 blue image was
      // drawn stretched over it; (300,300) lies outside both paintables.
      assertEquals(Color.blue.getRGB(), img.getRGB(30, 20));
      assertEquals(Color.white.getRGB(), img.getRGB(300, 300));
   }

   /**
    * Pages printed on the PostScript printer: a page per page printed and
    * disposed, the text escaped, the document ended.
    */
   @Test
   void printPostScript() {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      PSPrinter printer = new PSPrinter(out);

      for(int i = 0; i < 2; i++) {
         printer.startDoc();
         printer.reset();
         page(new Dimension(612, 792), Color.red).print(printer);
         printer.dispose();
      }

      printer.close();
      String ps = out.toString();

      assertTrue(ps.startsWith("%!PS-Adobe-3.0"));
      assertTrue(ps.contains("%%Page: 2 2"));
      assertFalse(ps.contains("%%Page: 3 3"));
      // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
      // number of showpage occurrences.
      assertEquals(2, ps.split("showpage", -1).length - 1);
      assertTrue(ps.contains("(Total \\(net\\)) show"));
      assertTrue(ps.contains("1 0 0 setrgbcolor") || ps.contains("colorimage"));
      assertTrue(ps.trim().endsWith("%%EOF"));
      assertEquals(2, printer.getPageCount());
   }
}
