package fendato.report.composition;

import fendato.uql.asset.AssetObject;
import fendato.util.DataSerializable;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AssetContainer is the base of the events and commands that travel between
 * a worksheet or viewsheet client and the server. It keeps its values in a
 * map and writes them, with its class name, as XML or as data, so that the
 * other side rebuilds it by class name.
 */
public abstract class AssetContainer implements AssetObject, DataSerializable {
   /**
    * Create an asset container from its XML element: an instance of the class
    * the element names, filled with the element's contents.
    * @param elem the element written by <tt>writeXML</tt>.
    * @return the asset container.
    */
   public static AssetContainer createAssetContainer(Element elem)
      throws Exception
   {
      String cls = Tool.getAttribute(elem, "class");

      if(cls == null) {
         throw new Exception("Missing asset container class: " +
                             elem.getTagName());
      }

      AssetContainer container = (AssetContainer)
         getClass(cls, AssetContainer.class).getConstructor().newInstance();
      container.parseXML(elem);
      return container;
   }

   /**
    * Put a value. A null value removes the key.
    * @param key the key.
    * @param val the value.
    */
   public void put(String key, Object val) {
      if(val == null) {
         map.remove(key);
      }
      else {
         map.put(key, val);
      }
   }

   /**
    * Get the value of a key.
    * @param key the key.
    * @return the value, or null if none.
    */
   public Object get(String key) {
      return key == null ? null : map.get(key);
   }

   /**
    * Remove the value of a key.
    * @param key the key.
    * @return the removed value.
    */
   public Object remove(String key) {
      return map.remove(key);
   }

   /**
    * Get the keys.
    */
   public Enumeration keys() {
      return map.keys();
   }

   /**
    * Check if this container is of the same class as another object.
    * @param obj the specified object.
    * @return <tt>true</tt> if the object is a container of the same class.
    */
   public boolean equals0(Object obj) {
      return obj != null && obj.getClass() == getClass();
   }

   /**
    * Check if equals another object: same class and same values.
    */
   public boolean equals(Object obj) {
      return equals0(obj) && map.equals(((AssetContainer) obj).map);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return getClass().hashCode() ^ map.hashCode();
   }

   /**
    * Get the string representation.
    */
   public String toString() {
      String cls = getClass().getName();
      return cls.substring(cls.lastIndexOf('.') + 1);
   }

   /**
    * Write the container as XML.
    * @param writer the destination writer.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<assetContainer class=\"" + getClass().getName() + "\">");
      writeContents(writer);
      writer.println("</assetContainer>");
   }

   /**
    * Parse the container from its XML element.
    * @param elem the element.
    */
   public void parseXML(Element elem) throws Exception {
      parseContents(elem);
   }

   /**
    * Write the values as XML.
    * @param writer the destination writer.
    */
   protected void writeContents(PrintWriter writer) {
      Enumeration keys = map.keys();

      while(keys.hasMoreElements()) {
         String key = (String) keys.nextElement();
         writer.print("<entry key=\"" + Tool.escape(key) + "\"");
         writeValue(writer, map.get(key));
         writer.println("</entry>");
      }
   }

   /**
    * Write one value, after the open entry tag.
    */
   private static void writeValue(PrintWriter writer, Object val) {
      if(val instanceof XMLSerializable) {
         writer.print(" type=\"xml\" class=\"" + val.getClass().getName() +
                      "\">");
         ((XMLSerializable) val).writeXML(writer);
      }
      else if(val != null && val.getClass().isArray()) {
         writer.print(" type=\"array\" class=\"" +
                      val.getClass().getComponentType().getName() + "\">");

         for(int i = 0; i < Array.getLength(val); i++) {
            Object item = Array.get(val, i);
            writer.print("<item");

            if(item == null) {
               writer.print(" null=\"true\">");
            }
            else {
               writeValue(writer, item);
            }

            writer.print("</item>");
         }
      }
      else if(val instanceof String) {
         writer.print(" type=\"string\">");
         writer.print(Tool.escape((String) val));
      }
      else {
         writer.print(" type=\"value\" class=\"" + val.getClass().getName() +
                      "\">");
         writer.print(Tool.escape(val.toString()));
      }
   }

   /**
    * Parse the values from the XML element.
    * @param elem the element.
    */
   protected void parseContents(Element elem) throws Exception {
      NodeList nodes = Tool.getChildNodesByTagName(elem, "entry");

      for(int i = 0; i < nodes.getLength(); i++) {
         Element node = (Element) nodes.item(i);
         put(Tool.getAttribute(node, "key"), parseValue(node));
      }
   }

