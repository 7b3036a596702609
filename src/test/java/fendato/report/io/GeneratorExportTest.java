package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.apache.poi.hslf.usermodel.SlideShow;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Export of the report of BuilderTest in the formats whose writers wait on
 * other parts (HTMLGenerator on the server classes HTMLWriter reaches,
 * RTFGenerator and RTFFormatter on SpanTableLens, PPTGenerator on
 * Common.paint).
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
   void reportExportedAsRTFTextAndLayout() throws Exception {
      for(String format : new String[] {"RTF", "RTF_LAYOUT"}) {
         String rtf = new String(export(format, null), "ISO-8859-1");

         assertTrue(rtf.startsWith("{\\rtf"), format + ": " + rtf);
         assertTrue(rtf.contains("east"), format + ": " + rtf);
      }
   }

   @Test
   void reportExportedAsPowerPointIsReadByPOI() throws Exception {
      SlideShow ppt = new SlideShow(new ByteArrayInputStream(export("PPT", null)));
      assertTrue(ppt.getSlides().length >= 1);
   }
}
