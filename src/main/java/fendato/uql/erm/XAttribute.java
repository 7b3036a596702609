package fendato.uql.erm;

import fendato.uql.XMetaInfo;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import org.w3c.dom.Element;

/**
 * XAttribute is an attribute of a logical model entity, mapped to a column
 * of a physical table.
 */
public class XAttribute implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create an unnamed attribute.
    */
   public XAttribute() {
      super();
   }

   /**
    * Create an attribute mapped to a column of a table.
    */
   public XAttribute(String name, String table, String column) {
      this.name = name;
      this.table = table;
      this.column = column;
   }

   /**
    * Get the attribute name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the attribute name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the table of the column, or null.
    */
   public String getTable() {
      return table;
   }

   /**
    * Get the column the attribute is mapped to.
    */
   public String getColumn() {
      return column;
   }

   /**
    * Map the attribute to a column of a table.
    */
   public void setColumn(String table, String column) {
      this.table = table;
      this.column = column;
   }

   /**
    * Get the data type.
    */
   public String getDataType() {
      return dtype;
   }

   /**
    * Set the data type.
    */
   public void setDataType(String dtype) {
      this.dtype = dtype == null ? "string" : dtype;
   }

   /**
    * Get the description.
    */
   public String getDescription() {
      return desc;
   }

   /**
    * Set the description.
    */
   public void setDescription(String desc) {
      this.desc = desc;
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<attribute class=\"" + getClass().getName() + "\" name=\"" +
         Tool.escape(name) + "\" dataType=\"" + dtype + "\"");

      if(!browseable) {
         writer.print(" browseable=\"false\"");
      }

      if(table != null) {
         writer.print(" table=\"" + Tool.escape(table) + "\"");
      }

      if(column != null) {
         writer.print(" column=\"" + Tool.escape(column) + "\"");
      }

      writer.println(">");
      writeContents(writer);

      if(meta != null) {
         meta.writeXML(writer);
      }

      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      writer.println("</attribute>");
   }

   /**
    * Write the contents a subclass adds.
    */
   protected void writeContents(PrintWriter writer) {
   }

   /**
    * Check if the values of the attribute may be browsed, to pick a
    * condition value from; true unless the model turns it off.
    */
   public boolean isBrowseable() {
      return browseable;
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      setDataType(Tool.getAttribute(elem, "dataType"));
      table = Tool.getAttribute(elem, "table");
      column = Tool.getAttribute(elem, "column");
      browseable = !"false".equals(Tool.getAttribute(elem, "browseable"));
      Element node = Tool.getChildNodeByTagName(elem, "description");
      desc = node == null ? null : Tool.getValue(node);
      node = Tool.getChildNodeByTagName(elem, "XMetaInfo");
      meta = null;

      if(node != null) {
         meta = new XMetaInfo();
         meta.parseXML(node);
      }

      parseContents(elem);
   }

   /**
    * Read the contents a subclass adds.
    */
   protected void parseContents(Element elem) throws Exception {
   }

   /**
    * Get the meta data of the column of the attribute (its format), or null.
    */
   public XMetaInfo getXMetaInfo() {
      return meta;
   }

   @Override
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the attribute name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
   private boolean browseable = true;
   private String table;
   private String column;
   private String dtype = "string";
   private String desc;
   private XMetaInfo meta;
}
