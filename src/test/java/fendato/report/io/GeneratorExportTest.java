/*
 * RTF layout export tests that reuse BuilderTest's template reader and export helper: a plain
 * export of the shared report, a page header with an unclosed page placeholder, and a long text
 * hyperlink.
 */
package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Export of the report of BuilderTest in the RTF layout format.
 */
class GeneratorExportTest {
   @Test
   void reportExportedAsRTFLayout() throws Exception {
      // ISO-8859-1 keeps each output byte as one char.
      String rtf = new String(BuilderTest.export("RTF_LAYOUT", null), "ISO-8859-1");

      assertTrue(rtf.startsWith("{\\rtf"), rtf);
      assertTrue(rtf.contains("east"), rtf);
   }

   /**
    * A page header whose page placeholder has no closing brace is written
    * as text, once.
    */
   @Test
   void headerWithUnclosedPlaceholderExportedAsRTFLayout() throws Exception {
      String srt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Report Type=\"StyleSheet\">" +
         "<Version>9.1</Version><Header Type=\"256\"><TextElement ID=\"Text9\">" +
         "<![CDATA[Sales {page]]></TextElement></Header></Report>";
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      Builder.getBuilder(Builder.getType("RTF_LAYOUT"), out)
         .write(BuilderTest.read(srt.getBytes("UTF-8")));
      String rtf = out.toString("ISO-8859-1");

      // The regex matches the literal "Sales \{page" with the RTF-escaped brace; limit -1 keeps
      // trailing empty pieces, so one match gives two pieces and a count of 1, and a doubled
      // header would give 2.
      assertEquals(1, rtf.split("Sales \\\\\\{page", -1).length - 1, rtf);
   }

   /**
    * A text hyperlink longer than forty characters is written whole.
    */
   @Test
   void longTextHyperlinkExportedAsRTFLayout() throws Exception {
      String url = "http://localhost/reports/sales/quarterly/summary.html";
      String srt = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Report Type=\"StyleSheet\">" +
         "<Version>9.1</Version><TextElement ID=\"Text1\"><Hyperlink Link=\"" + url +
         "\" LinkType=\"1\"/><![CDATA[Sales]]></TextElement></Report>";
      ByteArrayOutputStream out = new ByteArrayOutputStream();

      Builder.getBuilder(Builder.getType("RTF_LAYOUT"), out)
         .write(BuilderTest.read(srt.getBytes("UTF-8")));
      String rtf = out.toString("ISO-8859-1");

      // The whole URL, over forty characters long, must sit inside the field braces.
      assertTrue(rtf.contains("{HYPERLINK " + url + "}"), rtf);
   }
}
