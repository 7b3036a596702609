package fendato.report.internal;

/**
 * An element that moves the print position to tab stops (a tab, a text with tab characters).
 */
public interface TabSupport {
   /**
    * Get the fill style (a line style) drawn in the space a tab skips.
    */
   public int getFillStyle();

   /**
    * Set the fill style drawn in the space a tab skips.
    */
   public void setFillStyle(int fill);

   /**
    * Get the tab stops in inches.
    */
   public double[] getTabStops();

   /**
    * Set the tab stops in inches.
    */
   public void setTabStops(double[] pos);
}
