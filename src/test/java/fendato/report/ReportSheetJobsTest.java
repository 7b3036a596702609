package fendato.report;

import fendato.report.internal.ReportCache;
import fendato.report.internal.ReportGenerator;
import fendato.report.internal.SectionElementDef;
import fendato.report.internal.ShapePaintable;
import fendato.report.internal.SubreportElementDef;
import fendato.report.internal.TablePaintable;
import fendato.report.internal.TextElementDef;
import fendato.report.internal.TextPaintable;
import fendato.report.lens.DefaultSectionLens;
import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ReportSheetJobsTest {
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

   private static Vector pages(ReportSheet report) {
      Vector pages = new Vector();

      for(Enumeration en = ReportGenerator.generateAll(report); en.hasMoreElements();) {
         pages.add(en.nextElement());
      }

      return pages;
   }

   private static Vector texts(StylePage page) {
      Vector texts = new Vector();

      for(int i = 0; i < page.getPaintableCount(); i++) {
         if(page.getPaintable(i) instanceof TextPaintable) {
            texts.add(((TextPaintable) page.getPaintable(i)).getText());
         }
      }

      return texts;
   }

   /**
    * A section prints its header band once and its content band once per row, with the row's
    * value in the bound text; a collapsed content band isn't printed.
    */
   @Test
   void sectionBindsBandsToRows() {
      StyleSheet report = new StyleSheet();
      SectionBand header = new SectionBand(report);
      header.addText(null, "Names", new Rectangle(0, 0, 100, 15));
      SectionBand content = new SectionBand(report);
      content.addText("Name", "", new Rectangle(0, 0, 100, 15));
      SectionElementDef section = new SectionElementDef(report,
         new DefaultSectionLens(header, content, null), table(3));
      report.addElement(section);

      Vector texts = texts((StylePage) pages(report).get(0));
      assertEquals(java.util.Arrays.asList("Names", "row1", "row2", "row3"), texts);

      content.collapse();
      assertEquals(java.util.Arrays.asList("Names"), texts((StylePage) pages(report).get(0)));
   }

   /**
    * The cache lays a report out in the background; pages come in order, the listener is told
    * when all are made, and a removed report is gone.
    */
   @Test
   void reportCacheMakesPagesInBackground() throws Exception {
      ReportCache cache = new ReportCache();
      StyleSheet report = new StyleSheet();
      report.addTable(table(300));
      CountDownLatch done = new CountDownLatch(1);

      cache.process("r1", report);
      cache.addProcessListener("r1", e -> done.countDown());
      assertTrue(done.await(60, TimeUnit.SECONDS));
      assertEquals(ReportCache.DONE, cache.getProcessStatus("r1"));

      int count = cache.getPageCount("r1");
      assertEquals(pages(report).size(), count);
      assertTrue(count > 1);

      for(int i = 0; i < count; i++) {
         assertTrue(cache.getPage("r1", i).getPaintableCount() > 0, "page " + i);
      }

      cache.remove("r1");
      assertEquals(0, cache.getProcessStatus("r1"));
      assertNull(cache.getPage("r1", 0));
   }

   /**
    * An element's script runs when the element prints: in JavaScript, and in VBScript once the
    * report's script language is VBScript.
    */
   @Test
   void elementScriptsRunOnPrint() {
      StyleSheet report = new StyleSheet();
      int idx = report.addText("shown");
      report.getElement(idx).setScript("visible = false");
      report.addNewline(1);
      report.addText("kept");

      assertEquals(java.util.Arrays.asList("kept"), texts((StylePage) pages(report).get(0)));

      StyleSheet vb = new StyleSheet();
      vb.setScriptLanguage(2);
      idx = vb.addText("older");
      vb.getElement(idx).setScript("text = \"after\"");

      assertEquals(java.util.Arrays.asList("after"), texts((StylePage) pages(vb).get(0)));

      // a chart's script reads and turns off the chart's ad hoc flag (on by default)
      StyleSheet charts = new StyleSheet();
      fendato.report.internal.ChartElementDef chart =
         new fendato.report.internal.ChartElementDef(charts);
      chart.setScript("adhocEnabled = !adhocEnabled");
      charts.addElement(chart);
      pages(charts);

      assertFalse(chart.isAdhocEnabled());
   }

   /**
    * A report holds its embedded parameter sheet; a parameter sheet is a grid report of its own.
    */
   @Test
   void parameterSheetOfReport() {
      StyleSheet report = new StyleSheet();
      ParameterSheet ps = new ParameterSheet();
      ps.addElement(0, 0, new TextElementDef(ps, "Region"));
      report.setParameterSheet(ps);

      assertSame(ps, report.getParameterSheet("__EMBED_PARAMETER_SHEET__"));
      assertEquals(java.util.Arrays.asList("Region"), texts((StylePage) pages(ps).get(0)));

      ReportSheet copy = (ReportSheet) report.clone();
      assertNotSame(ps, copy.getParameterSheet("__EMBED_PARAMETER_SHEET__"));
      report.setParameterSheet(null);
      assertNull(report.getParameterSheet("__EMBED_PARAMETER_SHEET__"));
   }

   /**
    * A bean whose property was read is still saved with the library.
    */
   @Test
   void beanSavedAfterPropertyRead() throws Exception {
      BeanSheet bean = new BeanSheet();
      bean.addText("b");
      String id = bean.getElement(0).getID();
      bean.setBeanPropertyDefinition("Text", new BeanPropertyDefinition(id, "Text", String.class));
      assertEquals("b", bean.getBeanProperty("Text"));

      LibManager lib = new LibManager();
      lib.setBean("b", bean);
      lib.save(new ByteArrayOutputStream());
   }

   /**
    * A page of a subreport whose table has no rows ends.
    */
   @Test
   void emptyTableInSubreportEndsPage() {
      StyleSheet report = new StyleSheet();
      report.setSubreport(true);
      report.setMaxPages(1);
      report.addTable(table(0));

      assertEquals(1, assertTimeoutPreemptively(Duration.ofSeconds(10), () -> pages(report)).size());
   }

   /**
    * A table of header rows only prints where it stands, in a subreport and in the report.
    */
   @Test
   void headerOnlyTablePrintsInPlace() {
      StyleSheet report = new StyleSheet();
      report.setMaxPages(5);
      SubreportElementDef sub = new SubreportElementDef(report);
      StyleSheet child = new StyleSheet();
      child.addTable(table(0));
      sub.setSubreport(child);
      report.addText("before");
      report.addElement(sub);
      report.addTable(table(0));

      Vector pages = pages(report);
      StylePage page = (StylePage) pages.get(0);
      assertEquals(1, pages.size());
      assertEquals(3, page.getPaintableCount());
      assertTrue(page.getPaintable(2) instanceof TablePaintable);
   }

   /**
    * Rows and columns of a grid are removed with their elements; the grid's shapes are drawn on
    * its first page only.
    */
   @Test
   void tabularGridEditsAndShapes() {
      TabularSheet grid = new TabularSheet();
      grid.insertRows(1, 2);
      grid.insertCols(1, 1);
      grid.addElement(2, 1, new TextElementDef(grid, "last"));
      grid.removeRows(0, 2);
      grid.removeCols(0, 1);

      assertEquals(1, grid.getRowCount());
      assertEquals(1, grid.getColCount());
      assertEquals("last", ((TextElementDef) grid.getElement(0, 0, 0)).getText());

      grid.addShape(new PageLayout.Line(10, 10, 100, 10));
      grid.insertRows(1, 1);
      grid.setMinRowHeight(0, 700);
      grid.setMinRowHeight(1, 700);
      Vector pages = pages(grid);
      int[] shapes = new int[pages.size()];

      for(int p = 0; p < pages.size(); p++) {
         StylePage page = (StylePage) pages.get(p);

         for(int i = 0; i < page.getPaintableCount(); i++) {
            shapes[p] += page.getPaintable(i) instanceof ShapePaintable ? 1 : 0;
         }
      }

      assertEquals(2, pages.size());
      assertArrayEquals(new int[] {1, 0}, shapes);
   }
   /**
    * A template's onLoad script runs before the first layout, on the table the report was
    * given, and its onPrint script after it.
    */
   @Test
   void templateScriptsChangeFirstPrint() throws Exception {
      String srt = "<Report Type=\"StyleSheet\"><Version>9.1</Version>" +
         "<OnLoad><![CDATA[Text1.text = 'Loaded ' + Table1.table.length;]]></OnLoad>" +
         "<OnPrint><![CDATA[Text2.text = Text1.text + ', printed';]]></OnPrint>" +
         "<TextElement ID=\"Text1\"><![CDATA[Not loaded]]></TextElement>" +
         "<TextElement ID=\"Text2\"><![CDATA[Not printed]]></TextElement>" +
         "<TableElement ID=\"Table1\"><Table Rows=\"1\" Cols=\"1\">" +
         "<TR><TD>x</TD></TR></Table></TableElement></Report>";
      ReportSheet report = fendato.report.io.Builder.getBuilder(1,
         new java.io.ByteArrayInputStream(srt.getBytes("UTF-8"))).read(".");
      ((TableElement) report.getElement("Table1")).setTable(table(11));

      Vector texts = texts((StylePage) pages(report).get(0));
      assertEquals("Loaded 12", texts.get(0));
      assertEquals("Loaded 12, printed", texts.get(1));
   }
}
