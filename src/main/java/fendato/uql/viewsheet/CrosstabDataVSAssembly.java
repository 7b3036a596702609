package fendato.uql.viewsheet;

import fendato.uql.viewsheet.internal.CrosstabDataVSAssemblyInfo;

/**
 * CrosstabDataVSAssembly is a table of a viewsheet that summarizes its data
 * by row and column headers.
 */
public abstract class CrosstabDataVSAssembly extends TableDataVSAssembly {
   /**
    * Create the assembly, to be read from XML.
    */
   public CrosstabDataVSAssembly() {
      super();
   }

   /**
    * Create the assembly in a viewsheet.
    */
   public CrosstabDataVSAssembly(Viewsheet vs, String name) {
      super(vs, name);
   }

   /**
    * Get the binding of the headers and aggregates.
    */
   public VSCrosstabInfo getVSCrosstabInfo() {
      return ((CrosstabDataVSAssemblyInfo) getInfo()).getVSCrosstabInfo();
   }
}
