package fendato.uql.viewsheet.internal;

/**
 * CrosstabVSAssemblyInfo is the info of a crosstab of a viewsheet.
 */
public class CrosstabVSAssemblyInfo extends CrosstabDataVSAssemblyInfo {
   /**
    * Create the info.
    */
   public CrosstabVSAssemblyInfo() {
      super();
   }
}
