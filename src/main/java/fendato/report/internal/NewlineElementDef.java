package fendato.report.internal;

import fendato.report.NewlineElement;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.util.Catalog;

/**
 * A newline element ends the current line and adds empty lines: a newline of count 2 leaves one
 * empty line below a line of text. A break only ends the line.
 */
public class NewlineElementDef extends BaseElement implements NewlineElement {
   /**
    * Create a newline.
    * @param report the report.
    * @param count the number of new lines.
    * @param isBreak true if it only ends the line.
    */
   public NewlineElementDef(ReportSheet report, int count, boolean isBreak) {
      super(report, false);
      this.count = count;
      this.isBreak = isBreak;
      this.remain = count;
   }

   /**
    * Get the number of new lines.
    */
   public int getCount() {
      return count;
   }

   /**
    * Set the number of new lines.
    */
   public void setCount(int count) {
      this.count = count;
      this.remain = count;
   }

   /**
    * Check if the newline only ends the line.
    */
   public boolean isBreak() {
      return isBreak;
   }

   /**
    * Set whether the newline only ends the line.
    */
   public void setBreak(boolean isBreak) {
      this.isBreak = isBreak;
   }

   /**
    * Count one new line as done (the line before it ended already).
    */
   public void skip() {
      remain--;
   }

   /**
    * Get the new lines still to be added.
    */
   public int getRemain() {
      return remain;
   }

   @Override
   public boolean isNewline() {
      return true;
   }

   @Override
   public boolean isFlowControl() {
      return true;
   }

   @Override
   public boolean isLastOnLine() {
      return true;
   }

   /**
    * One line of the element's font.
    */
   @Override
   public Size getPreferredSize() {
      return new Size(0, isBreak ? 0 : Common.getHeight(getFont(), null) + getSpacing());
   }

   @Override
   public void resetPrint() {
      super.resetPrint();
      remain = count;
   }

   /**
    * Move the print head to the start of the line after the remaining new lines.
    */
   @Override
   public boolean print(StylePage page, ReportSheet report) {
      super.print(page, report);

      if(!checkVisible()) {
         return false;
      }

      float h = isBreak ? 0 : Math.max(remain, 0) * getPreferredSize().height;

      report.printHead.x = 0;
      report.printHead.y += h;
      remain = count;
      return false;
   }

   @Override
   public String getType() {
      return isBreak ? "Break" : "Newline";
   }

   @Override
   public String toString() {
      return getID() + " [" + Catalog.getCatalog().getString(getType()) + ": " + count + "]";
   }

   private int count;
   private boolean isBreak;
   private transient int remain;
}
