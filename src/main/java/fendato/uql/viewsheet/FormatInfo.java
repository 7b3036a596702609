package fendato.uql.viewsheet;

import fendato.report.TableDataPath;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * FormatInfo holds the formats of the parts of a viewsheet assembly, each
 * under the table data path of its part: the whole object, its title, its
 * cells.
 */
public class FormatInfo implements XMLSerializable, Serializable, Cloneable {
   /**
    * Create a format info without formats.
    */
   public FormatInfo() {
      super();
   }

   /**
    * Get the format of a part.
    * @param path the data path of the part.
    * @return the format, or null if the part has none.
    */
   public VSFormat getFormat(TableDataPath path) {
      return path == null ? null : (VSFormat) formats.get(path);
   }

   /**
    * Set the format of a part.
    * @param path the data path of the part.
    * @param fmt the format, null to remove the format of the part.
    */
   public void setFormat(TableDataPath path, VSFormat fmt) {
      if(path == null) {
         return;
      }

      if(fmt == null) {
         formats.remove(path);
      }
      else {
         formats.put(path, fmt);
      }
   }

   /**
    * Get the data paths of the parts that have a format.
    */
   public TableDataPath[] getPaths() {
      TableDataPath[] paths = new TableDataPath[formats.size()];
      int i = 0;

      for(Enumeration keys = formats.keys(); keys.hasMoreElements(); i++) {
         paths[i] = (TableDataPath) keys.nextElement();
      }

      return paths;
   }

   /**
    * Apply a format to the whole assembly: the object and every part that
    * has a format of its own get it.
    */
   public void applyFormat(VSFormat fmt) {
      TableDataPath[] paths = getPaths();

      for(int i = 0; i < paths.length; i++) {
         formats.put(paths[i], fmt.clone());
      }

      formats.put(OBJECT_PATH, fmt);
   }

   /**
    * Check if no part has a format.
    */
   public boolean isEmpty() {
      return formats.isEmpty();
   }

   /**
    * Write the formats, each with its data path.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<formatInfo>");

      for(Enumeration keys = formats.keys(); keys.hasMoreElements();) {
         TableDataPath path = (TableDataPath) keys.nextElement();
         writer.println("<aformat>");
         path.writeXML(writer);
         ((VSFormat) formats.get(path)).writeXML(writer);
         writer.println("</aformat>");
      }

      writer.println("</formatInfo>");
   }

   /**
    * Read the formats written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      formats.clear();
      NodeList list = Tool.getChildNodesByTagName(elem, "aformat");

      for(int i = 0; i < list.getLength(); i++) {
         Element node = (Element) list.item(i);
         TableDataPath path = new TableDataPath();
         path.parseXML(Tool.getChildNodeByTagName(node, "tableDataPath"));
         VSFormat fmt = new VSFormat();
         fmt.parseXML(Tool.getChildNodeByTagName(node, "VSFormat"));
         formats.put(path, fmt);
      }
   }

   /**
    * Clone the format info with copies of its formats.
    */
   public Object clone() {
      try {
         FormatInfo info = (FormatInfo) super.clone();
         info.formats = new Hashtable();

         for(Enumeration keys = formats.keys(); keys.hasMoreElements();) {
            Object path = keys.nextElement();
            info.formats.put(path, ((VSFormat) formats.get(path)).clone());
         }

         return info;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two format infos are equal when they hold the same formats.
    */
   public boolean equals(Object obj) {
      return obj instanceof FormatInfo && formats.equals(((FormatInfo) obj).formats);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return formats.hashCode();
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "FormatInfo" + formats;
   }

   private static final TableDataPath OBJECT_PATH =
      new TableDataPath(-1, TableDataPath.OBJECT);
   private Hashtable formats = new Hashtable();
}
