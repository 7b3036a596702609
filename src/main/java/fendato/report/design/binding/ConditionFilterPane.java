package fendato.report.design.binding;

import fendato.report.design.ConditionPane;
import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.SourceAttr;

import java.awt.BorderLayout;

/**
 * UI pane to edit condition filter option.
 */
public class ConditionFilterPane extends FilterPane {
   /**
    * Constructor.
    */
   public ConditionFilterPane() {
      super();

      setLayout(new BorderLayout());
      add(cond, BorderLayout.CENTER);
   }

   /**
    * Populate the information into the pane.
    */
   public void populate() {
      ConditionAttr attr = (ConditionAttr) this.attr;

      // When the pane is hidden, as it is for model sources, it is filled with no conditions
      // instead of the attribute's list.
      if(this.isPaneVisible()) {
         cond.populate(attr.getConditionList());
      }
      else {
         cond.populate(null);
      }
   }

   /**
    * Update the pane values to the condition attribute.
    */
   protected boolean update(boolean recheck) {
      ((ConditionAttr) attr).setConditionList(cond.getConditionList());
      // The condition list is written back as is, and recheck is not consulted, so this update
      // never reports a failure.
      return true;
   }

   /**
    * Validate the information used to populate this pane.
    */
   public void validate(ColumnInfo columns) {
      this.columns = columns;
      cond.setEnabled(!isColumnBlank());
      cond.validate(columns);

      // Condition filtering is hidden for model sources and shown for every other source type.
      if(columns.getSourceType() == SourceAttr.MODEL) {
         setPaneVisible(false);
      }
      else {
         setPaneVisible(true);
      }
   }

   /**
    * Set the context.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Clone this pane.
    */
   public Object clone() {
      // This returns a new, empty pane. Columns, context and conditions are not carried over.
      return new ConditionFilterPane();
   }

   // the condition pane in this filter pane.
   ConditionPane cond = new ConditionPane();
}
