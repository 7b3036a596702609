/*
 * Checks that selections and node paths survive a round trip through toString and parse, and that
 * a path selects child nodes of a built tree by condition or by index.
 */
package fendato.uql.path;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.VariableTable;
import fendato.uql.XNode;
import fendato.uql.XSequenceNode;
import fendato.uql.XTableNode;
import org.junit.jupiter.api.Test;

/**
 * Selections and node paths read back what they write, and select from
 * trees.
 */
public class XSelectionRuleTest {
   @Test
   void selectionRoundTripsItsString() throws Exception {
      // Three columns: the quoted name with a space gets the alias price, and each pair of braces
      // holds a type and a format separated by |.
      XSelection sel = XSelection.parse("name, 'unit price' as price {double|#,##0.00}, " +
         "born {date|yyyy-MM-dd}");
      XSelection sel2 = XSelection.parse(sel.toString());

      assertEquals(3, sel2.getColumnCount());
      assertEquals("unit price", sel2.getColumn(1));
      assertEquals("price", sel2.getAlias(1));
      // Format and type are looked up by column name, not by alias.
      assertEquals("#,##0.00", sel2.getFormat("unit price"));
      assertEquals("date", sel2.getType("born"));
   }

   @Test
   void pathSelectsRecordsByCondition() throws Exception {
      XNode root = new XNode("orders");

      for(int i = 1; i <= 4; i++) {
         XNode order = new XNode("order");
         XNode amount = new XNode("amount");
         amount.setValue(i * 10);
         order.addChild(amount);
         order.setAttribute("id", "o" + i);
         root.addChild(order);
      }

      // Amounts run from 10 to 40 for o1 to o4, so amount >= 20 keeps o2, o3 and o4, and not @id =
      // 'o4' drops o4, leaving two.
      XNodePath path = XNodePath.parse("orders.order[amount >= $(min) and not (@id = 'o4')]");
      XNodePath path2 = XNodePath.parse(path.toString());
      VariableTable vars = new VariableTable();
      vars.put("min", 20);
      // The path used is the one that went through its own round trip, so the condition and the
      // variable must survive toString.
      XNode rows = path2.select(root, vars);

      assertTrue(rows instanceof XSequenceNode);
      assertEquals(2, rows.getChildCount());
      assertArrayEquals(new String[] {"min"}, path2.getVariables());

      XTableNode table = XSelection.parse("@id, amount").select(rows);
      assertTrue(table.next());
      assertEquals("o2", table.getObject(0));
      assertEquals(20, table.getObject(1));
   }

   @Test
   void pathSelectsRecordByIndex() throws Exception {
      XNode root = new XNode("orders");

      for(int i = 1; i <= 3; i++) {
         XNode order = new XNode("order");
         order.setAttribute("id", "o" + i);
         root.addChild(order);
      }

      // Index 1 picks the second order, o2, so indexes count from 0.
      XNode rows = XNodePath.parse("orders.order[1]").select(root, new VariableTable());

      assertEquals(1, rows.getChildCount());
      assertEquals("o2", rows.getChild(0).getAttribute("id"));
   }
}
