package fendato.report.filter.style;

import fendato.report.StyleConstants;
import fendato.report.filter.Formula;
import fendato.report.filter.GroupFilter;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SumFormula;
import fendato.report.lens.DefaultTableLens;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GroupStyleTest {
   /**
    * LeadingBreak on a grouped table: a dash line above each summary row,
    * bold summary rows; switching the style's font off keeps the table font.
    */
   @Test
   void leadingBreakOnGroups() {
      DefaultTableLens table = new DefaultTableLens(new Object[][] {
         {"Region", "Sales"}, {"West", 20}, {"East", 10}, {"East", 30}});
      table.setHeaderRowCount(1);
      GroupFilter group = new GroupFilter(new SortFilter(table, new int[] {0}),
         new int[][] {{0}}, new int[] {1}, new Formula[] {new SumFormula()}, null);
      LeadingBreak style = new LeadingBreak(group);
      // rows: header, East 10, East 30, East sum, West 20, West sum
      assertEquals(StyleConstants.DASH_LINE, style.getRowBorder(2, 0));
      assertTrue(style.getFont(3, 1).isBold());
      assertNull(style.getFont(1, 1));
      assertEquals(0, style.getColBorder(1, 0));

      style.setApplyFont(false);
      assertNull(style.getFont(3, 1));
   }
}
