package fendato.uql.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DistinctTableTest {
   /**
    * Rows whose cells join to the same text ("a" + "bc", "ab" + "c") are
    * different rows; only the repeated row is dropped.
    */
   @Test
   void rowsWithTheSameJoinedTextAreKept() {
      DistinctTable table = new DistinctTable(new XTableTableNode(new DefaultTable(
         new Object[][] {{"x", "y"}, {"a", "bc"}, {"ab", "c"}, {"a", "bc"}})));

      assertTrue(table.next());
      assertEquals("a", table.getObject(0));
      assertTrue(table.next());
      assertEquals("ab", table.getObject(0));
      assertFalse(table.next());
   }
}
