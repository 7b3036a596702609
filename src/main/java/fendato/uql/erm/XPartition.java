/*
 * Records which tables a partition uses, where each one sits in a diagram, and the relationships
 * that join them, and converts all of this to and from a partition element of XML. The tables
 * vector keeps their order, and the bounds table maps each table name to its Rectangle; addTable
 * keeps the two in step, so writeXML finds a box for every table. Removing a table also drops
 * every relationship that names it as the dependent or independent table. clone copies the
 * rectangles and relationships, so that moving or editing something in a copy leaves the original
 * unchanged.
 */
package fendato.uql.erm;

import fendato.util.Tool;
import fendato.util.XMLSerializable;
import java.awt.Rectangle;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XPartition is a physical view of a data model: the tables it uses, with
 * their places in the diagram, and the relationships that join them.
 */
public class XPartition implements XMLSerializable, Cloneable, Serializable {
   /**
    * Create an unnamed partition.
    */
   public XPartition() {
      super();
   }

   /**
    * Create a partition.
    */
   public XPartition(String name) {
      this.name = name;
   }

   /**
    * Get the partition name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the partition name.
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
    * Add a table, or move it, to a place in the diagram.
    */
   public void addTable(String table, Rectangle bounds) {
      if(!tables.contains(table)) {
         tables.addElement(table);
      }

      // Hashtable rejects null keys, so the table name must not be null. A null bounds is stored
      // as an empty Rectangle (0,0,0,0), so writeXML, which reads box.x without a check, never
      // gets a missing box.
      this.bounds.put(table, bounds == null ? new Rectangle() : bounds);
   }

   /**
    * Check if the partition uses a table.
    */
   public boolean containsTable(String table) {
      return tables.contains(table);
   }

   /**
    * Remove a table and its relationships.
    */
   public void removeTable(String table) {
      tables.removeElement(table);
      bounds.remove(table);

      // Walks backwards so that removeElementAt does not shift an unvisited relationship into the
      // index just checked; a forward loop would skip the element that follows each removal.
      for(int i = rels.size() - 1; i >= 0; i--) {
         XRelationship rel = (XRelationship) rels.elementAt(i);

         if(table.equals(rel.getDependentTable()) || table.equals(rel.getIndependentTable())) {
            rels.removeElementAt(i);
         }
      }
   }

   /**
    * Get the tables.
    */
   public Enumeration getTables() {
      return tables.elements();
   }

   /**
    * Get the place of a table in the diagram, or null.
    */
   public Rectangle getBounds(String table) {
      // Returns the stored Rectangle itself, so changing its fields moves the table in this
      // partition.
      return (Rectangle) bounds.get(table);
   }

   /**
    * Add a relationship.
    */
   public void addRelationship(XRelationship rel) {
      // The relationship is not checked for duplicates or for whether its tables are in this
      // partition.
      rels.addElement(rel);
   }

   /**
    * Get the relationships.
    */
   public Enumeration getRelationships() {
      return rels.elements();
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.println("<partition name=\"" + Tool.escape(name) + "\">");

      if(desc != null) {
         writer.println("<description><![CDATA[" + desc + "]]></description>");
      }

      for(int i = 0; i < tables.size(); i++) {
         String table = (String) tables.elementAt(i);
         Rectangle box = getBounds(table);
         writer.println("<table name=\"" + Tool.escape(table) + "\" x=\"" + box.x +
            "\" y=\"" + box.y + "\" width=\"" + box.width + "\" height=\"" +
            box.height + "\"/>");
      }

      for(int i = 0; i < rels.size(); i++) {
         ((XRelationship) rels.elementAt(i)).writeXML(writer);
      }

      writer.println("</partition>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      name = Tool.getAttribute(elem, "name");
      Element dnode = Tool.getChildNodeByTagName(elem, "description");
      desc = dnode == null ? null : Tool.getValue(dnode);
      // All three collections are cleared before reading, so a second parse replaces the
      // partition's content rather than merging into it.
      tables.removeAllElements();
      bounds.clear();
      rels.removeAllElements();
      NodeList list = Tool.getChildNodesByTagName(elem, "table");

      for(int i = 0; i < list.getLength(); i++) {
         Element tnode = (Element) list.item(i);
         // Going through addTable merges repeated names: two table elements named orders at x=10
         // and then x=50 leave one entry at x=50. Integer.parseInt throws NumberFormatException if
         // a coordinate is missing or not a number.
         addTable(Tool.getAttribute(tnode, "name"), new Rectangle(
            Integer.parseInt(Tool.getAttribute(tnode, "x")),
            Integer.parseInt(Tool.getAttribute(tnode, "y")),
            Integer.parseInt(Tool.getAttribute(tnode, "width")),
            Integer.parseInt(Tool.getAttribute(tnode, "height"))));
      }

      list = Tool.getChildNodesByTagName(elem, "relationship");

      for(int i = 0; i < list.getLength(); i++) {
         XRelationship rel = new XRelationship();
         rel.parseXML((Element) list.item(i));
         rels.addElement(rel);
      }
   }

   @Override
   public Object clone() {
      try {
         XPartition part = (XPartition) super.clone();
         // A shallow copy is enough here because the table names are immutable strings.
         part.tables = (Vector) tables.clone();
         part.bounds = new Hashtable();

         for(Enumeration e = bounds.keys(); e.hasMoreElements();) {
            Object key = e.nextElement();
            // Each Rectangle is cloned, because Rectangle is mutable and sharing it would let a
            // move in the copy also move the original.
            part.bounds.put(key, ((Rectangle) bounds.get(key)).clone());
         }

         part.rels = new Vector();

         for(int i = 0; i < rels.size(); i++) {
            part.rels.addElement(((XRelationship) rels.elementAt(i)).clone());
         }

         return part;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Get the partition name.
    */
   @Override
   public String toString() {
      return name;
   }

   private String name;
   private String desc;
   private Vector tables = new Vector();
   private Hashtable bounds = new Hashtable();
   private Vector rels = new Vector();
}
