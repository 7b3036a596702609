package fendato.report.io;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.StyleSheet;
import fendato.report.internal.ImageElementDef;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipFile;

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

   /**
    * With a file (not a folder) as the data output, the images go into a
    * zip archive that is complete once the export ends.
    */
   @Test
   void imagesZippedIntoAFile(@TempDir File dir) throws Exception {
      StyleSheet sheet = (StyleSheet) BuilderTest.read(("<Report Type=\"StyleSheet\">" +
         "<Version>9.1</Version></Report>").getBytes("UTF-8"));
      ImageElementDef image = new ImageElementDef(sheet);
      image.setEmbedded(true);
      image.setImage(new BufferedImage(30, 20, BufferedImage.TYPE_INT_RGB));
      sheet.addElement(image);
      File data = new File(dir, "images.zip");

      Builder.getBuilder(Builder.getType("HTML"), new ByteArrayOutputStream(), data).write(sheet);

      try(ZipFile zip = new ZipFile(data)) {
         assertTrue(zip.size() > 0);
      }
   }
}
