package fendato.report.internal;

import fendato.report.PageArea;
import fendato.report.PageLayout;
import fendato.report.ReportSheet;
import fendato.report.StyleConstants;
import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.report.j2d.StyleBook;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.DefaultTextLens;
import fendato.util.Tool;

import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.Printable;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Enumeration;
import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A small report laid out into pages: painted, printed, written as text,
 * with an element script.
 */
class ReportPageJobsTest {
   static StyleSheet report() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"East", 10}, {"West", 20}});
      table.setHeaderRowCount(1);

      StyleSheet report = new StyleSheet();
      report.addText("Quarterly sales");
      report.addNewline(1);
      report.addTable(table);
      return report;
   }

   static StylePage firstPage(ReportSheet report) {
      Enumeration pages = ReportGenerator.generateAll(report);
      return (StylePage) pages.nextElement();
   }

   static BufferedImage image(StylePage page) {
      BufferedImage img = new BufferedImage(page.getPageDimension().width,
         page.getPageDimension().height, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = img.createGraphics();
      g.setColor(Color.white);
      g.fillRect(0, 0, img.getWidth(), img.getHeight());
      return img;
   }

   static int ink(BufferedImage img) {
      int n = 0;

      for(int y = 0; y < img.getHeight(); y++) {
         for(int x = 0; x < img.getWidth(); x++) {
            n += img.getRGB(x, y) != Color.white.getRGB() ? 1 : 0;
         }
      }

      return n;
   }

   /**
    * The page of a report paints its text and table on an image, and prints
    * the same through the java.awt.print book.
    */
   @Test
   void paintAndPrintPage() throws Exception {
      StylePage page = firstPage(report());
      BufferedImage painted = image(page);
      Graphics2D g = painted.createGraphics();
      page.print(g);
      g.dispose();
      assertTrue(ink(painted) > 100, "text and table painted");

      Vector pages = new Vector();
      pages.add(page);
      StyleBook book = new StyleBook(pages.elements());
      BufferedImage printed = image(page);
      g = printed.createGraphics();
      assertEquals(Printable.PAGE_EXISTS,
                   book.getPrintable(0).print(g, book.getPageFormat(0), 0));
      g.dispose();
      assertEquals(ink(painted), ink(printed));
   }

   /**
    * The page written as text holds the report's text and cells in order.
    */
   @Test
   void writeText() {
      StylePage page = firstPage(report());
      StringWriter text = new StringWriter();
      TextWriter twriter = new TextWriter(page, 0) {
      };
      twriter.layoutPage();
      twriter.writePage(new PrintWriter(text, true));
      String out = text.toString();
      assertTrue(out.contains("Quarterly sales"), out);
      assertTrue(out.indexOf("East") < out.indexOf("West"), out);
   }

   /**
    * An element's script runs through the report's script environment when
    * the element prints, and may change another element by its id.
    */
   @Test
   void elementScriptChangesText() {
      StyleSheet report = new StyleSheet();
      report.addText("title");
      report.addNewline(1);
      report.addText("x");
      BaseElement title = (BaseElement) report.getElement(0);
      BaseElement total = (BaseElement) report.getElement(2);
      total.setScript(title.getID() + ".text = 'Sales ' + (1 + 2); text = 'done';");

      Vector texts = new Vector();
      StylePage page = firstPage(report);

      for(int i = 0; i < page.getPaintableCount(); i++) {
         if(page.getPaintable(i) instanceof TextPaintable) {
            texts.add(((TextPaintable) page.getPaintable(i)).getText());
         }
      }

      assertTrue(texts.contains("done"), texts.toString());
      assertEquals("Sales 3", ((TextElementDef) title).getText());
   }

   /**
    * A page written as XML reads back with an element's script that holds
    * "]]>" and a choice's warning that holds a quote and an ampersand.
    */
   @Test
   void pageXMLKeepsScriptAndWarning() throws Exception {
      StyleSheet report = new StyleSheet();
      report.addText("x");
      report.addNewline(1);
      ChoiceElementDef choice = new ChoiceElementDef(report, "c", null, "a",
                                                     new Object[] {"a", "b"});
      choice.setWarningDefault(false);
      choice.setWarningMessage("Pick \"a\" & go");
      report.addElement(choice);
      String script = "var b = [0]; var a = [[1]]; var t = a[b[0]]>0;";
      ((BaseElement) report.getElement(0)).setScript(script);

      StringWriter buf = new StringWriter();
      firstPage(report).writeXML(new PrintWriter(buf, true));
      StylePage page = new StylePage(null, 72);
      page.parseXML(fendato.util.Tool.parseXML(new java.io.ByteArrayInputStream(
         buf.toString().getBytes("UTF-8"))).getDocumentElement());
      Vector found = new Vector();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         Object pt = page.getPaintable(i);

         if(pt instanceof TextPaintable) {
            found.add(((TextPaintable) pt).getElement().getScript());
         }
         else if(pt instanceof ChoicePainterPaintable) {
            found.add(((ChoicePainter) ((ChoicePainterPaintable) pt).getPainter())
                      .getWarningMessage());
         }
      }

      assertTrue(found.contains(script), found.toString());
      assertTrue(found.contains("Pick \"a\" & go"), found.toString());
   }

   /**
    * A page written to the page archive and read back keeps texts, cells and
    * a text box holding the CDATA end, the rounded box its default corners,
    * and a list its selected values and no warning text.
    */
   @Test
   void pageArchiveRoundTrip() throws Exception {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {{"Name"}, {"x]]>y"}});
      table.setHeaderRowCount(1);
      StyleSheet report = new StyleSheet();
      report.addText("a]]>b");
      report.addNewline(1);
      report.addTable(table);
      report.addNewline(1);
      TextBoxElementDef box = new TextBoxElementDef(report, new DefaultTextLens("p]]>q"), 2, 1);
      box.setShape(2);
      report.addElement(box);
      report.addNewline(1);
      ListElementDef list = new ListElementDef(report, "", "f", null, new Object[] {"A", "B"});
      list.setValues(new Object[] {"X", "A"});
      list.setSelectedItems(new Object[] {"B"});
      list.setWarningDefault(false);
      report.addElement(list);

      StringWriter xml = new StringWriter();
      PrintWriter out = new PrintWriter(xml);
      firstPage(report).writeXML(out);
      out.flush();
      StylePage page = new StylePage(null, 72);
      page.parseXML(Tool.parseXML(new ByteArrayInputStream(
         xml.toString().getBytes("UTF-8"))).getDocumentElement());
      Vector found = new Vector();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         Object pt = page.getPaintable(i);

         if(pt instanceof TextPaintable) {
            found.add(((TextPaintable) pt).getText());
         }
         else if(pt instanceof TablePaintable) {
            found.add(((TablePaintable) pt).getTable().getObject(1, 0));
         }
         else if(pt instanceof TextPainterPaintable) {
            TextPainter painter = (TextPainter) ((TextPainterPaintable) pt).getPainter();
            found.add(painter.getText());
            assertNull(painter.getCornerSize());
         }
         else if(pt instanceof ListPainterPaintable) {
            ListPainter painter = (ListPainter) ((ListPainterPaintable) pt).getPainter();
            found.add(painter.getSelectedItems()[0]);
            assertNull(painter.getWarningMessage());
         }
      }

      assertEquals(java.util.Arrays.asList("a]]>b", "x]]>y", "p]]>q", "A"), found);
   }

   /**
    * A page layout of the other orientation turns the next page: all pages
    * laid out at once give it the swapped size and that orientation.
    */
   @Test
   void pageLayoutTurnsNextPage() {
      StyleSheet report = new StyleSheet();
      report.addText("portrait");
      PageLayout layout = new PageLayout(new PageArea[0]);
      layout.setOrientation(StyleConstants.LANDSCAPE);
      report.addPageLayout(layout);
      report.addText("landscape");

      Enumeration pages = ReportGenerator.generateAll(report);
      StylePage page1 = (StylePage) pages.nextElement();
      StylePage page2 = (StylePage) pages.nextElement();
      assertEquals(StyleConstants.PORTRAIT, page1.getOrientation());
      assertEquals(StyleConstants.LANDSCAPE, page2.getOrientation());
      assertTrue(page2.getPageDimension().width > page2.getPageDimension().height);
   }

   /**
    * A text that starts after another on a line and wraps: its first line
    * follows the head, the lines after it start at the left, and none runs
    * past the right margin.
    */
   @Test
   void wrappedTextStaysInArea() {
      StyleSheet report = new StyleSheet();
      StringBuilder words = new StringBuilder();

      for(int i = 0; i < 60; i++) {
         words.append("word ").append(i).append(' ');
      }

      report.addText("Lead text ");
      report.addText(words.toString());
      StylePage page = firstPage(report);
      int right = page.getPageDimension().width - (int) (report.getMargin().right * 72);
      int texts = 0;

      for(int i = 0; i < page.getPaintableCount(); i++) {
         if(page.getPaintable(i) instanceof TextPaintable) {
            java.awt.Rectangle b = page.getPaintable(i).getBounds();
            assertTrue(b.x + b.width <= right + 1, b + " right of " + right);
            texts++;
         }
      }

      assertTrue(texts >= 3, "the lead, the first line and the wrapped lines");
   }
}
