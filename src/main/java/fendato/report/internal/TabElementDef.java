package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.TabElement;
import fendato.util.Catalog;

/**
 * A tab moves the print position to the next tab stop of the line, or, for a right tab, so the
 * rest of the line ends at the right edge of the area.
 */
public class TabElementDef extends BaseElement implements TabElement, TabSupport {
   /**
    * Create a tab to a position.
    * @param report the report.
    * @param x the position in points, 0 to use the tab stops.
    */
   public TabElementDef(ReportSheet report, double x) {
      super(report, false);
      this.x = x;

      if(report != null) {
         tabStops = report.getCurrentTabStops();
      }
   }

   /**
    * Create a tab to the right edge.
    */
   public TabElementDef(ReportSheet report, boolean right) {
      this(report, 0);
      this.right = right;
   }

   /**
    * Check if this tab aligns the rest of the line to the right.
    */
   public boolean isRightTab() {
      return right;
   }

   /**
    * Set whether this tab aligns the rest of the line to the right.
    */
   public void setRightTab(boolean right) {
      this.right = right;
   }

   @Override
   public int getFillStyle() {
      return fill;
   }

   @Override
   public void setFillStyle(int fill) {
      this.fill = fill;
   }

   @Override
   public double[] getTabStops() {
      return tabStops;
   }

   @Override
   public void setTabStops(double[] pos) {
      this.tabStops = pos;
   }

   @Override
   public boolean isFlowControl() {
      return true;
   }

   /**
    * Get the next tab position (points) after a position.
    */
   public float getNextStop(float pos, float width) {
      if(right) {
         return width;
      }

      if(x > 0) {
         return (float) Math.max(x, pos);
      }

      for(int i = 0; tabStops != null && i < tabStops.length; i++) {
         if(tabStops[i] * 72 > pos) {
            return (float) (tabStops[i] * 72);
         }
      }

      return pos;
   }

   @Override
   public Size getPreferredSize() {
      return new Size(0, Common.getHeight(getFont(), null));
   }

   /**
    * Move the print head to the next stop.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);

      if(!checkVisible()) {
         return false;
      }

      float pos = report.printHead.x;
      float next = getNextStop(pos, report.printBox.width);

      if(right) {
         // the rest of the line is laid out from the right edge by the line alignment
         setAlignment(H_RIGHT);
      }
      else {
         report.printHead.x = Math.min(next, report.printBox.width);
      }

      return false;
   }

   @Override
   public String getType() {
      return "Tab";
   }

   @Override
   public String toString() {
      return getID() + " [" + Catalog.getCatalog().getString(getType()) + "]";
   }

   private double x;
   private boolean right = false;
   private int fill = 0;
   private double[] tabStops;
}
