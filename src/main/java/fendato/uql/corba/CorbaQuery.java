package fendato.uql.corba;

import fendato.uql.XDataSource;
import fendato.uql.util.HierQuery;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A CorbaQuery represents a request to a CORBA data source.
 */
public class CorbaQuery extends HierQuery {
   /**
    * Constructor Creates a CorbaQuery using the specified data source.
    */
   public CorbaQuery() {
      super(XDataSource.CORBA);
   }

   /**
    * Parse the request element.
    * @param root the specified XML element.
    */
   @Override
   public void parseXML(Element root) throws Exception {
      NodeList nodes =
         Tool.getChildNodesByTagName(root, "method");

      // Only the first method element is read, as its text value.
      if(nodes.getLength() > 0) {
         this.item = Tool.getValue(nodes.item(0));
      }

      // The method name is read before the base class parses the rest.
      super.parseXML(root);
   }

   /**
    * Generate XML expression.
    * @param output the output writer.
    */
   @Override
   public void writeXML(PrintWriter output) throws Exception {
      output.print("<query_corba");

      // The start tag is left open here; this method never writes its closing bracket.
      super.writeXML(output);

      if(item != null) {
         // The method name is wrapped in CDATA, so it is written without escaping.
         output.println("<method><![CDATA[" + item + "]]></method>");
      }

      output.println("</query_corba>");
   }
}
