package fendato.report;

/**
 * A page break taken only if too little space is left.
 */
public interface CondPageBreakElement extends ReportElement {
   /**
    * Set the height in inches that must be left on the page, else the page breaks.
    */
   public void setCondHeight(double height);

   /**
    * Get the height that must be left on the page, in inches.
    */
   public double getCondHeight();
}
