package fendato.uql.jdbc;

import fendato.uql.XNode;

/**
 * A node of a filter tree: a condition on expressions (unary, binary or
 * trinary), or a set of nodes joined by "and" or "or". Any node may be
 * negated.
 */
public abstract class XFilterNode extends XNode {
   /**
    * Check if the node is negated.
    */
   public boolean isIsNot() {
      return isNot;
   }

   /**
    * Set if the node is negated.
    */
   public void setIsNot(boolean isNot) {
      this.isNot = isNot;
   }

   /**
    * Get the operator of a condition (such as "=", "LIKE", "IN", "BETWEEN",
    * "IS NULL"), or null for a set.
    */
   public String getOp() {
      return op;
   }

   /**
    * Get the relation of a set ("and" or "or"), or null for a condition.
    */
   public String getRelation() {
      return null;
   }

   /**
    * Get the first operand, or null.
    */
   public XExpression getExpression1() {
      return getExpression(0);
   }

   /**
    * Get the second operand, or null.
    */
   public XExpression getExpression2() {
      return getExpression(1);
   }

   /**
    * Get the third operand, or null.
    */
   public XExpression getExpression3() {
      return getExpression(2);
   }

   private XExpression getExpression(int idx) {
      return exprs != null && idx < exprs.length ? exprs[idx] : null;
   }

   /**
    * A filter node is equal only to itself, so the nodes of a tree are told
    * apart even when they hold the same condition.
    */
   @Override
   public boolean equals(Object obj) {
      return this == obj;
   }

   @Override
   public int hashCode() {
      return System.identityHashCode(this);
   }

   @Override
   public Object clone() {
      XFilterNode node = (XFilterNode) super.clone();

      if(exprs != null) {
         node.exprs = exprs.clone();
      }

      return node;
   }

   @Override
   public String toString() {
      StringBuilder buf = new StringBuilder(isNot ? "NOT " : "");
      XExpression[] list = exprs == null ? new XExpression[0] : exprs;

      buf.append(list.length > 0 ? list[0] + " " : "").append(op);

      for(int i = 1; i < list.length; i++) {
         buf.append(i > 1 ? " AND " : " ").append(list[i]);
      }

      return buf.toString();
   }

   /**
    * The operator of a condition.
    */
   protected String op;
   /**
    * The operands of a condition.
    */
   protected XExpression[] exprs;
   private boolean isNot = false;
}
