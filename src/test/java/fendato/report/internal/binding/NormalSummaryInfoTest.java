/*
 * Runs a table's summary info over an in-memory table and checks which groups survive a top-N
 * limit. It then checks how formulas follow their summary columns through a removal, and how a
 * summary column is written to XML.
 */
package fendato.report.internal.binding;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.TableLens;
import fendato.report.lens.DefaultTableLens;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * A table's summary info groups its rows and keeps the top N groups by the
 * summary column it names.
 */
class NormalSummaryInfoTest {
   @Test
   void topGroupBySummaryColumn() {
      // The sums by region are east 4 (3 + 1), west 5 and north 2, so a top 1 on the amount sum
      // keeps west alone.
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

      // Reads every data row after the headers, with moreRows as the bound, so the row count need
      // not be known ahead.
      for(int r = table.getHeaderRowCount(); table.moreRows(r); r++) {
         regions.append(table.getObject(r, 0)).append(';');
      }

      // The collected text is the failure message, showing which regions came through.
      assertTrue(regions.indexOf("west") >= 0, regions.toString());
      assertEquals(-1, regions.indexOf("east"), regions.toString());
      assertEquals(-1, regions.indexOf("north"), regions.toString());
   }

   /**
    * Removing a summary column leaves the other columns their formulas, and
    * a column added without a formula is saved.
    */
   @Test
   void summaryColumnsKeepTheirFormulas() {
      NormalSummaryInfo info = new NormalSummaryInfo();
      info.setOptionInfo(new TableOptionInfo());
      info.addSummaryCol("amount");
      info.addSummaryCol("count");
      info.setFormula(0, "Sum");
      info.setFormula(1, "Count");
      info.removeSummaryCol("amount");
      // Removing the first column shifts "count" to index 0, and its "Count" formula moves with
      // it.
      assertEquals("Count", info.getFormula(0));

      info.addSummaryCol("price");
      StringWriter xml = new StringWriter();
      info.writeXML(new PrintWriter(xml));
      // The new column is written as a CDATA sumCol element even though no formula was set for it.
      assertTrue(xml.toString().contains("<sumCol><![CDATA[price]]></sumCol>"), xml.toString());
   }
}
