/*
 * Keeps a named, ordered list of attributes with an optional description, and converts it to and
 * from an entity element of XML. Attribute names act as keys: addAttribute and removeAttribute
 * both find the attribute through getAttribute's linear search. parseXML rebuilds the list from
 * the element and can create attribute subclasses, and clone copies each attribute so that the
 * copy and the original do not share any list entries.
 */
package fendato.uql.erm;

import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XEntity is an entity of a logical model: a named set of attributes.
 */
public class XEntity implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create an unnamed entity.
    */
   public XEntity() {
      super();
   }

   /**
    * Create an entity.
    */
   public XEntity(String name) {
      this.name = name;
   }

   /**
    * Get the entity name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the entity name.
    */
   public void setName(String name) {
      this.name = name;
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

   /**
    * Add an attribute, replacing one of the same name.
    */
   public void addAttribute(XAttribute attr) {
      // Removing the old attribute before appending means a replaced attribute moves to the end of
      // the order that writeXML writes.
      removeAttribute(attr.getName());
      attrs.addElement(attr);
   }

   /**
    * Get an attribute by name, or null.
    */
   public XAttribute getAttribute(String name) {
      // Linear scan; if several attributes share a name (possible after parseXML), the first one
      // wins.
      for(int i = 0; i < attrs.size(); i++) {
         XAttribute attr = (XAttribute) attrs.elementAt(i);

         if(Tool.equals(name, attr.getName())) {
            return attr;
         }
      }

      return null;
   }

   /**
    * Get the attributes.
    */
   public Iterator getAttributes() {
      // Iterates the live list; Vector iterators are fail-fast, so adding or removing attributes
      // through the entity during iteration throws ConcurrentModificationException.
      return attrs.iterator();
   }

   /**
    * Get the number of attributes.
    */
   public int getAttributeCount() {
      return attrs.size();
   }

   /**
    * Remove an attribute.
    */
   public void removeAttribute(String name) {
      XAttribute attr = getAttribute(name);

      if(attr != null) {
         attrs.removeElement(attr);
      }
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<entity name=\"" + Tool.escape(name) + "\">");

      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      for(int i = 0; i < attrs.size(); i++) {
         ((XAttribute) attrs.elementAt(i)).writeXML(writer);
      }

      writer.println("</entity>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      Element node = Tool.getChildNodeByTagName(elem, "description");
      desc = node == null ? null : Tool.getValue(node);
      // Clearing first makes a second parse replace the attributes rather than add to them.
      attrs.removeAllElements();
      NodeList list = Tool.getChildNodesByTagName(elem, "attribute");

      for(int i = 0; i < list.getLength(); i++) {
         Element anode = (Element) list.item(i);
         String cls = Tool.getAttribute(anode, "class");
         // A class attribute selects an XAttribute subclass, which must have a public no-argument
         // constructor; without one, a plain XAttribute is read.
         XAttribute attr = cls == null ? new XAttribute() :
            (XAttribute) Class.forName(cls).getConstructor().newInstance();
         attr.parseXML(anode);
         // Appended directly, without the same-name replacement that addAttribute does, so
         // repeated names in the XML are kept.
         attrs.addElement(attr);
      }
   }

   @Override
   public Object clone() {
      try {
         XEntity entity = (XEntity) super.clone();
         entity.attrs = new Vector();

         for(int i = 0; i < attrs.size(); i++) {
            // XAttribute.clone copies fields only, so each cloned attribute still shares its
            // XMetaInfo with the original.
            entity.attrs.addElement(((XAttribute) attrs.elementAt(i)).clone());
         }

         return entity;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the entity name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
   private String desc;
   private Vector attrs = new Vector();
}
