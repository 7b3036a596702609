package fendato.report.script.formula;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class CellRangeTest {
   /**
    * A range moves with its cells: rows inserted inside it stretch it, a
    * moved cell (-1, -1) moves all of it, and text that is no range fails.
    */
   @Test
   void movesWithCells() throws Exception {
      CellRange range = CellRange.parse(" [1,0]:[4, 2] ");

      range.adjustIndex(3, 5, 2, 1);
      assertEquals("[1,0]:[6,2]", range.toString());

      range.adjustIndex(-1, -1, 1, 1);
      assertEquals("[2,1]:[7,3]", range.toString());
      assertEquals(2, CellRange.parse("[3,2]:[2,1]").getFirstRow());

      assertThrows(Exception.class, () -> CellRange.parse("[1,1:2,2]"));
      assertThrows(Exception.class, () -> CellRange.parse("[a,1]:[2,2]"));
   }
}
