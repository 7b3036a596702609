package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Export of the report of BuilderTest in the RTF layout format.
 */
class GeneratorExportTest {
   @Test
   void reportExportedAsRTFLayout() throws Exception {
      String rtf = new String(BuilderTest.export("RTF_LAYOUT", null), "ISO-8859-1");

      assertTrue(rtf.startsWith("{\\rtf"), rtf);
      assertTrue(rtf.contains("east"), rtf);
   }
}
