package fendato.report.design;

import fendato.report.StylePage;

/**
 * The view of the report being edited in the designer. It records whether
 * the report changed since it was last saved, and the page it is on.
 */
public class DesignView {
   /**
    * Mark the report as changed or saved.
    * @param changed true if the report changed since it was saved.
    */
   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   /**
    * Check if the report changed since it was saved.
    */
   public boolean isChanged() {
      return changed;
   }

   /**
    * Get the page the designer is on: the page of the element last
    * selected, null before a selection.
    */
   public StylePage getCurrentPage() {
      return page;
   }

   /**
    * Set the page the designer is on.
    */
   public void setCurrentPage(StylePage page) {
      this.page = page;
   }

   private boolean changed;
   private StylePage page;
}
