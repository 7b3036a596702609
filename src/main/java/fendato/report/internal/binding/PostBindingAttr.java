package fendato.report.internal.binding;

import java.io.Serializable;

/**
 * PostBindingAttr is internal to the post-process binding attribute,
 * which includes sorting, condition, and aggregate columns.
 */
public class PostBindingAttr implements Cloneable, Serializable {
   /**
    * Get the aggregted column selection attribute.
    */
   public ColumnSelectionAttr getColumnSelectionAttr() {
      // The post flag is forced on every read, so a selection passed to setColumnSelectionAttr is
      // marked post-process even if it was not when set.
      columns.setPost(true);
      return columns;
   }

   /**
    * Set the aggregated column attribute.
    */
   public void setColumnSelectionAttr(ColumnSelectionAttr sel) {
      this.columns = sel;
   }

   /**
    * Get the condition attribute.
    */
   public ConditionAttr getConditionAttr() {
      return conditions;
   }

   /**
    * Set the condition attribute.
    */
   public void setConditionAttr(ConditionAttr attr) {
      this.conditions = attr;
   }

   /**
    * Get the detail columns attribute.
    */
   public DetailAttr getDetailAttr() {
      return details;
   }

   /**
    * Set the detail columns attribute.
    */
   public void setDetailAttr(DetailAttr details) {
      this.details = details;
   }

   /**
    * Get the sorting column selection attr.
    */
   public ColumnSelectionAttr getSortingAttr() {
      return sorting;
   }

   /**
    * Set the sorting column selection attr.
    */
   public void setSortingAttr(ColumnSelectionAttr attr) {
      this.sorting = attr;
   }

   /**
    * Clone this bean.
    */
   @Override
   public Object clone() {
      PostBindingAttr attr = new PostBindingAttr();

      // Each part is cloned so edits to the copy never reach this object; all four fields must be
      // non-null here, or this throws a NullPointerException.
      attr.conditions = (ConditionAttr) conditions.clone();
      attr.sorting = (ColumnSelectionAttr) sorting.clone();
      attr.columns = (ColumnSelectionAttr) columns.clone();
      attr.details = (DetailAttr) details.clone();

      return attr;
   }

   /**
    * Every part starts as an empty instance, so getters return null only after a setter was given
    * null.
    */
   private ConditionAttr conditions = new ConditionAttr();
   private ColumnSelectionAttr sorting = new ColumnSelectionAttr();
   private ColumnSelectionAttr columns = new ColumnSelectionAttr();
   private DetailAttr details = new DetailAttr();
}
