package fendato.report.design.binding;

import fendato.report.design.DesignFilterContext;
import fendato.report.internal.binding.ColumnInfo;
import fendato.report.internal.binding.SourceInfo;

import java.awt.event.ItemListener;

/**
 * Pseudo pane to represent a tree pane.
 */
class PseudoTreePane extends TreePane {
   public PseudoTreePane() {
   }

   /**
    * Only stores the context; this pane never builds a tree from it.
    */
   public void setContext(DesignFilterContext context) {
      this.context = context;
   }

   /**
    * Validate the settings.
    */
   public void validate(ColumnInfo info) {
   }

   /**
    * Get the column information from this tabpane.
    */
   public ColumnInfo getColumnInfo() {
      // update() replaces info first, so the ColumnInfo returned is always a new empty one.
      update();
      return new ColumnInfo();
   }

   /**
    * Called when needs to populate initial values if any.
    */
   public void populate() {
   }

   /**
    * Update the config to reflect the current setting.
    */
   public boolean update() {
      // Always discards the current info and reports success, so anything set through
      // setSourceInfo is lost on the next update.
      info = new SourceInfo();
      return true;
   }

   /**
    * Get the path of the choice.
    */
   public String getSelectedPath() {
      // There is never a selection here.
      return null;
   }

   /**
    * Initialize the tree.
    */
   public void init() {
   }

   /**
    * Set the inherited flag.
    */
   public void setInherited(boolean inherited) {
   }

   protected void initTree() {
   }

   public void setSourceInfo(SourceInfo info) {
      this.info = info;
      populate();
   }

   /**
    * Update the source info to reflect current setting.
    */
   public SourceInfo getSourceInfo() {
      // Returns the fresh SourceInfo made by update(), not the one passed to setSourceInfo.
      update();
      return info;
   }

   public void addItemListener(ItemListener listener) {
   }
}
