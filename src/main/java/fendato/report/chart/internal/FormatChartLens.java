package fendato.report.chart.internal;

import fendato.report.ChartLens;

import java.text.Format;

/**
 * A chart lens that takes the formats of its labels from the chart
 * descriptor (axis label format and dataset label format).
 */
public interface FormatChartLens extends ChartLens {
   /**
    * Set the format of the labels.
    */
   public void setLabelFormat(Format fmt);

   /**
    * Set the format of the dataset labels.
    */
   public void setDatasetLabelFormat(Format fmt);
}
