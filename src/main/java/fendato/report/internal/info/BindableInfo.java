package fendato.report.internal.info;

import fendato.report.internal.binding.BindingAttr;

/**
 * The info of an element whose values come from a data binding.
 */
public interface BindableInfo {
   /**
    * Get the data binding.
    */
   public BindingAttr getBindingAttr();

   /**
    * Set the data binding.
    */
   public void setBindingAttr(BindingAttr attr);
}
