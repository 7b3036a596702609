package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.ThermometerVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * ThermometerVSAssembly is a thermometer of a viewsheet: a bar filled up to a value in a range.
 */
public class ThermometerVSAssembly extends OutputVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public ThermometerVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public ThermometerVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new ThermometerVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 114;
   }
}
