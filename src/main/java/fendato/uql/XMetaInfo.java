package fendato.uql;

import fendato.util.Tool;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/**
 * XMetaInfo holds the meta data of a column, such as its format or drill
 * settings, as named string properties.
 */
public class XMetaInfo implements Cloneable, Serializable {
   /**
    * Get a property.
    */
   public String getProperty(String name) {
      return (String) props.get(name);
   }

   /**
    * Set a property. A null value removes it.
    */
   public void setProperty(String name, String val) {
      if(val == null) {
         props.remove(name);
      }
      else {
         props.put(name, val);
      }
   }

   /**
    * Check if no property is set.
    */
   public boolean isEmpty() {
      return props.isEmpty();
   }

   /**
    * Get the format of the column, from the "format" and "format_spec"
    * properties, or null if no format is set.
    */
   public XFormatInfo getXFormatInfo() {
      String format = getProperty("format");
      return format == null ? null : new XFormatInfo(format, getProperty("format_spec"));
   }

   /**
    * Write the meta info as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<XMetaInfo");

      for(Enumeration keys = props.keys(); keys.hasMoreElements();) {
         String key = (String) keys.nextElement();
         writer.print(" " + key + "=\"" + Tool.escape(getProperty(key)) + "\"");
      }

      writer.println("/>");
   }

   /**
    * Read the meta info from XML.
    */
   public void parseXML(Element elem) {
      NamedNodeMap attrs = elem.getAttributes();

      for(int i = 0; i < attrs.getLength(); i++) {
         setProperty(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
      }
   }

   /**
    * Clone the meta info.
    */
   @Override
   public Object clone() {
      try {
         XMetaInfo info = (XMetaInfo) super.clone();
         info.props = (Hashtable) props.clone();
         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof XMetaInfo && props.equals(((XMetaInfo) obj).props);
   }

   @Override
   public int hashCode() {
      return props.hashCode();
   }

   private Hashtable props = new Hashtable();
}
