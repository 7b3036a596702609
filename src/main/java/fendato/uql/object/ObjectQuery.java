package fendato.uql.object;

import fendato.uql.XDataSource;
import fendato.uql.util.HierQuery;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The object query is used to retrieve data from registered methods.
 *
 */
public class ObjectQuery extends HierQuery {
   /**
    * Constructor.
    */
   public ObjectQuery() {
      super(XDataSource.OBJECT);
   }

   /**
    * Parse XML element.
    */
   public void parseXML(Element elem) throws Exception {
      // Only the first method element is read. Without one, item keeps its current value.
      NodeList methods = Tool.getChildNodesByTagName(elem, "method");

      if(methods.getLength() > 0) {
	 item = Tool.getValue(methods.item(0));
      }
    
      // Runs after item is read, once the method name is known.
      super.parseXML(elem);
   }

   /**
    * Write the contents of this object to a stream as XML.
    * @param writer the specified writer.
    */
   public void writeXML(PrintWriter writer) throws Exception {
      writer.print("<query_object");
      super.writeXML(writer);

      if(item != null) {
	 // Written as CDATA so the name needs no escaping, and read back by parseXML through
	 // Tool.getValue.
	 writer.println("<method><![CDATA[" + item + "]]></method>");
      }

      writer.println("</query_object>");
   }
}
