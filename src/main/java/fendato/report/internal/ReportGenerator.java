package fendato.report.internal;

import fendato.report.Paintable;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Lays a report out into pages: one page after the other as they are read, all pages at once
 * (so the page count is known), or, without paging, one page as tall as the report.
 */
public class ReportGenerator {
   /**
    * A page without paging: it is as tall as the contents printed on it.
    */
   public static class SingleStylePage extends StylePage {
      /**
       * Create a page of a width and a height the contents may fill.
       */
      public SingleStylePage(Dimension size) {
         super(size);
         this.dim = new Dimension(size);
      }

      @Override
      public Dimension getPageDimension() {
         return dim;
      }

      /**
       * Set the size of the page.
       */
      public void setPageDimension(Dimension dim) {
         this.dim = dim;
      }

      private Dimension dim;
   }

   /**
    * The height of a page without paging.
    */
   private static final int SINGLE_PAGE_HEIGHT = 72 * 1000;

   /**
    * Get the size of the report's pages in points.
    */
   public static Dimension getPageDimension(ReportSheet report) {
      Size size = report.getPageSize();

      if(size == null) {
         size = ReportSheet.DEFAULT_PAGE_SIZE;
      }

      // orientation 0 is landscape
      return report.getOrientation() == 0 ?
         new Dimension((int) (size.height * 72), (int) (size.width * 72)) :
         new Dimension((int) (size.width * 72), (int) (size.height * 72));
   }

   /**
    * Lay the report out page by page as the pages are read.
    */
   public static Enumeration generate(ReportSheet report) {
      return generate(report, true);
   }

   /**
    * Lay the report out page by page, or into one page.
    * @param paging false for one page as tall as the report.
    */
   public static Enumeration generate(final ReportSheet report, final boolean paging) {
      report.reset();

      return new Enumeration() {
         @Override
         public boolean hasMoreElements() {
            return more;
         }

         @Override
         public Object nextElement() {
            if(!more) {
               throw new NoSuchElementException();
            }

            StylePage page = createPage(report, paging);
            more = report.printNext(page);
            return page;
         }

         private boolean more = true;
      };
   }

   /**
    * Lay all pages of the report out.
    */
   public static Enumeration generateAll(ReportSheet report) {
      return generateAll(report, null);
   }

   /**
    * Lay all pages of the report out in a page size.
    * @param pd the page size in points, null for the report's.
    */
   public static Enumeration generateAll(ReportSheet report, Dimension pd) {
      final Vector pages = new Vector();
      boolean more = true;
      int max = report.getMaxPages();

      report.reset();

      while(more) {
         StylePage page = pd == null ? createPage(report, true) : new StylePage(pd);

         if(pd != null) {
            page.setOrientation(report.getOrientation());
         }

         more = report.printNext(page);
         pages.addElement(page);

         if(max > 0 && pages.size() >= max) {
            break;
         }
      }

      return new IndexedEnumeration() {
         @Override
         public boolean hasMoreElements() {
            return idx < pages.size();
         }

         @Override
         public Object nextElement() {
            if(idx >= pages.size()) {
               throw new NoSuchElementException();
            }

            return pages.elementAt(idx++);
         }

         @Override
         public Object get(int i) {
            return pages.elementAt(i);
         }

         @Override
         public int size() {
            return pages.size();
         }

         @Override
         public void reset() {
            idx = 0;
         }

         @Override
         public void dispose() {
            pages.removeAllElements();
         }

         private int idx = 0;
      };
   }

   /**
    * Create the next page of a report; the orientation may change from page to page.
    */
   private static StylePage createPage(ReportSheet report, boolean paging) {
      Dimension pd = getPageDimension(report);
      Integer next = report.getNextOrientation();

      if(next != null && next.intValue() != report.getOrientation()) {
         pd = new Dimension(pd.height, pd.width);
      }

      StylePage page = paging ? new StylePage(pd) :
         new SingleStylePage(new Dimension(pd.width, SINGLE_PAGE_HEIGHT));

      page.setOrientation(next != null ? next.intValue() : report.getOrientation());
      return page;
   }

   /**
    * Shrink a page without paging to the bottom of its contents and a margin.
    * @param page the page.
    * @param bottom the margin below the contents, in points.
    */
   public static void shrinkPage(StylePage page, int bottom) {
      if(!(page instanceof SingleStylePage)) {
         return;
      }

      int maxY = 0;

      for(int i = 0; i < page.getPaintableCount(); i++) {
         Paintable pt = page.getPaintable(i);
         Rectangle box = pt.getBounds();

         if(box != null) {
            maxY = Math.max(maxY, box.y + box.height);
         }
      }

      Dimension pd = page.getPageDimension();
      ((SingleStylePage) page).setPageDimension(new Dimension(pd.width, maxY + bottom));
   }
}
