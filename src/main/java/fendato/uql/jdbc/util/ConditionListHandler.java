package fendato.uql.jdbc.util;

import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.HierarchyItem;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.UniformSQL;
import fendato.uql.jdbc.XExpression;
import fendato.uql.jdbc.XFilterNode;
import fendato.uql.jdbc.XSet;

/**
 * Converts a condition list into a filter tree. The items of the list
 * alternate between conditions and junctions; an item of a higher level is
 * nested (as in parentheses), and at one level "and" binds tighter than
 * "or". A subclass says how a column becomes an expression and how a
 * condition on it becomes a node.
 */
public abstract class ConditionListHandler {
   /**
    * Create the filter tree of a condition list.
    * @param conds the condition list.
    * @param sql the statement the filter is for, or null.
    * @param vars the values of the variables the conditions refer to.
    * @return the root node, or null if the list holds no usable condition.
    */
   public XFilterNode createXFilterNode(ConditionList conds, UniformSQL sql,
                                        VariableTable vars)
      throws Exception
   {
      if(conds == null || conds.getSize() == 0) {
         return null;
      }

      return createNode(conds, 0, conds.getSize() - 1, vars);
   }

   /**
    * Create the node of the items from one condition to another.
    */
   private XFilterNode createNode(ConditionList conds, int from, int to,
                                  VariableTable vars) throws Exception
   {
      if(from == to) {
         return createItemNode(conds.getItem(from), vars);
      }

      int level = Integer.MAX_VALUE;
      boolean or = false;

      for(int i = from + 1; i < to; i += 2) {
         level = Math.min(level, conds.getItem(i).getLevel());
      }

      for(int i = from + 1; i < to; i += 2) {
         JunctionOperator junc = (JunctionOperator) conds.getItem(i);
         or = or || junc.getLevel() == level && junc.getJunction() == JunctionOperator.OR;
      }

      XSet set = new XSet(or ? XSet.OR : XSet.AND);
      int start = from;

      for(int i = from + 1; i <= to + 1; i += 2) {
         boolean split = i > to;

         if(!split) {
            JunctionOperator junc = (JunctionOperator) conds.getItem(i);
            split = junc.getLevel() == level &&
               (!or || junc.getJunction() == JunctionOperator.OR);
         }

         if(split) {
            XFilterNode node = createNode(conds, start, i - 1, vars);

            if(node != null) {
               set.addChild(node);
            }

            start = i + 1;
         }
      }

      if(set.getChildCount() == 0) {
         return null;
      }

      return set.getChildCount() == 1 ? (XFilterNode) set.getChild(0) : set;
   }

   /**
    * Create the node of a condition item, with the variables replaced by
    * their values.
    */
   private XFilterNode createItemNode(HierarchyItem item, VariableTable vars)
      throws Exception
   {
      if(!(item instanceof ConditionItem)) {
         return null;
      }

      ConditionItem citem = (ConditionItem) item;

      if(!(citem.getXCondition() instanceof Condition)) {
         return null;
      }

      Condition cond = (Condition) citem.getCondition().clone();
      cond.replaceVariable(vars);
      DataRef ref = citem.getAttribute();
      XExpression column = ref instanceof AttributeRef ?
         attributeToExpression(ref) : dataRefToExpression(ref);

      return createCondNode(cond, column, vars);
   }

   /**
    * Convert an attribute of a data model into an expression.
    */
   protected abstract XExpression attributeToExpression(DataRef ref);

   /**
    * Convert a column into an expression.
    */
   protected abstract XExpression dataRefToExpression(DataRef ref);

   /**
    * Create the node of a condition on an expression.
    * @return the node, or null if the condition can't be applied.
    */
   protected abstract XFilterNode createCondNode(Condition condition,
                                                 XExpression column,
                                                 VariableTable vars);
}
