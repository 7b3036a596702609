package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.SummaryInfo;

/**
 * SummaryPane is the abstract class for Summary Information panes.
 */

abstract class SummaryPane extends BindingPane {
   /**
    * Get the display name of this pane.
    */
   public abstract String getDisplayName();

   /**
    * Set context to this pane.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Validate the pane with the incoming columns.
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;
      // The pane is enabled only when isColumnBlank reports the incoming columns as not blank.
      setEnableStatus(!isColumnBlank());
   }

   /**
    * Get the associated ColumnInfo.
    */
   public ColumnInfo getColumnInfo() {
      // Passes the incoming columns through unchanged, so the next pane in the chain sees the same
      // columns unless a subclass overrides this.
      return columns;
   }

   /**
    * Set the re-binding pane's table column enabled or not
    * @param enable <tt>true</tt> if enabled, <tt>false</tt> otherwise
    */
   public void setEnableStatus(boolean enable) {
      super.setEnabled(enable);
      // The flag is kept apart from the component state because subclasses recompute their child
      // controls from it.
      this.enable = enable;
   }

   /**
    * Set the SummaryInfo for the pane.
    */
   public void setSummaryInfo(SummaryInfo summary) {
      this.summary = summary;
   }

   protected SummaryInfo summary;
   protected boolean enable = true;
}
