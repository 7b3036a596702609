/*
 * Runs StyleSheets and other sheet kinds through ReportGenerator.generateAll and checks the
 * StylePages it yields. The tests cover a table flowing over pages, page breaks and
 * keep-with-next, printing onto a PrintJob, a chart's default size, tabular, meta and bean sheets,
 * and an empty text. The helpers build a two-column table with one header row, drain the page
 * enumeration into a Vector, and count the paintables of a given class on a page. Most tests find
 * their output by scanning a page's paintables for TextPaintables with a known text.
 */
package fendato.report;

import fendato.report.internal.ReportGenerator;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextPaintable;
import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class StyleSheetLayoutTest {
   /**
    * The lens has rows + 1 rows because row 0 is the header; data row r holds "row" + r and r *
    * 10, so row 3 holds "row3" and 30.
    */
   private static DefaultTableLens table(int rows) {
      DefaultTableLens lens = new DefaultTableLens(rows + 1, 2);
      lens.setHeaderRowCount(1);
      lens.setObject(0, 0, "Name");
      lens.setObject(0, 1, "Total");

      for(int r = 1; r <= rows; r++) {
         lens.setObject(r, 0, "row" + r);
         lens.setObject(r, 1, Integer.valueOf(r * 10));
      }

      return lens;
   }

   /**
    * Draining the enumeration into a Vector lets the tests count pages and index them.
    */
   private static Vector pages(ReportSheet report) {
      Vector pages = new Vector();
      Enumeration en = ReportGenerator.generateAll(report);

      while(en.hasMoreElements()) {
         pages.add(en.nextElement());
      }

      return pages;
   }

   /**
    * isInstance also counts subclasses of type.
    */
   private static int count(StylePage page, Class type) {
      int n = 0;

      for(int i = 0; i < page.getPaintableCount(); i++) {
         n += type.isInstance(page.getPaintable(i)) ? 1 : 0;
      }

      return n;
   }

   /**
    * A long table flows over pages; each page repeats the header and carries the page footer.
    */
   @Test
   void tableFlowsOverPagesWithHeaderAndFooter() {
      StyleSheet report = new StyleSheet();
      report.addText("Sales");
      report.addNewline(1);
      // 200 data rows are meant to overflow one page, which the first assertion checks.
      report.addTable(table(200));
      // {P} is expected to become each page's number, matched below as "Page 1", "Page 2" and so
      // on.
      report.addFooterText("Page {P}");

      Vector pages = pages(report);

      assertTrue(pages.size() > 1, "pages: " + pages.size());

      for(int i = 0; i < pages.size(); i++) {
         StylePage page = (StylePage) pages.get(i);
         // Each page holds exactly one table paintable, one slice of the flowing table.
         assertEquals(1, count(page, TablePaintable.class), "table part on page " + i);
         boolean footer = false;

         for(int k = 0; k < page.getPaintableCount(); k++) {
            Paintable pt = page.getPaintable(k);

            // Page numbers start at 1 while the index i starts at 0.
            if(pt instanceof TextPaintable && ("Page " + (i + 1)).equals(
               ((TextPaintable) pt).getText()))
            {
               footer = true;
            }
         }

         assertTrue(footer, "footer on page " + (i + 1));
      }
   }

   /**
    * A page break ends the page; a text kept with the next element moves with it.
    */
   @Test
   void pageBreakAndKeepWithNext() {
      StyleSheet report = new StyleSheet();
      report.addText("first");
      report.addPageBreak();
      report.addText("second");

      assertEquals(2, pages(report).size());

      // a caption between two tables goes to the next page with the table it keeps with
      for(int k = 0; k < 2; k++) {
         StyleSheet keep = new StyleSheet();
         keep.addTable(table(40));
         // addText returns the element's index, which getElement takes.
         int idx = keep.addText("caption");
         keep.getElement(idx).setKeepWithNext(k == 1);
         keep.addNewline(1);
         keep.addTable(table(30));

         Vector pages = pages(keep);
         // Both passes need at least two pages, or get(1) throws.
         StylePage second = (StylePage) pages.get(1);
         Paintable top = second.getPaintable(0);
         boolean moved = top instanceof TextPaintable &&
            "caption".equals(((TextPaintable) top).getText());

         // The caption opens page 2 only when it is kept with the table after it.
         assertEquals(k == 1, moved, "caption kept with the table: " + (k == 1));
      }
   }

   /**
    * Printing lays every page out first and paints each on a graphics of the print job.
    */
   @Test
   void printOnPrintJob() {
      StyleSheet report = new StyleSheet();
      report.addText("printed");
      report.addPageBreak();
      report.addTable(table(3));

      java.util.List<java.awt.image.BufferedImage> images = new java.util.ArrayList<>();
      // Each getGraphics call makes a fresh white 612 by 792 image and records it, so
      // images.size() counts the pages the report asked for.
      java.awt.PrintJob job = new java.awt.PrintJob() {
         public java.awt.Graphics getGraphics() {
            java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(612, 792,
               java.awt.image.BufferedImage.TYPE_INT_RGB);
            java.awt.Graphics g = img.getGraphics();
            g.setColor(java.awt.Color.white);
            g.fillRect(0, 0, 612, 792);
            g.setColor(java.awt.Color.black);
            images.add(img);
            return g;
         }
         public Dimension getPageDimension() { return new Dimension(612, 792); }
         public int getPageResolution() { return 72; }
         public boolean lastPageFirst() { return false; }
         public void end() { }
      };

      report.print(job);

      // The page break yields two pages, each painted on its own graphics.
      assertEquals(2, images.size());
      boolean ink = false;
      java.awt.image.BufferedImage first = images.get(0);

      // Scans x 72 to 199 and y 72 to 89 for any non-white pixel, starting at the 1-inch margin;
      // the mask drops the alpha byte that getRGB returns.
      for(int x = 72; x < 200 && !ink; x++) {
         for(int y = 72; y < 90 && !ink; y++) {
            ink = (first.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF;
         }
      }

      assertTrue(ink, "text painted at the top left of page 1");
   }

   /**
    * A chart given no size takes the size its painter asks for, a share of
    * the printable width (a 1-inch margin leaves 468 points): it is laid out
    * at that size and painted.
    */
   @Test
   void chartWithoutSizeTakesPrintableWidth() {
      StyleSheet report = new StyleSheet();
      report.addElement(new fendato.report.internal.ChartElementDef(report,
         new fendato.report.lens.DefaultChartLens(new String[] {"east", "west"},
         new Number[][] {{10, 20}})));
      StylePage page = (StylePage) pages(report).get(0);
      Paintable chart = page.getPaintable(0);

      // 612 minus two margins of 72 gives 468, and the height of 234 is half of that; each check
      // allows 3 points either way.
      assertEquals(468, chart.getBounds().width, 3);
      assertEquals(234, chart.getBounds().height, 3);

      java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(612, 792,
         java.awt.image.BufferedImage.TYPE_INT_RGB);
      java.awt.Graphics g = img.getGraphics();
      g.setColor(java.awt.Color.white);
      g.fillRect(0, 0, 612, 792);
      chart.paint(g);
      int ink = 0;

      // The scan covers the 468 by 234 area at (72, 72) where the chart was laid out.
      for(int x = 72; x < 540; x++) {
         for(int y = 72; y < 306; y++) {
            // getRGB gives -1 for opaque white, so every other pixel counts as ink.
            ink += img.getRGB(x, y) != -1 ? 1 : 0;
         }
      }

      assertTrue(ink > 2000, "ink: " + ink);
   }

   /**
    * A tabular sheet prints each cell as its own area; a meta style sheet creates plain
    * reports; a bean sheet copies its elements.
    */
   @Test
   void otherSheets() {
      TabularSheet grid = new TabularSheet();
      grid.splitCols(0, 0, 2);
      // Each text goes in its own cell of row 0, (0, 0) and (0, 1).
      grid.addElement(0, 0, new fendato.report.internal.TextElementDef(grid, "left"));
      grid.addElement(0, 1, new fendato.report.internal.TextElementDef(grid, "right"));
      StylePage page = (StylePage) pages(grid).get(0);
      int lx = -1, rx = -1;

      for(int i = 0; i < page.getPaintableCount(); i++) {
         Paintable pt = page.getPaintable(i);

         if(pt instanceof TextPaintable) {
            String text = ((TextPaintable) pt).getText();
            lx = "left".equals(text) ? pt.getBounds().x : lx;
            rx = "right".equals(text) ? pt.getBounds().x : rx;
         }
      }

      // The right text starts more than 100 points right of the left one, so the two cells are
      // laid out as separate areas.
      assertTrue(lx >= 0 && rx > lx + 100, lx + " " + rx);

      MetaStyleSheet meta = new MetaStyleSheet();
      meta.addText("t");
      // The created report is a plain StyleSheet that records the template name and holds elements
      // under the meta sheet's IDs.
      ReportSheet made = meta.createReport("meta.srt");
      assertEquals(StyleSheet.class, made.getClass());
      assertEquals("meta.srt", made.getMetaTemplate());
      assertTrue(made.getElement(meta.getElement(0).getID()) != null);

      MetaTabularSheet mgrid = new MetaTabularSheet();
      mgrid.splitRows(0, 0, 2);
      mgrid.addElement(1, 0, new fendato.report.internal.TextElementDef(mgrid, "cell"));
      // The created grid has the meta grid's two rows, and cell (1, 0) holds a copy of its
      // element, not the same object.
      TabularSheet made2 = (TabularSheet) mgrid.createReport("grid.srt");
      assertEquals(2, made2.getRowCount());
      assertEquals(1, made2.getElementCount(1, 0));
      assertNotSame(mgrid.getElement(1, 0, 0), made2.getElement(1, 0, 0));

      BeanSheet bean = new BeanSheet();
      bean.addText("b");
      // The clone holds its own copies of the elements, the same number as the original.
      BeanSheet copy = (BeanSheet) bean.clone();
      assertNotSame(bean.getElement(0), copy.getElement(0));
      assertEquals(1, copy.getElementCount());
   }

   /**
    * An empty text takes no room; the text after it prints on the first page.
    */
   @Test
   void emptyTextPrints() {
      StyleSheet report = new StyleSheet();
      report.addText("");
      report.addText("after");

      Vector pages = pages(report);
      StylePage page = (StylePage) pages.get(0);
      boolean after = false;

      for(int k = 0; k < page.getPaintableCount(); k++) {
         Paintable pt = page.getPaintable(k);
         after |= pt instanceof TextPaintable && "after".equals(((TextPaintable) pt).getText());
      }

      // The empty text takes no room, so "after" fits on a single page.
      assertEquals(1, pages.size());
      assertTrue(after, "text after the empty text");
   }
}
