/*
 * Maps a SOAP query to and from XML: reading takes the first "method" child as the query item
 * before the superclass parses the rest, and writing emits the item inside the query_soap element.
 */
package fendato.uql.soap;

import fendato.uql.XDataSource;
import fendato.uql.util.HierQuery;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A SoapQuery defines a SOAP query in a report.
 */
public class SoapQuery extends HierQuery {
   /**
    * Constructor.
    */
   public SoapQuery() {
      super(XDataSource.SOAP);
   }

   @Override
   public void parseXML(Element tag) throws Exception {
      NodeList mlist = Tool.getChildNodesByTagName(tag, "method");

      // Only the first method element counts; with none, item keeps its earlier value.
      if(mlist.getLength() > 0) {
         item = Tool.getValue(mlist.item(0));
      }

      super.parseXML(tag);
   }

   @Override
   public void writeXML(PrintWriter writer) throws Exception {
      writer.print("<query_soap");
      super.writeXML(writer);

      if(item != null) {
         // CDATA lets markup characters in the method text pass without escaping.
         writer.println("<method><![CDATA[" + item + "]]></method>");
      }

      writer.println("</query_soap>");
   }
}
