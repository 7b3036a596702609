/*
 * Checks that a painter element's explicit size survives a trip through XML into a fresh info
 * object.
 */
package fendato.report.internal.info;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.Size;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class PainterElementInfoTest {
   /**
    * An explicit size is written to XML and read back.
    */
   @Test
   void sizeWrittenAndParsed() throws Exception {
      PainterElementInfo info = new PainterElementInfo();
      // Width 2.5 and height 1.25 are later compared with a tolerance of 1e-6.
      info.setSize(new Size(2.5, 1.25));
      StringWriter out = new StringWriter();
      info.writeXML(new PrintWriter(out, true));

      PainterElementInfo info2 = new PainterElementInfo();
      info2.parseXML(Tool.parseXML(new StringReader(out.toString())).getDocumentElement());

      // out.toString as the message shows the written XML if no size was read back.
      assertNotNull(info2.getSize(), out.toString());
      assertEquals(2.5, info2.getSize().width, 1e-6);
      assertEquals(1.25, info2.getSize().height, 1e-6);
   }
}
