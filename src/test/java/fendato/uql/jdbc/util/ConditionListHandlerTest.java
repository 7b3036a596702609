/*
 * Checks how ConditionListHandler turns a flat list of conditions and junctions, each with a
 * nesting level, into a filter tree. A handler whose hooks return plain field and value
 * expressions lets the tree print as a readable string.
 */
package fendato.uql.jdbc.util;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.VariableTable;
import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.DataRef;
import fendato.uql.jdbc.XBinaryCondition;
import fendato.uql.jdbc.XExpression;
import fendato.uql.jdbc.XFilterNode;

import org.junit.jupiter.api.Test;

class ConditionListHandlerTest {
   /**
    * "and" binds tighter than "or" at one level, and a higher level nests:
    * a=1 or b=2 and c=3 is a or (b and c); (a=1 or b=2) and c=3, with the
    * "or" one level up, is (a or b) and c.
    */
   @Test
   void buildsTreeByLevelAndPrecedence() throws Exception {
      assertEquals("(a = 1 or (b = 2 and c = 3))",
                   tree(JunctionOperator.OR, 0, JunctionOperator.AND, 0));
      assertEquals("((a = 1 or b = 2) and c = 3)",
                   tree(JunctionOperator.OR, 1, JunctionOperator.AND, 0));
   }

   /**
    * Builds a j1 b j2 c from the given junctions and levels. a takes the first junction's level, b
    * the higher of the two, and c the second's, so with levels 1 and 0, a, OR and b sit at 1 while
    * AND and c sit at 0.
    */
   private static String tree(int j1, int l1, int j2, int l2) throws Exception {
      ConditionList list = new ConditionList();
      list.append(item("a", 1, Math.max(l1, 0)));
      list.append(new JunctionOperator(j1, l1));
      list.append(item("b", 2, Math.max(l1, l2)));
      list.append(new JunctionOperator(j2, l2));
      list.append(item("c", 3, l2));

      ConditionListHandler handler = new ConditionListHandler() {
         protected XExpression attributeToExpression(DataRef ref) {
            return new XExpression(ref.getAttribute(), XExpression.FIELD);
         }

         protected XExpression dataRefToExpression(DataRef ref) {
            return attributeToExpression(ref);
         }

         protected XFilterNode createCondNode(Condition cond, XExpression col,
                                              VariableTable vars)
         {
            // Only the condition's first value is used and the operator is always =, which covers
            // every item that tree builds.
            return new XBinaryCondition(col, new XExpression(cond.getValue(0),
               XExpression.VALUE), "=");
         }
      };

      // Strips the field[ and ] marks that the printed tree puts around field names, leaving forms
      // such as a = 1.
      return handler.createXFilterNode(list, null, new VariableTable())
         .toString().replace("field[", "").replace("]", "");
   }

   private static ConditionItem item(String attr, int value, int level) {
      Condition cond = new Condition("integer");
      cond.addValue(Integer.valueOf(value));
      return new ConditionItem(new AttributeRef("t", attr), cond, level);
   }
}
