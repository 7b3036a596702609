package fendato.uql;

import fendato.util.Tool;
import java.io.PrintWriter;
import java.io.Serializable;
import java.text.Format;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * XNode is the node of a query result or parameter tree. A node has a name,
 * an optional value, attributes, and child nodes. A node in the tree is
 * addressed by a path of names joined by dots, starting with the name of the
 * root, e.g. "employees.employee.name".
 */
public class XNode implements Cloneable, Serializable {
   /**
    * Create an unnamed node.
    */
   public XNode() {
      super();
   }

   /**
    * Create a node with the given name.
    */
   public XNode(String name) {
      this.name = name;
   }

   /**
    * Get the node name.
    */
   public String getName() {
      return name;
   }

   /**
    * Set the node name.
    */
   public void setName(String name) {
      this.name = name;
   }

   /**
    * Get the full path of this node, the names from the root joined by dots.
    */
   public String getPath() {
      return parent == null ? getName() : parent.getPath() + "." + getName();
   }

   /**
    * Get the node value.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Set the node value.
    */
   public void setValue(Object value) {
      this.value = value;
   }

   /**
    * Get the format that shows the value of this node, or null to show the
    * value as it is.
    */
   public Format getDefaultFormat() {
      return null;
   }

   /**
    * Get an attribute value.
    */
   public Object getAttribute(String name) {
      return attrs == null ? null : attrs.get(name);
   }

   /**
    * Set an attribute value. A null value removes the attribute.
    */
   public void setAttribute(String name, Object val) {
      if(attrs == null) {
         attrs = new Hashtable();
      }

      if(val == null) {
         attrs.remove(name);
      }
      else {
         attrs.put(name, val);
      }
   }

   /**
    * Get the names of the attributes.
    */
   public Enumeration getAttributeNames() {
      return attrs == null ? new Hashtable().keys() : attrs.keys();
   }

   /**
    * Get the parent node.
    */
   public XNode getParent() {
      return parent;
   }

   /**
    * Set the parent node.
    */
   public void setParent(XNode parent) {
      this.parent = parent;
   }

   /**
    * Check if this node is an ancestor of another node.
    */
   public boolean isAncestor(XNode node) {
      for(XNode p = node == null ? null : node.getParent(); p != null; p = p.getParent()) {
         if(p == this) {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the number of child nodes.
    */
   public int getChildCount() {
      return children == null ? 0 : children.size();
   }

   /**
    * Get the child at the index.
    */
   public XNode getChild(int idx) {
      return (XNode) children.elementAt(idx);
   }

   /**
    * Get the first child with the name.
    */
   public XNode getChild(String name) {
      for(int i = 0; i < getChildCount(); i++) {
         XNode child = getChild(i);

         if(Tool.equals(name, child.getName())) {
            return child;
         }
      }

      return null;
   }

   /**
    * Get the index of a child, or -1 if it is not a child of this node.
    */
   public int getChildIndex(XNode child) {
      return children == null ? -1 : children.indexOf(child);
   }

   /**
    * Add a child node at the end.
    */
   public void addChild(XNode child) {
      insertChild(getChildCount(), child);
   }

   /**
    * Add a child node at the end.
    * @param child the node.
    * @param unique true to skip a node already a child.
    * @param reparent true to make this node the parent of the node; false
    * leaves the node's parent as it is (when the node is moved up from a
    * nested node), or makes this node the parent of a node that has none.
    */
   public void addChild(XNode child, boolean unique, boolean reparent) {
      if(unique && getChildIndex(child) >= 0) {
         return;
      }

      if(reparent) {
         addChild(child);
      }
      else {
         XNode parent = child.getParent();
         addChild(child);
         child.setParent(parent == null ? this : parent);
      }
   }

   /**
    * Insert a child node at the index.
    */
   public void insertChild(int idx, XNode child) {
      if(children == null) {
         children = new Vector();
      }

      child = checkDuplicate(child);
      children.insertElementAt(child, idx);
      child.setParent(this);
   }

   /**
    * Check a child about to be added against the children already there.
    * A node keeps children of the same name by default; a subclass that
    * must not overrides this.
    * @return the node to add.
    */
   protected XNode checkDuplicate(XNode node) {
      return node;
   }

   /**
    * Replace the child at the index.
    */
   public void setChild(int idx, XNode child) {
      children.setElementAt(child, idx);
      child.setParent(this);
   }

   /**
    * Remove a child node.
    */
   public void removeChild(XNode child) {
      for(int i = 0; i < getChildCount(); i++) {
         if(getChild(i) == child) {
            children.removeElementAt(i);
            child.setParent(null);
            return;
         }
      }
   }

   /**
    * Remove the child at the index.
    */
   public void removeChild(int idx) {
      XNode child = getChild(idx);
      children.removeElementAt(idx);
      child.setParent(null);
   }

   /**
    * Remove all child nodes.
    */
   public void removeAllChildren() {
      if(children != null) {
         children.removeAllElements();
      }
   }

   /**
    * Find a node by its path. The path starts with the name of this node,
    * e.g. "root.child.leaf". Returns null if no such node exists.
    */
   public XNode getNode(String path) {
      if(path == null) {
         return null;
      }

      String[] names = Tool.splitWithQuote(path, ".", '\\');

      if(names.length == 0 || !Tool.equals(names[0], getName())) {
         return null;
      }

      XNode node = this;

      for(int i = 1; i < names.length && node != null; i++) {
         node = node.getChild(names[i]);
      }

      return node;
   }

   /**
    * Write the node as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<" + getTagName());
      writeAttributes(writer);

      if(getChildCount() == 0 && value == null) {
         writer.println("/>");
         return;
      }

      writer.print(">");

      if(value != null) {
         writer.print("<![CDATA[" + Tool.getDataString(value) + "]]>");
      }

      if(getChildCount() > 0) {
         writer.println();
      }

      for(int i = 0; i < getChildCount(); i++) {
         getChild(i).writeXML(writer);
      }

      writer.println("</" + getTagName() + ">");
   }

   /**
    * Get the XML tag of this node.
    */
   protected String getTagName() {
      return name == null ? "node" : name;
   }

   /**
    * Write the attributes of this node into an open tag.
    */
   protected void writeAttributes(PrintWriter writer) {
      if(attrs != null) {
         for(Enumeration keys = attrs.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            writer.print(" " + key + "=\"" +
               Tool.escape(attrs.get(key).toString()) + "\"");
         }
      }
   }

   /**
    * Clone the node and its subtree. The clone has no parent.
    */
   @Override
   public Object clone() {
      try {
         XNode node = (XNode) super.clone();
         node.parent = null;

         if(attrs != null) {
            node.attrs = (Hashtable) attrs.clone();
         }

         if(children != null) {
            node.children = new Vector();

            for(int i = 0; i < children.size(); i++) {
               node.addChild((XNode) getChild(i).clone());
            }
         }

         return node;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two nodes are equal if they are of the same class and have the same
    * name and value.
    */
   @Override
   public boolean equals(Object obj) {
      if(obj == null || obj.getClass() != getClass()) {
         return false;
      }

      XNode node = (XNode) obj;
      return Tool.equals(name, node.name) && Tool.equals(value, node.value);
   }

   /**
    * Get the hash code of the node name.
    */
   @Override
   public int hashCode() {
      return name == null ? 0 : name.hashCode();
   }

   /**
    * Get the string form of the node, its name and value.
    */
   @Override
   public String toString() {
      return value == null ? name : name + "[" + value + "]";
   }

   private String name;
   private Object value;
   private Hashtable attrs;
   private XNode parent;
   private Vector children;
}
