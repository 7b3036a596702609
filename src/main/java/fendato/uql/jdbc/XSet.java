package fendato.uql.jdbc;

import fendato.uql.XNode;

/**
 * A set of filter nodes joined by a relation, "and" or "or".
 */
public class XSet extends XFilterNode {
   /**
    * The relation of nodes that must all hold.
    */
   public static final String AND = "and";
   /**
    * The relation of nodes of which one must hold.
    */
   public static final String OR = "or";

   /**
    * Create an "and" set.
    */
   public XSet() {
      this(AND);
   }

   /**
    * Create a set.
    * @param relation AND or OR.
    */
   public XSet(String relation) {
      this.relation = relation;
   }

   /**
    * Get the relation, AND or OR.
    */
   @Override
   public String getRelation() {
      return relation;
   }

   /**
    * Add a node to the set.
    * @param child the node.
    * @param unique true to skip a node already in the set.
    * @param reparent true to make this set the parent of the node; false
    * leaves the node's parent as it is (when the node is moved up from a
    * nested set).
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
         child.setParent(parent);
      }
   }

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder(isIsNot() ? "NOT (" : "(");

      for(int i = 0; i < getChildCount(); i++) {
         buf.append(i > 0 ? " " + relation + " " : "").append(getChild(i));
      }

      return buf.append(")").toString();
   }

   private String relation;
}
