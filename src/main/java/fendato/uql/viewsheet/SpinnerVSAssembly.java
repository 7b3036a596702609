package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.SpinnerVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * SpinnerVSAssembly is a spinner of a viewsheet: an input picking a number.
 */
public class SpinnerVSAssembly extends NumericRangeVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public SpinnerVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public SpinnerVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new SpinnerVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 118;
   }

   /**
    * Get the number picked, or null.
    */
   @Override
   public Object getSelectedObject() {
      return ((SpinnerVSAssemblyInfo) getInfo()).getSelectedObject();
   }
}
