package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export of the report of BuilderTest in the formats whose writers wait on
 * other parts (HTMLGenerator on MapPainterPaintable, which HTMLWriter
 * names; RTFGenerator on SpanTableLens).
 */
class GeneratorExportTest {
   private static byte[] export(String format, Object option) throws Exception {
      return BuilderTest.export(format, option);
   }

   @Test
   void reportExportedAsHTML(@TempDir File dir) throws Exception {
      String html = new String(export("HTML", dir), "UTF-8");

      assertTrue(html.toLowerCase().contains("<html"), html);
      assertTrue(html.contains("east"), html);
   }

   @Test
   void reportExportedAsRTFLayout() throws Exception {
      String rtf = new String(export("RTF_LAYOUT", null), "ISO-8859-1");

      assertTrue(rtf.startsWith("{\\rtf"), rtf);
      assertTrue(rtf.contains("east"), rtf);
   }
}
