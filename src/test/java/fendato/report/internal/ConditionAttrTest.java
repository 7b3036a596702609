/*
 * Checks that a ConditionAttr built from an XDataSelection keeps only the table rows that match
 * its conditions and leaves hidden columns out. cond() builds a typed condition with one operand,
 * and the test joins two of them with OR over a four-row table.
 */
package fendato.report.internal;

import fendato.report.StyleSheet;
import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.Condition;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.XDataSelection;
import fendato.uql.erm.AttributeRef;
import org.junit.jupiter.api.Test;

import java.util.Vector;

import static org.junit.jupiter.api.Assertions.*;

class ConditionAttrTest {
   static Condition cond(String type, int op, Object val) {
      Condition cond = new Condition(type);
      cond.setOperation(op);
      cond.addValue(val);
      return cond;
   }

   /**
    * Sales > 25 OR Region = West keeps two rows; the hidden Product column
    * is left out of the filter's columns.
    */
   @Test
   void filtersRowsAndHidesColumns() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Product", "Sales"}, {"East", "A", 10}, {"East", "B", 30},
         {"West", "A", 20}, {"East", "B", 5}});
      table.setHeaderRowCount(1);
      XDataSelection sel = new XDataSelection(false);
      // A row passes when Sales > 25 (East B 30) or Region is West (West A 20); East 10 and East 5
      // fail both conditions.
      sel.addCondition(new AttributeRef(null, "Sales"),
                       cond("integer", XCondition.GREATER_THAN, 25), JunctionOperator.AND);
      sel.addCondition(new AttributeRef(null, "Region"),
                       cond("string", XCondition.EQUAL_TO, "West"), JunctionOperator.OR);
      ConditionAttr attr = new ConditionAttr(sel);
      Vector hidden = new Vector();
      hidden.add(new AttributeRef(null, "Product"));
      attr.setHiddenAttributes(hidden);

      TableLens filter = attr.createFilter(table, new StyleSheet());
      // Three rows are the header plus the two matches. Two columns remain once Product is hidden,
      // which moves Sales to index 1.
      assertEquals(3, filter.getRowCount());
      assertEquals(2, filter.getColCount());
      assertEquals("Sales", filter.getObject(0, 1));
      assertEquals(30, filter.getObject(1, 1));
      assertEquals("West", filter.getObject(2, 0));
   }
}
