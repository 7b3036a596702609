package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;

import org.junit.jupiter.api.Test;

/**
 * A table's summary info groups its rows and keeps the top N groups by the
 * summary column it names.
 */
class NormalSummaryInfoTest {
   @Test
   void topGroupBySummaryColumn() {
      DefaultTableLens data = new DefaultTableLens(new Object[][] {
         {"region", "amount"}, {"east", 3}, {"west", 5}, {"east", 1}, {"north", 2}});
      data.setHeaderRowCount(1);
      NormalSummaryInfo info = new NormalSummaryInfo();
      info.setOptionInfo(new TableOptionInfo());
      info.addGroupCol(new String[] {"region"});
      info.addSummaryCol("amount");
      info.setFormula(0, "Sum");
      TopNInfo topn = new TopNInfo();
      topn.setTopN(1);
      topn.setTopNGroupCol("region");
      topn.setTopNSummaryCol("amount");
      info.setTopNInfo(topn);

      TableLens table = info.createFilter(data, null);
      StringBuilder regions = new StringBuilder();

      for(int r = table.getHeaderRowCount(); table.moreRows(r); r++) {
         regions.append(table.getObject(r, 0)).append(';');
      }

      assertTrue(regions.indexOf("west") >= 0, regions.toString());
      assertEquals(-1, regions.indexOf("east"), regions.toString());
      assertEquals(-1, regions.indexOf("north"), regions.toString());
   }
}
