package fendato.analytic.adhoc.info;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.internal.info.TableElementInfo;
import fendato.report.style.Simple1;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

class TablePropertiesTest {
   /**
    * The properties of a table with a built-in style, as the element dialog
    * gets them, are applied back with the same style.
    */
   @Test
   void builtInStyleIsReadBack() throws Exception {
      TableElementInfo info = new TableElementInfo();
      info.setStyle(new Simple1());
      StringWriter out = new StringWriter();
      new TableProperties(info).writeXML(new PrintWriter(out, true));

      TableElementInfo read = new TableElementInfo();
      new TableProperties(read).parseXML(
         Tool.parseXML(new StringReader(out.toString())).getDocumentElement());
      assertTrue(read.getStyle() instanceof Simple1, out.toString());
   }
}
