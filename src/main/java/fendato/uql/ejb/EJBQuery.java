package fendato.uql.ejb;

import fendato.uql.XDataSource;
import fendato.uql.util.HierQuery;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * EJBQuery is a EJB query object base on a EJB object service.
 */
public class EJBQuery extends HierQuery {
   /**
    * Constructor.
    */
   public EJBQuery() {
      super(XDataSource.EJB);
   }

   /**
    * Parse the contents of an XML element.
    * @param elem the XML element whose contents describe this object.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      NodeList items = Tool.getChildNodesByTagName(elem, "method");

      // Only the first method element is used.
      if(items.getLength() > 0) {
         item = Tool.getValue(items.item(0));
      }

      // The method is read before the parent parses the rest of the element.
      super.parseXML(elem);
   }

   /**
    * Write an XML representation of this result.
    * @param writer the output PrintWriter.
    */
   @Override
   public void writeXML(PrintWriter writer) throws Exception {
      // The opening tag is not closed here, so super.writeXML's output directly follows the
      // element name.
      writer.print("<query_ejb");
      super.writeXML(writer);

      if(item != null) {
	 // CDATA keeps the method name unescaped, and parseXML reads it back as element text.
	 writer.println("<method><![CDATA[" + item + "]]></method>");
      }

      writer.println("</query_ejb>");
   }
}
