package fendato.report.lens;

import fendato.report.ChartLens;

/**
 * The data of a chart as a table: a header row of the dataset labels and a
 * row for each point, its label first, then the value of each dataset. The
 * filters of a chart's binding run on it like on any table.
 */
public class ChartTable extends DefaultTableLens {
   /**
    * Create a table of the data of a chart.
    */
   public ChartTable(ChartLens chart) {
      super(chart.getDatasetSize() + 1, chart.getDatasetCount() + 1);
      setHeaderRowCount(1);
      setHeaderColCount(1);

      for(int i = 0; i < chart.getDatasetCount(); i++) {
         setObject(0, i + 1, chart.getDatasetLabel(i));
      }

      for(int j = 0; j < chart.getDatasetSize(); j++) {
         setObject(j + 1, 0, chart.getLabelObject(j));

         for(int i = 0; i < chart.getDatasetCount(); i++) {
            setObject(j + 1, i + 1, chart.getData(i, j));
         }
      }
   }
}
