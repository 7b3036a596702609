package fendato.report.composition;

import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * AssetTreeModel is a tree of asset entries (folders, worksheets, viewsheets,
 * queries, columns) sent to the client to show the repository tree.
 */
public class AssetTreeModel implements AssetObject {
   /**
    * Create an empty tree.
    */
   public AssetTreeModel() {
      super();
   }

   /**
    * Get the root node.
    */
   public Node getRoot() {
      return root;
   }

   /**
    * Set the root node.
    */
   public void setRoot(Node root) {
      this.root = root;
   }

   /**
    * Write the tree as XML.
    */
   public void writeXML(PrintWriter writer) {
      writer.println("<assetTreeModel>");

      if(root != null) {
         root.writeXML(writer);
      }

      writer.println("</assetTreeModel>");
   }

   /**
    * Parse the tree from XML.
    */
   public void parseXML(Element elem) throws Exception {
      Element node = Tool.getChildNodeByTagName(elem, "node");
      root = null;

      if(node != null) {
         root = new Node();
         root.parseXML(node);
      }
   }

   /**
    * Clone the tree.
    */
   public Object clone() {
      try {
         AssetTreeModel model = (AssetTreeModel) super.clone();
         model.root = root == null ? null : (Node) root.clone();
         return model;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * A node of the tree: an asset entry and its child nodes.
    */
   public static class Node implements AssetObject {
      /**
       * Create a node without an entry.
       */
      public Node() {
         super();
      }

      /**
       * Create a node.
       * @param entry the entry of the node.
       */
      public Node(AssetEntry entry) {
         this();
         this.entry = entry;
      }

      /**
       * Get the entry of the node.
       */
      public AssetEntry getEntry() {
         return entry;
      }

      /**
       * Add a child node.
       */
      public void addNode(Node node) {
         nodes.add(node);
      }

      /**
       * Get the child nodes.
       */
      public Node[] getNodes() {
         Node[] arr = new Node[nodes.size()];
         nodes.copyInto(arr);
         return arr;
      }

      /**
       * Check if the child nodes were asked for (a node not requested is
       * one whose children the client fetches when it is opened).
       */
      public boolean isRequested() {
         return requested;
      }

      /**
       * Set whether the child nodes were asked for.
       */
      public void setRequested(boolean requested) {
         this.requested = requested;
      }

      /**
       * Write the node as XML.
       */
      public void writeXML(PrintWriter writer) {
         writer.println("<node requested=\"" + requested + "\">");

         if(entry != null) {
            entry.writeXML(writer);
         }

         for(int i = 0; i < nodes.size(); i++) {
            ((Node) nodes.get(i)).writeXML(writer);
         }

         writer.println("</node>");
      }

      /**
       * Parse the node from XML.
       */
      public void parseXML(Element elem) throws Exception {
         requested = "true".equals(Tool.getAttribute(elem, "requested"));
         Element enode = Tool.getChildNodeByTagName(elem, "assetEntry");
         entry = null;
         nodes.clear();

         if(enode != null) {
            entry = new AssetEntry();
            entry.parseXML(enode);
         }

         NodeList list = Tool.getChildNodesByTagName(elem, "node");

         for(int i = 0; i < list.getLength(); i++) {
            Node node = new Node();
            node.parseXML((Element) list.item(i));
            nodes.add(node);
         }
      }

      /**
       * Clone the node and its children.
       */
      public Object clone() {
         try {
            Node node = (Node) super.clone();
            node.nodes = new Vector();

            for(int i = 0; i < nodes.size(); i++) {
               node.nodes.add(((Node) nodes.get(i)).clone());
            }

            return node;
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      private AssetEntry entry;
      private boolean requested;
      private Vector nodes = new Vector();
   }

   private Node root;
}
