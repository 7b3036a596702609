package fendato.uql.schema;

import fendato.uql.XMetaInfo;
import fendato.uql.XNode;
import fendato.util.Tool;
import java.io.PrintWriter;

/**
 * XTypeNode describes the type of a node in a data tree: a primitive type
 * (string, integer, date ...) for a leaf, or a user defined element with
 * child types. The occurrence bounds tell whether the node repeats.
 */
public class XTypeNode extends XNode {
   /**
    * Create an unnamed type node.
    */
   public XTypeNode() {
      super();
   }

   /**
    * Create a type node with the name.
    */
   public XTypeNode(String name) {
      super(name);
   }

   /**
    * Get the type name, one of the XSchema type names for a primitive type,
    * or XSchema.USER_DEFINED for an element.
    */
   public String getType() {
      return XSchema.USER_DEFINED;
   }

   /**
    * Check if this is a primitive type.
    */
   public boolean isPrimitive() {
      return false;
   }

   /**
    * Check if the type is a number type.
    */
   public boolean isNumber() {
      return XSchema.isNumberType(getType());
   }

   /**
    * Check if the type is a date, time or time instant type.
    */
   public boolean isDate() {
      return XSchema.isDateType(getType());
   }

   /**
    * Get the minimum number of occurrences.
    */
   public int getMinOccurs() {
      return minOccurs;
   }

   /**
    * Set the minimum number of occurrences.
    */
   public void setMinOccurs(int minOccurs) {
      this.minOccurs = minOccurs;
   }

   /**
    * Get the maximum number of occurrences.
    */
   public int getMaxOccurs() {
      return maxOccurs;
   }

   /**
    * Set the maximum number of occurrences.
    */
   public void setMaxOccurs(int maxOccurs) {
      this.maxOccurs = maxOccurs;
   }

   /**
    * Get the format pattern of the values.
    */
   public String getFormat() {
      return format;
   }

   /**
    * Set the format pattern of the values.
    */
   public void setFormat(String format) {
      this.format = format;
   }

   /**
    * Get the meta info.
    */
   public XMetaInfo getXMetaInfo() {
      return minfo;
   }

   /**
    * Set the meta info.
    */
   public void setXMetaInfo(XMetaInfo minfo) {
      this.minfo = minfo;
   }

   /**
    * Find a type node by its path, starting with the name of this node.
    */
   public XTypeNode getTypeNode(String path) {
      return (XTypeNode) getNode(path);
   }

   /**
    * Create a value tree of this type, with a value node for each primitive
    * child and an empty node for each element.
    */
   public XNode newInstance() {
      return newInstance(true);
   }

   /**
    * Create a node of this type: a value node of a primitive type, else an
    * element node.
    * @param deep true to create the single occurrence children too.
    */
   public XNode newInstance(boolean deep) {
      XNode node = isPrimitive() ?
         XValueNode.createValueNode(getName(), getType()) : new XNode(getName());

      // repeating children are not instantiated, they are added as needed
      for(int i = 0; deep && i < getChildCount(); i++) {
         XTypeNode child = (XTypeNode) getChild(i);

         if(child.getMaxOccurs() <= 1) {
            node.addChild(child.newInstance(true));
         }
      }

      return node;
   }

   /**
    * Get the type of an attribute of the elements of this type, or null if
    * it is not declared.
    */
   public XTypeNode getAttributeType(String name) {
      return attrTypes == null ? null : (XTypeNode) attrTypes.get(name);
   }

   /**
    * Declare the type of an attribute.
    */
   public void setAttributeType(String name, XTypeNode type) {
      if(attrTypes == null) {
         attrTypes = new java.util.Hashtable();
      }

      attrTypes.put(name, type);
   }

   /**
    * Clone this type node as a node of another type, keeping the name,
    * occurrence bounds, format and meta info. The children are not copied.
    */
   public Object clone(String type) {
      XTypeNode node = XSchema.createPrimitiveType(getName(), type);
      node.setMinOccurs(minOccurs);
      node.setMaxOccurs(maxOccurs);
      node.setFormat(format);
      node.setXMetaInfo(minfo);
      return node;
   }

   /**
    * Clone the type tree.
    */
   public XTypeNode cloneType() {
      return (XTypeNode) clone();
   }

   /**
    * Write this type tree as a schema type definition, which XSchema reads.
    */
   public void writeTreeXML(PrintWriter writer) {
      writer.print("<type");
      writeTypeAttributes(writer);
      writer.println(">");
      writeChildTypes(writer);
      writer.println("</type>");
   }

   private void writeChildTypes(PrintWriter writer) {
      for(java.util.Enumeration e = attrTypes == null ? null : attrTypes.keys();
          e != null && e.hasMoreElements();)
      {
         String aname = (String) e.nextElement();
         writer.println("<attribute name=\"" + Tool.escape(aname) + "\" type=\"" +
            getAttributeType(aname).getType() + "\"/>");
      }

      for(int i = 0; i < getChildCount(); i++) {
         XTypeNode child = (XTypeNode) getChild(i);
         writer.print("<element");
         child.writeTypeAttributes(writer);

         if(child.getChildCount() == 0) {
            writer.println("/>");
         }
         else {
            writer.println(">");
            child.writeChildTypes(writer);
            writer.println("</element>");
         }
      }
   }

   private void writeTypeAttributes(PrintWriter writer) {
      writer.print(" name=\"" + Tool.escape(getName() == null ? "" : getName()) +
         "\" type=\"" + getType() + "\" minOccurs=\"" + minOccurs +
         "\" maxOccurs=\"" + maxOccurs + "\"");

      if(format != null) {
         writer.print(" format=\"" + Tool.escape(format) + "\"");
      }
   }

   /**
    * Get the string form, the name and the type.
    */
   @Override
   public String toString() {
      return getName() + ":" + getType();
   }

   private int minOccurs = 1;
   private int maxOccurs = 1;
   private String format;
   private XMetaInfo minfo;
   private java.util.Hashtable attrTypes;
}
