package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;

/**
 * Default implementation for BindableTabularElement.
 */
public class BindableTabularElementDef extends BaseElement
   implements BindableTabularElement
{
   /**
    * Create an empty BindableTabularElementDef.
    */
   public BindableTabularElementDef() {
   }

   /**
    * Create a BindableTabularElementDef in a report sheet.
    */
   public BindableTabularElementDef(ReportSheet base) {
      super(base, true);
   }

   /**
    * Set the data of this element.
    */
   @Override
   public void setData(TableLens table) {
      setTable(table);
   }

   /**
    * Check if to print as embedded table.
    */
   @Override
   public boolean isEmbedded() {
      // Never embedded; setEmbedded ignores its argument.
      return false;
   }

   /**
    * Set if to print as embedded table.
    */
   @Override
   public void setEmbedded(boolean embedded) {
   }

   /**
    * Set the base table lens view.
    */
   @Override
   public void setTable(TableLens table) {
      // Any table change clears all derived tables. Order: base table, filterbase (filters with
      // requester 1), filtertable (requester 2), visibletable (column selection), toptable.
      this.table = table;
      resetFilter();
   }

   /**
    * Get the base table lens view.
    */
   @Override
   public TableLens getBaseTable() {
      return table;
   }

   /**
    * Reset the temp filter table cache.
    */
   @Override
   public void resetFilter() {
      filterbase = null;
      filtertable = null;
      visibletable = null;
      toptable = null;
   }

   /**
    * Get the top table after all filters applied.
    */
   @Override
   public TableLens getTopTable() {
      return toptable;
   }

   /**
    * Get the table lens after all filters applied.
    */
   @Override
   public TableLens getTable() {
      // With no base table, null is returned and nothing is cached.
      if(table == null) {
         return table;
      }

      if(toptable != null) {
         return toptable;
      }

      return toptable = getVisibleTable();
   }

   /**
    * Get the table lens with invisible fields filtered out.
    */
   @Override
   public TableLens getVisibleTable() {
      if(visibletable != null) {
         return visibletable;
      }

      visibletable = getFilterTable();
      return visibletable = applyVisible(visibletable);
   }

   /**
    * Apply binding attribute to filter lens.
    */
   @Override
   public TableLens applyVisible(TableLens table) {
      if(!(getBindingAttr() == null)) {
         // The runtime binding, when present, is used for column selection only; applyFilters
         // always uses the stored binding.
         BindingAttr binding = getBindingAttr().getRuntimeBindingAttr();

         if(binding == null) {
            binding = getBindingAttr();
         }

         table = binding.getColumnSelectionAttr().createFilter(table, getReport());
      }

      return table;
   }

   /**
    * Get the filtered table lens without invisible fields filtered out.
    */
   @Override
   public TableLens getFilterTable() {
      if(filtertable != null) {
         return filtertable;
      }

      filtertable = getFilterBaseTable();
      // Each stage is cached even when no binding exists and the input comes back unchanged.
      return filtertable = applyFilters(filtertable, 2);
   }

   /**
    * Apply binding attribute to filter lens.
    */
   @Override
   public TableLens applyFilters(TableLens table, int requester) {
      if(!(getBindingAttr() == null)) {
         table = getBindingAttr().createFilter(table, getReport(), requester);
      }

      return table;
   }

   /**
    * Get the base lens for filter.
    */
   @Override
   public TableLens getFilterBaseTable() {
      if(filterbase != null) {
         return filterbase;
      }

      filterbase = table;
      return filterbase = applyFilters(filterbase, 1);
   }

   /**
    * Infer if this table data source is blank.
    */
   @Override
   public boolean isSourceBlank() {
      SourceAttr source = getSourceAttr();
      // No binding or no source counts as blank.
      return source == null || source.isBlank();
   }

   /**
    * Get the source attr used by this table.
    */
   @Override
   public SourceAttr getSourceAttr() {
      return binding == null ? null : binding.getSourceAttr();
   }

   /**
    * Set the BindingAttr applied to the data.
    */
   public void setBindingAttr(BindingAttr binding) {
      this.binding = binding;
      resetFilter();
   }

   /**
    * Get the BindingAttr applied to the data.
    */
   @Override
   public BindingAttr getBindingAttr() {
      return binding;
   }

   /**
    * Clone this element.
    */
   @Override
   public Object clone() {
      BindableTabularElementDef def =
         (BindableTabularElementDef) super.clone();

      if(binding != null) {
         // The copy gets its own binding so later edits to either do not affect the other.
         def.binding = (BindingAttr) binding.clone();
      }

      return def;
   }

   private BindingAttr binding;
   private TableLens table;
   /**
    * Derived tables are not serialized; they are rebuilt on demand from table and binding.
    */
   private transient TableLens filterbase, filtertable, visibletable, toptable;
}
