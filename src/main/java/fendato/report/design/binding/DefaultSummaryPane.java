package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.AbstractSummaryAttr;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.FilterAttr;
import fendato.report.internal.binding.SummaryInfo;
import fendato.util.Catalog;

import java.awt.BorderLayout;

/**
 * Default summary pane.
 */
class DefaultSummaryPane extends FilterPane {
   /**
    * Initalize the pane.
    */
   public DefaultSummaryPane() {
      setLayout(new BorderLayout());
      add(pane, BorderLayout.CENTER);
   }

   /**
    * Get the name of the pane.
    */
   public String getName() {
      return Catalog.getString("Grouping & Summary");
   }

   /**
    * Set the filter attribute.
    */
   public void setFilterAttr(FilterAttr attr) {
      super.setFilterAttr(attr);

      // The attr must be an AbstractSummaryAttr, or this cast throws ClassCastException.
      AbstractSummaryAttr sattr = (AbstractSummaryAttr) attr;
      pane.setSummaryInfo(sattr.getSummaryInfo());
   }

   /**
    * Populate the UI with information.
    */
   public void populate() {
      pane.populate();
   }

   /**
    * Update the UI to the source binding attribute object.
    * @return false if UI contains errors or missing information.
    */
   protected boolean update(boolean valid) {
      // When valid is false, as from getColumnInfo or getFilterAttr, validation is skipped and the
      // info is written back even if incomplete.
      if(valid && !pane.isValid()) {
         return false;
      }

      SummaryInfo info = pane.getSummaryInfo();

      ((AbstractSummaryAttr) attr).setSummaryInfo(info);
      return true;
   }

   /**
    * Initalize the pane with given column selection.
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;
      pane.validate(columns);
   }

   /**
    * Set the run time context.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
      pane.setContext(context);
   }

   /**
    * Get a copy of this pane.
    */
   public Object clone() {
      // Returns a fresh pane with none of this pane's state; the factory sets the context and attr
      // on it afterwards.
      return new DefaultSummaryPane();
   }

   /**
    * Built with xref set to true.
    */
   private DefaultSummaryInfoPane pane = new DefaultSummaryInfoPane(true);
}
