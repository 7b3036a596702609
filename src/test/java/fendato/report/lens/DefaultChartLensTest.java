package fendato.report.lens;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class DefaultChartLensTest {
   /**
    * Setting a value outside the chart data grows it with zero values and
    * named labels; shrinking drops the last categories and their labels.
    */
   @Test
   void dataGrowsAndShrinks() {
      DefaultChartLens chart = new DefaultChartLens(new String[] {"a", "b"},
                                                    new Number[][] {{1, 2}});
      chart.setData(2, 3, 7);
      assertEquals(3, chart.getDatasetCount());
      assertEquals(4, chart.getDatasetSize());
      assertEquals(7, chart.getData(2, 3));
      assertEquals(0, chart.getData(1, 1).intValue());
      assertEquals(2, chart.getData(0, 1));
      assertEquals("col4", chart.getLabel(3));
      assertEquals("row3", chart.getDatasetLabel(2));

      chart.setDatasetSize(1);
      assertEquals(1, chart.getDatasetSize());
      assertEquals("a", chart.getLabel(0));
      assertEquals(1, chart.getData(0, 0));
   }
}
