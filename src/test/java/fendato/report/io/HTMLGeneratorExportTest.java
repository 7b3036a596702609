package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * HTML export of the report of BuilderTest; HTMLGenerator waits on
 * MapPainterPaintable, which HTMLWriter names.
 */
class HTMLGeneratorExportTest {
   @Test
   void reportExportedAsHTML(@TempDir File dir) throws Exception {
      String html = new String(BuilderTest.export("HTML", dir), "UTF-8");

      assertTrue(html.toLowerCase().contains("<html"), html);
      assertTrue(html.contains("east"), html);
   }
}
