package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.SlidingScaleVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * SlidingScaleVSAssembly is a sliding scale of a viewsheet: a marker on a scale at a value in a range.
 */
public class SlidingScaleVSAssembly extends OutputVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public SlidingScaleVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public SlidingScaleVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new SlidingScaleVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 115;
   }
}
