package fendato.uql.xml;

import fendato.uql.XDataSource;
import fendato.uql.util.HierQuery;
import java.io.PrintWriter;

/**
 * XMLQuery is a query on an XML data source: a request, and the path and
 * columns selected from the XML it returns.
 */
public class XMLQuery extends HierQuery {
   /**
    * Create an XML query.
    */
   public XMLQuery() {
      super(XDataSource.XML);
   }

   @Override
   public void writeXML(PrintWriter writer) throws Exception {
      writer.print("<query_xml");

      if(getRequest() != null) {
         setAttribute("request", getRequest());
      }

      super.writeXML(writer);
      writer.println("</query_xml>");
   }

   @Override
   public void parseXML(org.w3c.dom.Element elem) throws Exception {
      String request = elem.getAttribute("request");

      if(request != null && request.length() > 0) {
         setRequest(request);
      }

      super.parseXML(elem);
   }
}
