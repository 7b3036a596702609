package fendato.uql.asset;

import fendato.uql.util.XSourceInfo;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * SourceInfo names where a worksheet table or a viewsheet assembly takes its
 * data: a query (type 0), a logical model (1), an embedded query (4), a
 * cube (5), a worksheet table (7), a physical table (8) ... The prefix
 * qualifies the source (the data source of a model or a physical table),
 * and properties carry the rest (schema, catalog, table type).
 */
public class SourceInfo implements AssetObject, XSourceInfo {
   /**
    * Create a source info of no source.
    */
   public SourceInfo() {
      super();
   }

   /**
    * Create a source info.
    * @param type the type of the source.
    * @param prefix the prefix of the source, or null.
    * @param source the name of the source.
    */
   public SourceInfo(int type, String prefix, String source) {
      this.type = type;
      this.prefix = prefix;
      this.source = source;
   }

   /**
    * Get the type of the source.
    */
   public int getType() {
      return type;
   }

   /**
    * Set the type of the source.
    */
   public void setType(int type) {
      this.type = type;
   }

   /**
    * Get the prefix of the source, or null.
    */
   public String getPrefix() {
      return prefix;
   }

   /**
    * Set the prefix of the source.
    */
   public void setPrefix(String prefix) {
      this.prefix = prefix;
   }

   /**
    * Get the name of the source.
    */
   public String getSource() {
      return source;
   }

   /**
    * Set the name of the source.
    */
   public void setSource(String source) {
      this.source = source;
   }

   /**
    * Get a property of the source.
    */
   public String getProperty(String key) {
      return (String) props.get(key);
   }

   /**
    * Set a property of the source; null removes it.
    */
   public void setProperty(String key, String val) {
      if(val == null) {
         props.remove(key);
      }
      else {
         props.put(key, val);
      }
   }

   /**
    * Check if no source is named.
    */
   public boolean isEmpty() {
      return source == null || source.length() == 0;
   }

   /**
    * Write the source info.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<sourceInfo class=\"" + getClass().getName() + "\" type=\"" + type + "\"");

      if(prefix != null) {
         writer.print(" prefix=\"" + Tool.escape(prefix) + "\"");
      }

      if(source != null) {
         writer.print(" source=\"" + Tool.escape(source) + "\"");
      }

      writer.println(">");

      for(Enumeration keys = props.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.println("<property name=\"" + Tool.escape(key) + "\" value=\"" +
            Tool.escape((String) props.get(key)) + "\"/>");
      }

      writer.println("</sourceInfo>");
   }

   /**
    * Read the source info written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "type");
      type = val == null ? -1 : Integer.parseInt(val);
      prefix = Tool.getAttribute(elem, "prefix");
      source = Tool.getAttribute(elem, "source");
      props.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "property");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         setProperty(Tool.getAttribute(node, "name"), Tool.getAttribute(node, "value"));
      }
   }

   /**
    * Clone the source info with a copy of its properties.
    */
   @Override
   public Object clone() {
      try {
         SourceInfo info = (SourceInfo) super.clone();
         info.props = (Hashtable) props.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Source infos of the same type, prefix and source are equal.
    */
   @Override
   public boolean equals(Object obj) {
      if(!(obj instanceof SourceInfo)) {
         return false;
      }

      SourceInfo info = (SourceInfo) obj;
      return type == info.type && Tool.equals(prefix, info.prefix) &&
         Tool.equals(source, info.source);
   }

   @Override
   public int hashCode() {
      return type + (source == null ? 0 : source.hashCode());
   }

   /**
    * Get the prefix and the source as text.
    */
   @Override
   public String toString() {
      return prefix == null ? source : prefix + "." + source;
   }

   private int type = -1;
   private String prefix;
   private String source;
   private Hashtable props = new Hashtable();
}
