/*
 * Writes an image element's info to XML and parses it into a fresh info, checking that the image
 * location's path and path type come back.
 */
package fendato.report.internal.info;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.internal.ImageLocation;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class ImageElementInfoTest {
   /**
    * The image location is written to XML and read back.
    */
   @Test
   void imageLocationWrittenAndParsed() throws Exception {
      ImageElementInfo info = new ImageElementInfo();
      ImageLocation loc = new ImageLocation("");
      loc.setPath("/images/logo.png");
      loc.setPathType(ImageLocation.RESOURCE);
      info.setImageLocation(loc);
      StringWriter out = new StringWriter();
      // The written XML also serves as the first assertion's failure message, to show what was
      // saved.
      info.writeXML(new PrintWriter(out, true));

      ImageElementInfo info2 = new ImageElementInfo();
      // Tool.parseXML reads the text as a document; its root element is what the info's parseXML
      // takes.
      info2.parseXML(Tool.parseXML(new StringReader(out.toString())).getDocumentElement());

      assertNotNull(info2.getImageLocation(), out.toString());
      assertEquals("/images/logo.png", info2.getImageLocation().getPath());
      assertEquals(ImageLocation.RESOURCE, info2.getImageLocation().getPathType());
   }
}
