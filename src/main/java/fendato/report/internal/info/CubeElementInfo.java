package fendato.report.internal.info;

import fendato.report.ReportLog;

/**
 * Element info that wraps a table info and a chart info, one of which is
 * displayed according to the display type.
 */
public class CubeElementInfo extends ElementInfo implements WrappedElementInfo {
   /**
    * Constructor.
    */
   public CubeElementInfo() {
      this(null, null);
   }
   
   public CubeElementInfo(ElementInfo table, ElementInfo chart) {
      // Display type defaults to 1, which shows the table.
      this(table, chart, 1);
   }
   
   public CubeElementInfo(ElementInfo table, ElementInfo chart, int type) {
      super();
      
      this.type = type;
      this.table = table;
      this.chart = chart;
   }

   /**
    * Get the wrapped element info.
    */
   public ElementInfo unwrap() {
      // Any type other than 2 selects the table, so 0 or 3 also show the table.
      return type == 2 ? chart : table;
   }

   /**
    * Set the wrapped element info.
    */
   public void setElementInfo(ElementInfo info) {
      // Replaces whichever info unwrap would return under the same type rule, and leaves the other
      // untouched.
      if(type == 2) {
         this.chart = info;
      }
      else {
         this.table = info;
      }
   }

   /**
    * Set the display type, 1 for table or 2 for chart.
    */
   public void setDisplayType(int type) {
      this.type = type;
   }
   
   /**
    * Get the display type.
    */
   public int getDisplayType() {
      return type;
   }

   /**
    * Set the table element info.
    */
   public void setTableInfo(ElementInfo info) {
      this.table = info;
   }

   /**
    * Get the table element info.
    */
   public ElementInfo getTableInfo() {
      return table;
   }

   /**
    * Set the chart element info.
    */
   public void setChartInfo(ElementInfo info) {
      this.chart = info;
   }

   /**
    * Get the chart element info.
    */
   public ElementInfo getChartInfo() {
      return chart;
   }

   /**
    * Clones the element info.
    * @return a clone of this instance.
    */
   public Object clone() {
      try {
         CubeElementInfo einfo = (CubeElementInfo) super.clone();

         // Both infos are cloned whatever the display type, so switching type on the clone never
         // exposes a shared info.
         if(table != null) {
            einfo.setTableInfo((ElementInfo) table.clone());
         }
      
         if(chart != null) {
            einfo.setChartInfo((ElementInfo) chart.clone());
         }
      
         return einfo;
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.INFO);
         return null;
      }
   }

   private ElementInfo table = null;
   private ElementInfo chart = null;
   private int type = 1;
}
