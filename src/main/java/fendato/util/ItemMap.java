package fendato.util;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Set;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A named map of items in the order they were put, written as XML: an
 * &lt;entry key="..."&gt; element per item, holding the item as ItemList
 * writes it.
 */
public class ItemMap implements XMLSerializable, Serializable {
   /**
    * Create a map named "map".
    */
   public ItemMap() {
      this.name = "map";
   }

   /**
    * Set the name of the map, its XML tag.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Put an item.
    */
   public void putItem(Object key, Object val) {
      map.put(key, val);
   }

   /**
    * Put items given in pairs: key, value, key, value ...
    */
   public void putAllItems(Object[] pairs) {
      for(int i = 0; i + 1 < pairs.length; i += 2) {
         map.put(pairs[i], pairs[i + 1]);
      }
   }

   /**
    * Get an item.
    */
   public Object get(Object key) {
      return map.get(key);
   }

   /**
    * Get the keys, in the order they were put.
    */
   public Set keySet() {
      return map.keySet();
   }

   /**
    * Write the map as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<" + name + ">");

      for(Object key : map.keySet()) {
         writer.print("<entry key=\"" + Tool.escape(String.valueOf(key)) + "\">");
         ItemList.writeItem(map.get(key), writer);
         writer.print("</entry>");
      }

      writer.print("</" + name + ">");
   }

   /**
    * Read the map from XML.
    */
   public void parseXML(Element elem) throws Exception {
      name = elem.getTagName();
      map.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "entry");

      for(int i = 0; i < list.getLength(); i++) {
         Element entry = (Element) list.item(i);
         Element item = Tool.getFirstChildNode(entry);
         map.put(Tool.getAttribute(entry, "key"),
                 item == null ? Tool.getValue(entry) : ItemList.parseItem(item));
      }
   }

   private String name;
   private OrderedMap map = new OrderedMap();
}
