package fendato.report.j2d;

import fendato.report.StyleConstants;
import fendato.report.StylePage;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The pages of a report as a book for a printer job: each page is printed
 * on paper of its own size and orientation.
 */
public class StyleBook implements Pageable, Printable {
   /**
    * Create a book of pages.
    * @param pages the pages (StylePage).
    */
   public StyleBook(Enumeration pages) {
      while(pages.hasMoreElements()) {
         this.pages.addElement(pages.nextElement());
      }
   }

   /**
    * Get the number of pages.
    */
   @Override
   public int getNumberOfPages() {
      return pages.size();
   }

   /**
    * Get the format of a page: paper of the page's size (72 pixels per inch)
    * without margins, in the page's orientation.
    */
   @Override
   public PageFormat getPageFormat(int idx) {
      StylePage page = (StylePage) pages.elementAt(idx);
      Dimension size = page.getPageDimension();
      double scale = 72.0 / page.getPageResolution();
      double w = size.width * scale;
      double h = size.height * scale;
      boolean landscape = page.getOrientation() == StyleConstants.LANDSCAPE && w > h;
      PageFormat format = new PageFormat();
      Paper paper = new Paper();

      if(landscape) {
         paper.setSize(h, w);
         paper.setImageableArea(0, 0, h, w);
         format.setOrientation(PageFormat.LANDSCAPE);
      }
      else {
         paper.setSize(w, h);
         paper.setImageableArea(0, 0, w, h);
      }

      format.setPaper(paper);
      return format;
   }

   /**
    * Get the printable of a page.
    */
   @Override
   public Printable getPrintable(int idx) {
      return this;
   }

   /**
    * Print a page.
    */
   @Override
   public int print(Graphics g, PageFormat format, int idx) {
      if(idx < 0 || idx >= pages.size()) {
         return NO_SUCH_PAGE;
      }

      StylePage page = (StylePage) pages.elementAt(idx);
      Graphics g2 = g.create();

      g2.translate((int) format.getImageableX(), (int) format.getImageableY());
      page.print(g2);
      g2.dispose();
      return PAGE_EXISTS;
   }

   private Vector pages = new Vector();
}
