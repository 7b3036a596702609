package fendato.sree.composer.info;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.internal.binding.NormalSummaryInfo;
import fendato.report.internal.binding.SummaryInfo;

import org.junit.jupiter.api.Test;

class TableGroupableInfoTest {
   /**
    * A sort-all top N keeps the direction chosen on the page, the one the
    * info reads back from the summary: value 0 reversed, value 1 not.
    */
   @Test
   void sortAllKeepsDirection() {
      final NormalSummaryInfo summary = new NormalSummaryInfo();
      TableGroupableInfo info = new TableGroupableInfo() {
         protected SummaryInfo getSummaryInfo() {
            return summary;
         }
      };

      info.setTopN(2, 0, "group", "sum");
      assertTrue(summary.getTopNInfo().isTopNReverse());
      assertEquals(Integer.MAX_VALUE, summary.getTopNInfo().getTopN());
      info.setTopN(2, 1, "group", "sum");
      assertFalse(summary.getTopNInfo().isTopNReverse());
   }
}
