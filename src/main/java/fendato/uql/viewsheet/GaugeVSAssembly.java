package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.GaugeVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * GaugeVSAssembly is a gauge of a viewsheet: a dial showing a value in a range.
 */
public class GaugeVSAssembly extends OutputVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public GaugeVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public GaugeVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new GaugeVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 113;
   }
}
