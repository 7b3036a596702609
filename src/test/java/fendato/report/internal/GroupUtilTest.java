/*
 * Writes grouping settings to XML and reads them back: a SortOrder with a named group through
 * GroupUtil, and a TextHighlightAttr through its own writeXML and parseXML. parse() turns the
 * written text into a DOM element, and lessThan() builds the integer condition that both tests
 * use. Each read-back object is then used, to sort a table or to evaluate values, to show that its
 * settings survived.
 */
package fendato.report.internal;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.filter.SortFilter;
import fendato.report.filter.SortOrder;
import fendato.report.filter.TextHighlightAttr;
import fendato.report.lens.DefaultTableLens;
import fendato.uql.Condition;
import fendato.uql.XCondition;
import fendato.util.Tool;
import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Element;

class GroupUtilTest {
   /**
    * An integer condition with one operand; with 10, the values 5 and 3 satisfy it and 20, 30 and
    * 50 do not.
    */
   static Condition lessThan(int val) {
      Condition cond = new Condition("integer");
      cond.setOperation(XCondition.LESS_THAN);
      cond.addValue(val);
      return cond;
   }

   static Element parse(String xml) throws Exception {
      return Tool.parseXML(new StringReader(xml)).getDocumentElement();
   }

   /**
    * A named group sort written to a template and read back orders the rows:
    * the named group first, the other values after it in their own order.
    */
   @Test
   void namedGroupSortReadBack() throws Exception {
      // Expected order: the "low" group members 5 and 3 come first in their table order, then the
      // other values sorted ascending as 20, 30, 50.
      SortOrder order = new SortOrder(SortOrder.SORT_ASC);
      order.setOthers(SortOrder.LEAVE_OTHERS);
      order.addGroupName("low");
      order.addGroupCondition("low", "Sales", lessThan(10));
      StringWriter out = new StringWriter();
      GroupUtil.writeXML(new PrintWriter(out, true), order);

      // order2 starts descending, so an ascending order after parsing can only have come from the
      // XML.
      SortOrder order2 = new SortOrder(SortOrder.SORT_DESC);
      GroupUtil.parseXML(parse(out.toString()), order2);
      assertEquals(SortOrder.SORT_ASC, order2.getOrder());

      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Sales"}, {30}, {5}, {50}, {3}, {20}});
      table.setHeaderRowCount(1);
      // Row 0 is the header, so the loop reads data rows 1 to 5.
      SortFilter sorted = new SortFilter(table, new int[] {0});
      sorted.setComparer(0, order2);
      Object[] vals = new Object[5];

      for(int i = 0; i < vals.length; i++) {
         vals[i] = sorted.getObject(i + 1, 0);
      }

      assertArrayEquals(new Object[] {5, 3, 20, 30, 50}, vals);
   }

   /**
    * A text highlight written and read back keeps its colors and conditions;
    * a highlight of another type is not read.
    */
   @Test
   void textHighlightReadBack() throws Exception {
      TextHighlightAttr attr = new TextHighlightAttr();
      attr.setName("small");
      attr.setForeground(Color.red);
      attr.addCondition(lessThan(10));
      attr.addRelation(0);
      StringWriter out = new StringWriter();
      attr.writeXML(new PrintWriter(out, true));

      TextHighlightAttr attr2 = new TextHighlightAttr();
      attr2.parseXML(parse(out.toString()));
      assertEquals("small", attr2.getName());
      assertEquals(Color.red, attr2.getForeground());
      assertEquals(1, attr2.getConditionCount());
      // 3 is below the limit of 10 and 12 is not.
      assertTrue(attr2.getCondition(0).evaluate(3));
      assertFalse(attr2.getCondition(0).evaluate(12));

      TextHighlightAttr attr3 = new TextHighlightAttr();
      // Changing the quoted "text" in the XML to "table" marks it as another highlight type, and
      // parsing leaves attr3's name unset.
      attr3.parseXML(parse(out.toString().replace("\"text\"", "\"table\"")));
      assertNull(attr3.getName());
   }
}