   /**
    * Parse one value from its entry or item element.
    */
   private static Object parseValue(Element elem) throws Exception {
      String type = Tool.getAttribute(elem, "type");
      String cls = Tool.getAttribute(elem, "class");

      if("true".equals(Tool.getAttribute(elem, "null"))) {
         return null;
      }
      else if("xml".equals(type)) {
         Element child = Tool.getFirstChildNode(elem);

         if(child == null) {
            return null;
         }

         if(AssetContainer.class.isAssignableFrom(getClass(cls, XMLSerializable.class))) {
            return createAssetContainer(child);
         }

         XMLSerializable obj = (XMLSerializable)
            getClass(cls, XMLSerializable.class).getConstructor().newInstance();
         obj.parseXML(child);
         return obj;
      }
      else if("array".equals(type)) {
         NodeList items = Tool.getChildNodesByTagName(elem, "item");
         Object arr = Array.newInstance(getClass(cls), items.getLength());

         for(int i = 0; i < items.getLength(); i++) {
            Array.set(arr, i, parseValue((Element) items.item(i)));
         }

         return arr;
      }
      else if("value".equals(type)) {
         String val = Tool.getValue(elem, true, false);

         if(Character.class.getName().equals(cls)) {
            return val.length() > 0 ? Character.valueOf(val.charAt(0)) : null;
         }

         // a value is a boolean or a number, built from its text
         Class vtype = Boolean.class.getName().equals(cls) ? Boolean.class : Number.class;
         return getClass(cls, vtype).getConstructor(String.class).newInstance(val);
      }

      String val = Tool.getValue(elem, true, false);
      return val == null ? "" : val;
   }

   /**
    * Get a class the XML names, without initializing it, if it is of a type.
    */
   private static Class getClass(String cls, Class type) throws Exception {
      Class c = Class.forName(cls, false, AssetContainer.class.getClassLoader());

      if(!type.isAssignableFrom(c)) {
         throw new Exception("Not a " + type.getName() + " class: " + cls);
      }

      return c;
   }

   /**
    * Get the class of an array component, primitive types included.
    */
   private static Class getClass(String cls) throws Exception {
      for(int i = 0; i < PRIMITIVES.length; i++) {
         if(PRIMITIVES[i].getName().equals(cls)) {
            return PRIMITIVES[i];
         }
      }

      return getClass(cls, Object.class);
   }

   /**
    * Write the container as data: its class name, then its contents.
    * @param output the destination stream.
    */
   public void writeData(DataOutputStream output) throws IOException {
      output.writeUTF(getClass().getName());
      writeContents2(output);
   }

   /**
    * Write the values as data: the count, then each key and its value as
    * text (the XML of an object value).
    * @param output the destination stream.
    */
   protected void writeContents2(DataOutputStream output) {
      try {
         Vector keys = new Vector(map.keySet());
         output.writeInt(keys.size());

         for(int i = 0; i < keys.size(); i++) {
            String key = (String) keys.get(i);
            Object val = map.get(key);
            output.writeUTF(key);

            if(val instanceof AssetContainer) {
               output.writeByte(2);
               ((AssetContainer) val).writeData(output);
            }
            else if(val instanceof String) {
               output.writeByte(0);
               writeString(output, (String) val);
            }
            else {
               StringWriter buf = new StringWriter();
               PrintWriter writer = new PrintWriter(buf);
               writer.print("<entry key=\"" + Tool.escape(key) + "\"");
               writeValue(writer, val);
               writer.print("</entry>");
               writer.flush();
               output.writeByte(1);
               writeString(output, buf.toString());
            }
         }
      }
      catch(IOException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * Write a string of any length as its UTF-8 byte count and bytes.
    */
   private static void writeString(DataOutputStream output, String str)
      throws IOException
   {
      byte[] bytes = str.getBytes("UTF-8");
      output.writeInt(bytes.length);
      output.write(bytes);
   }

   /**
    * Clone the container; the copy has its own map of the same values.
    */
   public Object clone() {
      try {
         AssetContainer container = (AssetContainer) super.clone();
         container.map = (Hashtable) map.clone();
         return container;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private static final Class[] PRIMITIVES = {
      boolean.class, byte.class, char.class, short.class, int.class,
      long.class, float.class, double.class};

   protected Hashtable map = new Hashtable();
}
