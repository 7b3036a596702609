package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.OutputVSAssemblyInfo;

/**
 * OutputVSAssembly is an assembly that shows one value (a text, a gauge).
 */
public abstract class OutputVSAssembly extends AbstractVSAssembly {
   /**
    * Create an output, to be read from XML.
    */
   public OutputVSAssembly() {
      super();
   }

   /**
    * Create an output in a viewsheet.
    */
   public OutputVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Get the value shown, or null.
    */
   public Object getValue() {
      return ((OutputVSAssemblyInfo) getInfo()).getValue();
   }

   /**
    * Set the value shown.
    */
   public void setValue(Object value) {
      ((OutputVSAssemblyInfo) getInfo()).setValue(value);
   }

   /**
    * Get the column the value comes from, null if it is bound to none.
    */
   public ScalarBindingInfo getScalarBindingInfo() {
      return ((OutputVSAssemblyInfo) getInfo()).getScalarBindingInfo();
   }
}
