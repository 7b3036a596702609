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
