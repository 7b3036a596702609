/*
 * Field element that forwards every tabular binding call to a private BindableTabularElementDef,
 * which holds the table, the binding and the cached filtered views. setReport and clone keep that
 * helper in step with the field: the report is passed down, and a clone gets its own copy of the
 * helper so bindings and caches are not shared. Subclasses decide how merging works.
 */
package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;

/**
 * Field element that delegates its tabular data binding.
 */
public abstract class BindableFieldElementDef extends FieldElementDef
   implements BindableTabularElement
{
   /**
    * Create an empty BindableFieldElementDef.
    */
   public BindableFieldElementDef() {
      // The helper starts without a report; setReport gives it one later.
      bindable = new BindableTabularElementDef();
   }

   /**
    * Create a BindableFieldElementDef.
    */
   public BindableFieldElementDef(ReportSheet base, String name, String path,
                                  double x, double y)
   {
      super(base, name, path, x, y);
      // The helper is bound to the same sheet as the field.
      bindable = new BindableTabularElementDef(base);
   }

   /**
    * Set report for a ElementDef.
    */
   @Override
   public void setReport(ReportSheet base) {
      super.setReport(base);

      // bindable is still null if setReport runs during the superclass constructor, before the
      // constructor assigns it.
      if(bindable != null) {
         bindable.setReport(base);
      }
   }

   /**
    * Clone this element.
    */
   @Override
   public Object clone() {
      BindableFieldElementDef def =
         (BindableFieldElementDef) super.clone();

      if(bindable != null) {
         // super.clone copies only the reference, so the copy gets its own helper.
         def.bindable = (BindableTabularElementDef) bindable.clone();
      }

      return def;
   }

   @Override
   public void setData(TableLens table) {
      // The helper replaces its table and clears its cached filtered views.
      bindable.setData(table);
   }

   @Override
   public boolean isEmbedded() {
      return bindable.isEmbedded();
   }

   @Override
   public void setEmbedded(boolean embedded) {
      bindable.setEmbedded(embedded);
   }

   @Override
   public void setTable(TableLens table) {
      bindable.setTable(table);
   }

   @Override
   public TableLens getBaseTable() {
      return bindable.getBaseTable();
   }

   @Override
   public void resetFilter() {
      bindable.resetFilter();
   }

   @Override
   public TableLens getTopTable() {
      return bindable.getTopTable();
   }

   @Override
   public TableLens getTable() {
      return bindable.getTable();
   }

   @Override
   public TableLens getVisibleTable() {
      return bindable.getVisibleTable();
   }

   @Override
   public TableLens applyVisible(TableLens table) {
      return bindable.applyVisible(table);
   }

   @Override
   public TableLens getFilterTable() {
      return bindable.getFilterTable();
   }

   @Override
   public TableLens applyFilters(TableLens table, int requester) {
      return bindable.applyFilters(table, requester);
   }

   @Override
   public TableLens getFilterBaseTable() {
      return bindable.getFilterBaseTable();
   }

   @Override
   public boolean isSourceBlank() {
      return bindable.isSourceBlank();
   }

   @Override
   public SourceAttr getSourceAttr() {
      return bindable.getSourceAttr();
   }

   /**
    * Set the BindingAttr applied to the data.
    */
   public void setBindingAttr(BindingAttr binding) {
      // Changing the binding also clears the helper's cached views.
      bindable.setBindingAttr(binding);
   }

   /**
    * Get the BindingAttr applied to the data.
    */
   @Override
   public BindingAttr getBindingAttr() {
      return bindable.getBindingAttr();
   }

   /**
    * Check if the report data is merged with other cross tab reports at
    * HORIZONTAL joins.
    */
   public abstract boolean isMerged();

   /**
    * Set if the report data is merged.
    */
   public abstract void setMerged(boolean merged);

   // bind data source
   private BindableTabularElementDef bindable;
}
