package fendato.report.internal;

import fendato.report.filter.HighlightGroup;
import fendato.report.io.helper.HighlightAttrHelper;
import fendato.util.Tool;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

class HighlightAttrTest {
   /**
    * The highlight of a column whose name holds a quote and an ampersand is
    * saved and read back under that name.
    */
   @Test
   void columnNameReadsBack() throws Exception {
      HighlightAttr attr = new HighlightAttr();
      attr.setHighlightGroup("Cost & \"Tax\"", new HighlightGroup());
      StringWriter buf = new StringWriter();
      attr.writeXML(new PrintWriter(buf, true));

      HighlightAttr attr2 = (HighlightAttr) new HighlightAttrHelper().read(
         Tool.parseXML(new ByteArrayInputStream(buf.toString().getBytes("UTF-8")))
         .getDocumentElement(), null);
      assertArrayEquals(new String[] {"Cost & \"Tax\""}, attr2.getHighlightGroups());
   }
}
