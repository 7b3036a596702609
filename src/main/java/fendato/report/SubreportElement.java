package fendato.report;

/**
 * An element that shows another report.
 */
public interface SubreportElement extends ReportElement {
   /**
    * Get the subreport, run with the parameters of the element.
    */
   public ReportSheet getSubreport();

   /**
    * Get the subreport.
    * @param noexec true to get it without running it.
    */
   public ReportSheet getSubreport(boolean noexec);
}
