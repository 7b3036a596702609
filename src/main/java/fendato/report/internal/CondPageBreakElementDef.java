package fendato.report.internal;

import fendato.report.CondPageBreakElement;
import fendato.report.ReportSheet;
import fendato.report.StylePage;
import fendato.util.Catalog;

/**
 * A conditional page break ends the area when less than a height is left in it.
 */
public class CondPageBreakElementDef extends BaseElement implements CondPageBreakElement {
   /**
    * Create a conditional page break.
    * @param report the report.
    * @param inch the least height (inches) the rest of the area must have.
    */
   public CondPageBreakElementDef(ReportSheet report, double inch) {
      super(report, true);
      this.height = inch;
   }

   /**
    * Get the least height in inches.
    */
   public double getCondHeight() {
      return height;
   }

   @Override
   public void setCondHeight(double height) {
      this.height = height;
   }

   /**
    * Get the least height in points.
    */
   public int getMinimumHeight() {
      return (int) (height * 72);
   }

   @Override
   public boolean isFlowControl() {
      return true;
   }

   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);
      return false;
   }

   @Override
   public String getType() {
      return "CondPageBreak";
   }

   @Override
   public String toString() {
      return getID() + " [" + Catalog.getCatalog().getString(getType()) + ": " + height + "]";
   }

   private double height;
}
