package fendato.report;

/**
 * An element that shows an OLAP cube as a table or a chart.
 */
public interface CubeElement extends ReportElement {
   /**
    * Get how the cube shows: as a table or as a chart.
    */
   public int getDisplayType();

   /**
    * Set how the cube shows.
    */
   public void setDisplayType(int type);

   /**
    * Get the table that shows the cube.
    */
   public TableElement getTableElement();

   /**
    * Get the chart that shows the cube.
    */
   public ChartElement getChartElement();

   /**
    * Get the element of the current display type.
    */
   public ReportElement getCurrentElement();
}
