/*
 * Checks that a list element whose value was set to null survives a round trip through a page's
 * XML. The page comes from ReportPageJobsTest.firstPage and is written with writeXML, then parsed
 * into a new StylePage. The list's painter is found by scanning the page's paintables.
 */
package fendato.report.internal;

import fendato.report.StylePage;
import fendato.report.StyleSheet;
import fendato.util.Tool;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

class ListPainterPaintableTest {
   /**
    * A list whose value was set to null is written as a page and read back
    * with its choices and an empty selection.
    */
   @Test
   void nullValueWrittenAndReadBack() throws Exception {
      StyleSheet report = new StyleSheet();
      ListElementDef list = new ListElementDef(report, "", "f", null, new Object[] {"A", "B"});
      // The values a and b pair with the labels A and B; after the null value, the read-back
      // painter is expected to offer the labels as choices and to have no selection.
      list.setValues(new Object[] {"a", "b"});
      list.setValue(null);
      report.addElement(list);

      StringWriter xml = new StringWriter();
      PrintWriter out = new PrintWriter(xml);
      ReportPageJobsTest.firstPage(report).writeXML(out);
      out.flush();
      StylePage page = new StylePage(null, 72);
      page.parseXML(Tool.parseXML(new ByteArrayInputStream(
         xml.toString().getBytes("UTF-8"))).getDocumentElement());
      ListPainter painter = null;

      // The loop keeps the last list painter it finds; the report adds only one list, so that
      // painter is the one under test.
      for(int i = 0; i < page.getPaintableCount(); i++) {
         if(page.getPaintable(i) instanceof ListPainterPaintable) {
            painter = (ListPainter) ((ListPainterPaintable) page.getPaintable(i)).getPainter();
         }
      }

      assertNotNull(painter);
      assertArrayEquals(new Object[] {"A", "B"}, painter.getChoices());
      assertEquals(0, painter.getSelectedItems().length);
   }
}
