package fendato.report.internal.dataview;

import fendato.report.internal.binding.BindingAttr;

/**
 * A data customizer holds the views of a data view that a user picked, and
 * makes the binding of an element from them.
 */
public interface DataCustomizer {
   /**
    * Make the binding of an element from the picked views of a data view.
    * @param dv the data view.
    * @param elemTypes the element class.
    * @param attrType the binding type.
    */
   public BindingAttr createBindingAttr(DataView dv, Class elemTypes, int attrType);
}
