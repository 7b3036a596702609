package fendato.report.internal;

import fendato.report.AreaBreakElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.util.Catalog;

/**
 * An area break ends the current area of the page; printing goes on in the next area (or the
 * next page when the page has no other flow area).
 */
public class AreaBreakElementDef extends BaseElement implements AreaBreakElement {
   /**
    * Create an area break.
    */
   public AreaBreakElementDef(ReportSheet report) {
      super(report, true);
      label = Catalog.getCatalog().getString("Area Break");
   }

   @Override
   public boolean isFlowControl() {
      return true;
   }

   @Override
   public Size getPreferredSize() {
      return new Size(0, 0);
   }

   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);
      return false;
   }

   @Override
   public String getType() {
      return "AreaBreak";
   }

   @Override
   public String toString() {
      return getID() + " [" + label + "]";
   }

   /**
    * The text shown for the break in a designer.
    */
   protected String label;
}
