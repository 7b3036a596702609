/*
 * Checks that removing one summary column through the group pane drops only that column, and that
 * each remaining column keeps its formula at its new index. The test builds a three-field column
 * list and a summary with one formula per column. It hands both to the pane, then selects an entry
 * in the list and clicks the remove button. Finally it commits with update and reads the summary
 * back.
 */
package fendato.report.design.binding;

import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.DefaultSummaryInfo;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.SourceAttr;
import fendato.uql.util.DefaultDataTypeHelper;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class GroupPaneTest {
   /**
    * Removing the selected middle summary column leaves the formulas of the
    * other columns as they were.
    */
   @Test
   void removingSummaryKeepsOtherFormulas() {
      ColumnInfo columns = new ColumnInfo("Fields");
      columns.add(new Field("A"));
      columns.add(new Field("B"));
      columns.add(new Field("C"));
      columns.setDataTypeHelper(new DefaultDataTypeHelper());
      columns.setSourceType(SourceAttr.NORMAL);
      DefaultSummaryInfo summary = DefaultSummaryInfo.createSummaryInfo("table");
      String[] formulas = {"Sum", "Max", "Min"};

      // Column i is named by the i-th letter of "ABC" and gets formulas[i], giving A=Sum, B=Max,
      // C=Min.
      for(int i = 0; i < 3; i++) {
         summary.addSummaryCol("ABC".substring(i, i + 1));
         summary.setFormula(i, formulas[i]);
      }

      // The summary and column list go into the pane and populate runs before the list is touched,
      // so that index 1 refers to B.
      GroupPane pane = new GroupPane(true);
      pane.setSummaryInfo(summary);
      pane.validate(columns);
      pane.populate();
      // Selecting index 1 picks B; once leftSumB removes it, C moves to index 1, so its Min
      // formula must now be read there.
      pane.sumLT.setSelectedIndex(1);
      pane.leftSumB.doClick();

      assertTrue(pane.update());
      assertArrayEquals(new String[] {"A", "C"}, summary.getSummaryCols());
      assertEquals("Sum", summary.getFormula(0));
      assertEquals("Min", summary.getFormula(1));
   }
}
