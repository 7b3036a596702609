package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.CylinderVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * CylinderVSAssembly is a cylinder of a viewsheet: a cylinder filled up to a value in a range.
 */
public class CylinderVSAssembly extends OutputVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public CylinderVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public CylinderVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new CylinderVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 116;
   }
}
