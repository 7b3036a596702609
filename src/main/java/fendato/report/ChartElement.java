package fendato.report;

import fendato.report.chart.ChartDescriptor;

/**
 * An element that shows a chart.
 */
public interface ChartElement extends PainterElement {
   /**
    * Get the chart data.
    */
   public ChartLens getChart();

   /**
    * Set the chart data.
    */
   public void setChart(ChartLens chart);

   /**
    * Get the chart attributes.
    */
   public ChartDescriptor getChartDescriptor();

   /**
    * Set the chart attributes.
    */
   public void setChartDescriptor(ChartDescriptor desc);

   /**
    * Get the text ID of a chart text for localization.
    */
   public String getTextID(int idx);

   /**
    * Set the hyperlink of the chart.
    */
   public void setHyperlink(Hyperlink link);

   /**
    * Indicates if adhoc highlighting is enabled for this chart element.
    */
   public boolean isAdhocEnabled();

   /**
    * Sets if adhoc highlighting is enabled for this chart element.
    */
   public void setAdhocEnabled(boolean enabled);
}
