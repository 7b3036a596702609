package fendato.report.design;

/**
 * The view of the report being edited in the designer. It records whether
 * the report changed since it was last saved.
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

   private boolean changed;
}
