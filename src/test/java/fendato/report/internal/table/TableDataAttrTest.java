/*
 * Tests per-data-path table formats: a TableDataAttr written to XML, parsed back and applied as a
 * filter over a small sales table, format type lookup and merging, and runtime formats that are
 * kept out of the saved XML.
 */
package fendato.report.internal.table;

import fendato.report.TableDataPath;
import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.util.Tool;
import org.junit.jupiter.api.Test;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.*;

class TableDataAttrTest {
   /**
    * One header row and three detail rows; the 0 in row 2 and the repeated "West" in rows 2 and 3
    * feed the zero and duplicate suppression checks.
    */
   static DefaultTableLens sales() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"},
         {"East", 1234.5},
         {"West", 0},
         {"West", 20}});
      table.setHeaderRowCount(1);
      return table;
   }

   /**
    * Each call builds a new path, so the lookups below find a format through an equal path rather
    * than the same object.
    */
   static TableDataPath detail(String col) {
      return new TableDataPath(-1, TableDataPath.DETAIL, "string", new String[] {col});
   }

   /**
    * A table's formats by data path, saved with the report and read back,
    * format its cells: the cell path's format first, else the column's.
    */
   @Test
   void formatsByDataPathReadBack() throws Exception {
      // US is set so the grouping and decimal signs match the expected strings, and the finally
      // block restores the old default.
      Locale old = Locale.getDefault();
      Locale.setDefault(Locale.US);

      try {
         TableFormat money = new TableFormat();
         money.format = "DecimalFormat";
         money.format_spec = "#,##0.00";
         money.suppressIfZero = true;
         TableFormat region = new TableFormat();
         region.foreground = Color.red;
         region.suppressIfDuplicate = true;
         TableDataPath column = detail("Region");
         // Makes the Region path a column path, the fallback used for cells whose own path has no
         // format.
         column.setCol(true);

         TableDataAttr attr = new TableDataAttr();
         attr.getFormatAttr().setFormat(detail("Sales"), money);
         attr.getFormatAttr().setFormat(column, region);

         StringWriter out = new StringWriter();
         attr.writeXML(new PrintWriter(out, true));
         // The written XML is parsed with the standard DOM parser, and its root element is handed
         // to parseXML.
         Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader(out.toString()))).getDocumentElement();
         TableDataAttr attr2 = new TableDataAttr();
         attr2.parseXML(elem);

         TableLens table = attr2.createFilter(sales());
         assertEquals("Sales", table.getObject(0, 1));
         // Traced: 1234.5 becomes "1,234.50", the 0 in row 2 is suppressed to null, 20 becomes
         // "20.00", and the header cell at row 0 stays unformatted.
         assertEquals("1,234.50", table.getObject(1, 1));
         assertNull(table.getObject(2, 1));
         assertEquals("20.00", table.getObject(3, 1));
         // Row 2's "West" shows, but row 3's equal "West" is suppressed as a duplicate of the row
         // above it; the red comes from the column format.
         assertEquals("West", table.getObject(2, 0));
         assertNull(table.getObject(3, 0));
         assertEquals(Color.red, table.getForeground(1, 0));
      }
      finally {
         Locale.setDefault(old);
      }
   }

   /**
    * Format types and patterns: a wrong pattern gives no format (the
    * server rejects it), a message format takes the value as its argument.
    */
   @Test
   void formatTypes() {
      // A malformed decimal pattern and an unknown type name both give null.
      assertNull(TableFormat.getFormat("DecimalFormat", "#.#.#,,0", Locale.US));
      assertNull(TableFormat.getFormat("NoSuchFormat", "0"));
      // GregorianCalendar months start at zero, so month 11 prints as 12.
      assertEquals("2026-12-17", TableFormat.getFormat("DateFormat", "yyyy-MM-dd", Locale.US)
                   .format(new java.util.GregorianCalendar(2026, 11, 17).getTime()));

      TableFormat msg = new TableFormat();
      msg.format = "MessageFormat";
      msg.format_spec = "[{0}]";
      TableFormatAttr attr = new TableFormatAttr();
      attr.setFormat(detail("Region"), msg);
      // The message format takes the cell value as argument 0, so "East" becomes "[East]".
      assertEquals("[East]", attr.createFilter(sales()).getObject(1, 0));

      TableFormat merged = new TableFormat();
      merged.foreground = Color.blue;
      // Merging keeps the blue foreground already set and takes the format type and spec from msg.
      merged.merge(msg);
      assertEquals(Color.blue, merged.foreground);
      assertEquals("MessageFormat", merged.format);
      assertTrue(Tool.equals("[{0}]", merged.format_spec));
   }

   /**
    * A format made at runtime (a localized header) is not saved and
    * clear(true) removes only it.
    */
   @Test
   void runtimeFormatsAreNotSaved() {
      TableFormatAttr attr = new TableFormatAttr();
      TableFormat saved = new TableFormat();
      TableFormat local = new TableFormat();
      local.format = "MessageFormat";
      attr.setFormat(detail("Sales"), saved);
      // The third argument true records the format as runtime only.
      attr.setFormat(detail("Region"), local, true);
      assertTrue(attr.isRuntimeFormat(detail("Region")));
      assertFalse(attr.isRuntimeFormat(detail("Sales")));

      StringWriter out = new StringWriter();
      attr.writeXML(new PrintWriter(out, true));
      assertTrue(out.toString().contains("Sales"));
      assertFalse(out.toString().contains("Region"));

      // clear(true) drops only the runtime format; the saved one is still found through a fresh
      // path.
      attr.clear(true);
      assertSame(saved, attr.getFormat(detail("Sales")));
      assertNull(attr.getFormat(detail("Region")));
   }
}
