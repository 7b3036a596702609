package fendato.report.internal.olap;

import fendato.uql.erm.AbstractDataRef;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * A node of the tree of an OLAP data source shown for binding: the data
 * source, its cubes, their dimensions and measures (and measure folders).
 * A dimension or measure node holds its reference, which is dropped on the
 * binding.
 */
public class OlapTreeNode implements XMLSerializable, Serializable {
   /**
    * Create an empty node, to be read from XML.
    */
   public OlapTreeNode() {
   }

   /**
    * Create a folder node: it holds no reference and isn't dropped on the
    * binding.
    * @param label the text shown.
    * @param icon the resource path of the icon.
    */
   public OlapTreeNode(String label, String icon) {
      this(label, icon, null, false);
   }

   /**
    * Create a node.
    * @param label the text shown.
    * @param icon the resource path of the icon.
    * @param data the dimension or measure reference, null for a folder.
    * @param draggable true if the node can be dropped on the binding.
    */
   public OlapTreeNode(String label, String icon, DataRef data, boolean draggable) {
      this.label = label;
      this.icon = icon;
      this.data = data;
      this.draggable = draggable;
   }

   /**
    * Get the text shown.
    */
   public String getLabel() {
      return label;
   }

   /**
    * Get the reference of the node, null for a folder.
    */
   public DataRef getData() {
      return data;
   }

   /**
    * Get the icon resource path.
    */
   public String getIcon() {
      return icon;
   }

   /**
    * Set the icon resource path.
    */
   public void setIcon(String icon) {
      this.icon = icon;
   }

   /**
    * Set the tooltip.
    */
   public void setTooltip(String tooltip) {
      this.tooltip = tooltip;
   }

   /**
    * Check if the node can be dropped on the binding.
    */
   public boolean isDraggable() {
      return draggable;
   }

   /**
    * Add a child node.
    */
   public void addChild(OlapTreeNode node) {
      children.addElement(node);
   }

   /**
    * Get the child nodes.
    */
   public Enumeration getChildren() {
      return children.elements();
   }

   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<OlapTreeNode draggable=\"" + draggable + "\"");

      if(label != null) {
         writer.print(" label=\"" + Tool.escape(label) + "\"");
      }

      if(icon != null) {
         writer.print(" icon=\"" + Tool.escape(icon) + "\"");
      }

      if(tooltip != null) {
         writer.print(" tooltip=\"" + Tool.escape(tooltip) + "\"");
      }

      writer.println(">");

      if(data != null) {
         data.writeXML(writer);
      }

      for(int i = 0; i < children.size(); i++) {
         ((OlapTreeNode) children.elementAt(i)).writeXML(writer);
      }

      writer.println("</OlapTreeNode>");
   }

   @Override
   public void parseXML(Element elem) throws Exception {
      label = Tool.getAttribute(elem, "label");
      icon = Tool.getAttribute(elem, "icon");
      tooltip = Tool.getAttribute(elem, "tooltip");
      draggable = "true".equals(Tool.getAttribute(elem, "draggable"));
      Element dnode = Tool.getChildNodeByTagName(elem, "dataRef");
      data = dnode == null ? null : AbstractDataRef.createDataRef(dnode);
      children = new Vector();
      NodeList list = Tool.getChildNodesByTagName(elem, "OlapTreeNode");

      for(int i = 0; i < list.getLength(); i++) {
         OlapTreeNode node = new OlapTreeNode();
         node.parseXML((Element) list.item(i));
         children.addElement(node);
      }
   }

   private String label;
   private String icon;
   private String tooltip;
   private DataRef data;
   private boolean draggable;
   private Vector children = new Vector();
}
