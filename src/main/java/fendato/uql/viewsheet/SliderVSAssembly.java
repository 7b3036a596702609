package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.SliderVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * SliderVSAssembly is a slider of a viewsheet: an input picking a number.
 */
public class SliderVSAssembly extends NumericRangeVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public SliderVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public SliderVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new SliderVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 117;
   }

   /**
    * Get the number picked, or null.
    */
   @Override
   public Object getSelectedObject() {
      return ((SliderVSAssemblyInfo) getInfo()).getSelectedObject();
   }
}
