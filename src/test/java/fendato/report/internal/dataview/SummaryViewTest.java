package fendato.report.internal.dataview;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.jupiter.api.Assertions.*;

class SummaryViewTest {
   /**
    * A summary view named with quotes and an ampersand is saved as XML that
    * parses back to the same name.
    */
   @Test
   void nameWithQuotesParsesBack() throws Exception {
      SummaryView view = new SummaryView();
      view.setName("Sales \"East\" & West");
      StringWriter out = new StringWriter();
      PrintWriter writer = new PrintWriter(out);
      view.writeXML(writer);
      writer.flush();
      Element elem = DocumentBuilderFactory.newInstance().newDocumentBuilder()
         .parse(new InputSource(new StringReader(out.toString()))).getDocumentElement();
      SummaryView read = new SummaryView();
      read.parseXML(elem);
      assertEquals("Sales \"East\" & West", read.getName());
   }
}
