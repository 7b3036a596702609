package fendato.report.composition;

import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * QueryTreeModel is the plan of a worksheet table's query: a tree of query
 * nodes, each telling of one step of the query.
 */
public class QueryTreeModel {
   /**
    * Create a query tree.
    * @param root the root node.
    */
   public QueryTreeModel(QueryNode root) {
      this.root = root;
   }

   /**
    * Get the root node.
    */
   public QueryNode getRoot() {
      return root;
   }

   /**
    * A step of a query plan: its description and the steps it is made of.
    */
   public static class QueryNode implements AssetObject {
      /**
       * Create a query node.
       */
      public QueryNode() {
         super();
      }

      /**
       * Create a query node.
       * @param description the description of the step.
       */
      public QueryNode(String description) {
         this();
         this.description = description;
      }

      /**
       * Get the description of the step.
       */
      public String getDescription() {
         return description;
      }

      /**
       * Add a child step.
       */
      public void addNode(QueryNode node) {
         nodes.add(node);
      }

      /**
       * Get the child steps.
       */
      public QueryNode[] getNodes() {
         QueryNode[] arr = new QueryNode[nodes.size()];
         nodes.copyInto(arr);
         return arr;
      }

      /**
       * Write the node as XML.
       */
      public void writeXML(PrintWriter writer) {
         writer.print("<queryNode><description>");
         writer.print(Tool.escape(description == null ? "" : description));
         writer.println("</description>");

         for(int i = 0; i < nodes.size(); i++) {
            ((QueryNode) nodes.get(i)).writeXML(writer);
         }

         writer.println("</queryNode>");
      }

      /**
       * Parse the node from XML.
       */
      public void parseXML(Element elem) throws Exception {
         description = Tool.getValue(Tool.getChildNodeByTagName(elem, "description"));
         nodes.clear();
         NodeList list = Tool.getChildNodesByTagName(elem, "queryNode");

         for(int i = 0; i < list.getLength(); i++) {
            QueryNode node = new QueryNode();
            node.parseXML((Element) list.item(i));
            nodes.add(node);
         }
      }

      /**
       * Clone the node and its children.
       */
      public Object clone() {
         try {
            QueryNode node = (QueryNode) super.clone();
            node.nodes = new Vector();

            for(int i = 0; i < nodes.size(); i++) {
               node.nodes.add(((QueryNode) nodes.get(i)).clone());
            }

            return node;
         }
         catch(CloneNotSupportedException ex) {
            return null;
         }
      }

      private String description;
      private Vector nodes = new Vector();
   }

   private QueryNode root;
}
