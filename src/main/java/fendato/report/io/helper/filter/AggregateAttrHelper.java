package fendato.report.io.helper.filter;

import fendato.report.internal.binding.AggregateAttr;
import fendato.report.io.helper.FilterAttrHelper;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads an aggregate filter (a filter tag of class aggregate) into an
 * AggregateAttr: its properties, each a property tag holding a name and a
 * value.
 */
public class AggregateAttrHelper extends FilterAttrHelper {
   @Override
   public Object read(Element elem, Object obj) throws Exception {
      AggregateAttr attr = new AggregateAttr();
      NodeList nodes = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);
         String name = Tool.getValue(Tool.getChildNodeByTagName(node, "name"));
         String value = Tool.getValue(Tool.getChildNodeByTagName(node, "value"));

         if(name != null) {
            attr.setProperty(name, value);
         }
      }

      return attr;
   }
}
