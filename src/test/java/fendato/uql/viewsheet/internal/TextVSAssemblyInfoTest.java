package fendato.uql.viewsheet.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.viewsheet.TextVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The text of a text assembly is saved with its viewsheet and read back
 * as the user entered it.
 */
class TextVSAssemblyInfoTest {
   @Test
   void textHoldingTheCDATAEndIsReadBack() throws Exception {
      Viewsheet vs = new Viewsheet();
      TextVSAssembly text = new TextVSAssembly(vs, "Text1");
      // as a new text event sets it: the text and the output value
      text.setTextValue("a[b[0]]>1");
      text.setValue("a[b[0]]>1");
      vs.addAssembly(text);

      StringWriter buf = new StringWriter();
      vs.writeXML(new PrintWriter(buf, true));
      Viewsheet vs2 = new Viewsheet();
      vs2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      assertEquals("a[b[0]]>1", ((TextVSAssembly) vs2.getAssembly("Text1")).getTextValue());
   }
}
