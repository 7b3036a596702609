package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.CrosstabVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

/**
 * CrosstabVSAssembly is a crosstab of a viewsheet, summarizing a worksheet table by row and column headers.
 */
public class CrosstabVSAssembly extends CrosstabDataVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public CrosstabVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public CrosstabVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Create the info.
    */
   @Override
   protected VSAssemblyInfo createInfo() {
      return new CrosstabVSAssemblyInfo();
   }

   /**
    * Get the type of the assembly.
    */
   @Override
   public int getAssemblyType() {
      return 103;
   }
}
