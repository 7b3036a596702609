package fendato.report.internal;

import fendato.report.ReportElement;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.SourceAttr;

/**
 * An element bound to data: its binding names the data source and the filters applied to it.
 */
public interface BindableElement extends ReportElement {
   /**
    * Get the binding of the element.
    */
   public BindingAttr getBindingAttr();

   /**
    * Set the binding of the element.
    */
   public void setBindingAttr(BindingAttr attr);

   /**
    * Get the data source of the binding, or null.
    */
   public SourceAttr getSourceAttr();

   /**
    * Check if the element has no data source.
    */
   public boolean isSourceBlank();

   /**
    * Get the filter attributes of the element (the binding of the
    * XElement generation), or null if the element keeps none.
    */
   public default FilterAttrHolder getFilterAttrHolder() {
      return null;
   }

   /**
    * Set the filter attributes of the element. An element that keeps none
    * ignores them.
    */
   public default void setFilterAttrHolder(FilterAttrHolder holder) {
   }
}
