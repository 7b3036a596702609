package fendato.uql;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.erm.AttributeRef;
import fendato.uql.erm.ExpressionRef;
import fendato.util.Tool;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;

/**
 * The rules of conditions, column selections and variable tables.
 */
public class ConditionRuleTest {
   private static Condition cond(String type, int op, Object... vals) {
      Condition cond = new Condition(type);
      cond.setOperation(op);

      for(Object val : vals) {
         cond.addValue(val);
      }

      return cond;
   }

   @Test
   void conditionsCompareTypedValues() {
      Condition gt = cond("integer", XCondition.GREATER_THAN, "10");
      assertTrue(gt.evaluate(11));
      assertFalse(gt.evaluate(10));
      gt.setEqual(true);
      assertTrue(gt.evaluate("10"));
      gt.setNegated(true);
      assertFalse(gt.evaluate(12));

      assertTrue(cond("double", XCondition.BETWEEN, 1, 2.5).evaluate(2.5));
      assertFalse(cond("double", XCondition.BETWEEN, 1, 2.5).evaluate(0.5));
      assertTrue(cond("string", XCondition.ONE_OF, "NJ", "NY").evaluate("NY"));
      assertFalse(cond("string", XCondition.EQUAL_TO, "NJ").evaluate(null));
      assertTrue(cond("string", XCondition.NULL).evaluate(null));

      Condition word = new Condition(true, true);
      word.setOperation(XCondition.CONTAINS);
      word.addValue("ink");
      assertTrue(word.evaluate("Black INK pen"));
      assertFalse(word.evaluate("pinky"));
   }

   @Test
   void conditionListRoundTripsThroughXml() throws Exception {
      ConditionList list = new ConditionList();
      list.append(new ConditionItem(new AttributeRef("orders", "state"),
                                    cond("string", XCondition.EQUAL_TO, "NJ"), 0));
      list.append(new JunctionOperator(JunctionOperator.OR, 0));
      list.append(new ConditionItem(new AttributeRef(null, "amount"),
                                    cond("double", XCondition.LESS_THAN, "5"), 1));
      StringWriter buf = new StringWriter();
      list.writeXML(new PrintWriter(buf, true));

      ConditionList list2 = new ConditionList();
      list2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      assertEquals(3, list2.getSize());
      assertEquals("orders.state", list2.getConditionItem(0).getAttribute().getName());
      assertEquals(JunctionOperator.OR, list2.getJunctionOperator(1).getJunction());
      assertEquals(1, list2.getItem(2).getLevel());
      assertTrue(list2.getXCondition(2).evaluate(4.0));
      assertFalse(list2.getXCondition(2).evaluate("6"));
   }

   @Test
   void columnSelectionKeepsOneOfEachColumn() {
      ColumnSelection cols = new ColumnSelection();
      cols.addAttribute(new AttributeRef("orders", "state"));
      cols.addAttribute(new AttributeRef("orders", "state"));
      cols.addAttribute(new AttributeRef(null, "state"));
      ExpressionRef total = new ExpressionRef(null, "total");
      total.setExpression("amount * 2");
      cols.addAttribute(0, total);

      assertEquals(3, cols.getAttributeCount());
      assertEquals(0, cols.indexOfAttribute(new ExpressionRef("db", "total")));
      assertSame(total, cols.getAttribute("total"));
      assertNull(cols.getAttribute("state").getEntity());
      cols.removeAttribute(new AttributeRef(null, "state"));
      assertEquals("orders", cols.getAttribute("state").getEntity());
   }

   @Test
   void emptyWholeWordEndsItsSearch() {
      Condition word = new Condition(true, true);
      word.setOperation(XCondition.CONTAINS);
      word.addValue("");

      assertFalse(assertTimeoutPreemptively(java.time.Duration.ofSeconds(5),
                                            () -> word.evaluate("ink")));
   }

   @Test
   void columnSelectionKeepsItsSecondCopyThroughXml() throws Exception {
      ColumnSelection cols = new ColumnSelection();
      cols.addAttribute(new AttributeRef("orders", "state"));
      cols.addAttribute(new AttributeRef("orders", "id"));
      cols.addAttribute(new AttributeRef("orders", "state"), false);
      cols.addAttribute(new AttributeRef("orders", "amount"));
      StringWriter buf = new StringWriter();
      cols.writeXML(new PrintWriter(buf, true));

      ColumnSelection cols2 = new ColumnSelection();
      cols2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      assertEquals(4, cols2.getAttributeCount());
      assertEquals("orders.state", cols2.getAttribute(2).getName());
      assertEquals("orders.amount", cols2.getAttribute(3).getName());
   }

   @Test
   void variableTableFallsBackToItsBase() throws Exception {
      VariableTable base = new VariableTable();
      base.put("a", 1);
      base.put("b", 2);
      VariableTable vars = new VariableTable();
      vars.setBaseTable(base);
      vars.put("a", 10);

      assertEquals(10, vars.get("a"));
      assertEquals(2, vars.get("b"));
      vars.put("a", null);
      assertEquals(1, vars.get("a"));
      assertEquals(2, java.util.Collections.list(vars.keys()).size());
   }

   @Test
   void variablesOfConditionsAreReplacedByTheirValues() throws Exception {
      Condition cond = new Condition("integer");
      cond.setOperation(XCondition.ONE_OF);
      cond.addValue(new fendato.uql.schema.UserVariable("ids"));
      ConditionList list = new ConditionList();
      list.append(new ConditionItem(new AttributeRef(null, "id"), cond, 0));

      assertEquals("ids", list.getAllVariables()[0].getName());
      VariableTable vars = new VariableTable();
      vars.put("ids", new Object[] {"3", "5"});
      list.replaceVariables(vars);

      assertEquals(2, cond.getValueCount());
      assertTrue(cond.evaluate(5));
      assertFalse(cond.evaluate(4));
      assertEquals(0, list.getAllVariables().length);
      assertEquals("select * from t where id in (3, 5) and name = 'O''Hara'",
         fendato.uql.util.XUtil.replaceConditionVariables(
            "select * from t where id in ($(ids)) and name = $(name)", withName(vars)));
   }

   private static VariableTable withName(VariableTable vars) {
      vars.put("ids", new Object[] {3, 5});
      vars.put("name", "O'Hara");
      return vars;
   }
}
