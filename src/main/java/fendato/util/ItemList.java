package fendato.util;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.util.Collection;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A named list of items, written as XML. An item is written as
 * &lt;item class="..."&gt; holding its own XML if it is XMLSerializable, else
 * as &lt;item type="..."&gt; holding its data string.
 */
public class ItemList implements XMLSerializable, DataSerializable, Serializable {
   /**
    * Create a list named "list".
    */
   public ItemList() {
      this("list");
   }

   /**
    * Create a list with a name (its XML tag).
    */
   public ItemList(String name) {
      this.name = name;
   }

   /**
    * Add an item.
    */
   public void addItem(Object item) {
      items.add(item);
   }

   /**
    * Add the items of a collection.
    */
   public void addAllItems(Collection coll) {
      items.addAll(coll);
   }

   /**
    * Get the item at an index.
    */
   public Object getItem(int idx) {
      return items.get(idx);
   }

   /**
    * Get the number of items.
    */
   public int size() {
      return items.size();
   }

   /**
    * Get the number of items.
    */
   public int getSize() {
      return items.size();
   }

   /**
    * Get the items as an array.
    */
   public Object[] toArray() {
      return items.toArray();
   }

   /**
    * Write the list as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<" + name + ">");

      for(int i = 0; i < items.size(); i++) {
         writeSerializableObject(items.get(i), writer);
      }

      writer.print("</" + name + ">");
   }

   /**
    * Write an item as XML.
    */
   protected void writeSerializableObject(Object val, PrintWriter writer) {
      writeItem(val, writer);
   }

   /**
    * Read the list from XML.
    */
   public void parseXML(Element elem) throws Exception {
      name = elem.getTagName();
      items.clear();
      NodeList list = elem.getChildNodes();

      for(int i = 0; i < list.getLength(); i++) {
         if(list.item(i) instanceof Element) {
            items.add(parseItem((Element) list.item(i)));
         }
      }
   }

   /**
    * Write the list as data: its name, the count of items, then each item as
    * a kind (0 null, 1 value, 2 object) and text: the data type and data
    * string of a value, the class and XML of an object.
    */
   public void writeData(DataOutputStream output) throws IOException {
      output.writeUTF(name);
      output.writeInt(items.size());

      for(int i = 0; i < items.size(); i++) {
         Object val = items.get(i);

         if(val == null) {
            output.writeByte(0);
         }
         else if(val instanceof XMLSerializable) {
            StringWriter buf = new StringWriter();
            PrintWriter writer = new PrintWriter(buf);
            ((XMLSerializable) val).writeXML(writer);
            writer.flush();
            Class cls = val instanceof CustomXMLSerializable ?
               ((CustomXMLSerializable) val).getSerializedClass() : val.getClass();
            output.writeByte(2);
            output.writeUTF(cls.getName());
            writeText(output, buf.toString());
         }
         else {
            output.writeByte(1);
            output.writeUTF(Tool.getDataType(val));
            writeText(output, Tool.getDataString(val));
         }
      }
   }

   /**
    * Write a text of any length: the count of its UTF-8 bytes, then the bytes.
    */
   private static void writeText(DataOutputStream output, String text)
      throws IOException
   {
      byte[] data = text.getBytes("UTF-8");
      output.writeInt(data.length);
      output.write(data);
   }

   /**
    * Write a value as an item element.
    */
   static void writeItem(Object val, PrintWriter writer) {
      if(val instanceof XMLSerializable) {
         Class cls = val instanceof CustomXMLSerializable ?
            ((CustomXMLSerializable) val).getSerializedClass() : val.getClass();
         writer.print("<item class=\"" + cls.getName() + "\">");
         ((XMLSerializable) val).writeXML(writer);
         writer.print("</item>");
      }
      else if(val == null) {
         writer.print("<item null=\"true\"/>");
      }
      else {
         writer.print("<item type=\"" + Tool.getDataType(val) + "\"><![CDATA[" +
                      Tool.getDataString(val).replace("]]>", "]]]]><![CDATA[>") +
                      "]]></item>");
      }
   }

   /**
    * Read a value from an item element. An element with no class or type
    * gives its text.
    */
   static Object parseItem(Element elem) throws Exception {
      String cls = Tool.getAttribute(elem, "class");

      if("true".equals(Tool.getAttribute(elem, "null"))) {
         return null;
      }

      if(cls != null) {
         XMLSerializable obj = (XMLSerializable)
            Class.forName(cls).getDeclaredConstructor().newInstance();
         obj.parseXML(Tool.getFirstChildNode(elem));
         return obj;
      }

      String val = Tool.getValue(elem);
      String type = Tool.getAttribute(elem, "type");
      return type == null ? val : Tool.getData(type, val == null ? "" : val);
   }

   /**
    * The name of the list, its XML tag.
    */
   protected String name;
   /**
    * The items.
    */
   protected Vector items = new Vector();
}
