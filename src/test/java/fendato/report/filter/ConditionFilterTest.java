/*
 * Checks that a condition filter keeps the header rows and only those data rows that match a
 * condition list. The list alternates condition items and junction operators, each carrying a
 * level. The second case applies a single condition to a column picked by index instead of by
 * attribute.
 */
package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.erm.AttributeRef;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class ConditionFilterTest {
   /**
    * Builds a condition of the given type with one operation and one value.
    */
   static Condition cond(String type, int op, Object val) {
      Condition cond = new Condition(type);
      cond.setOperation(op);
      cond.addValue(val);
      return cond;
   }

   /**
    * Region = East AND (Sales > 25 OR Product = A): a higher level junction
    * joins tighter; header rows stay.
    */
   @Test
   void conditionLevels() {
      // One header and four data rows: East/A/10, East/B/30, West/A/50, East/B/5.
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Product", "Sales"}, {"East", "A", 10}, {"East", "B", 30},
         {"West", "A", 50}, {"East", "B", 5}});
      table.setHeaderRowCount(1);
      ConditionList list = new ConditionList();
      list.append(new ConditionItem(new AttributeRef(null, "Region"),
                                    cond("string", XCondition.EQUAL_TO, "East"), 0));
      list.append(new JunctionOperator(JunctionOperator.AND, 0));
      // The level 1 items and the level 1 OR bind before the level 0 AND, giving Region = East AND
      // (Sales > 25 OR Product = A).
      list.append(new ConditionItem(new AttributeRef(null, "Sales"),
                                    cond("integer", XCondition.GREATER_THAN, 25), 1));
      list.append(new JunctionOperator(JunctionOperator.OR, 1));
      list.append(new ConditionItem(new AttributeRef(null, "Product"),
                                    cond("string", XCondition.EQUAL_TO, "A"), 1));

      TableLens filter = new ConditionFilter(table, new ConditionGroup(table, list));
      // East/A/10 passes through Product = A, and East/B/30 through Sales > 25; West fails on the
      // region and East/B/5 fails both, so the header plus two rows make 3.
      assertEquals(3, filter.getRowCount());
      assertEquals("Region", filter.getObject(0, 0));
      assertEquals(10, filter.getObject(1, 2));
      assertEquals(30, filter.getObject(2, 2));

      ConditionList one = new ConditionList();
      // The item has no attribute; the group built with column index 2 applies Sales < 20 to that
      // column, so 10 and 5 pass and 5 becomes the second data row.
      one.append(new ConditionItem(null, cond("integer", XCondition.LESS_THAN, 20), 0));
      TableLens small = new ConditionFilter(table, new ConditionGroup(2, one));
      assertEquals(3, small.getRowCount());
      assertEquals(5, small.getObject(2, 2));
   }
}
