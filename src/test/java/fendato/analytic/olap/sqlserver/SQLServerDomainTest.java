/*
 * Round-trips an XML for Analysis domain through its XML form: a URL with a query string is
 * written out, parsed back into a new domain, and must come out equal.
 */
package fendato.analytic.olap.sqlserver;

import fendato.util.Tool;
import org.junit.jupiter.api.Test;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;

import static org.junit.jupiter.api.Assertions.*;

/**
 * An XML for Analysis domain written as XML reads back the same.
 */
public class SQLServerDomainTest {
   @Test
   public void urlWithQueryParametersReadsBack() throws Exception {
      SQLServerDomain domain = new SQLServerDomain();
      // The & between the parameters must be escaped when written, or the parse below fails on it.
      domain.setURL("http://olap/xmla/msxisapi.dll?catalog=Sales&cube=Q1");
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      domain.writeXML(writer);
      writer.flush();

      SQLServerDomain read = new SQLServerDomain();
      read.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      assertEquals(domain.getURL(), read.getURL());
   }
}
