package fendato.uql.viewsheet;

import fendato.uql.XCube;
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
    * Get the cube the crosstab is bound to, null if it is bound to a
    * table.
    */
   public XCube getXCube() {
      return ((CrosstabDataVSAssemblyInfo) getInfo()).getXCube();
   }

   /**
    * Set the cube the crosstab is bound to, null to bind it to a table.
    */
   public void setXCube(XCube cube) {
      ((CrosstabDataVSAssemblyInfo) getInfo()).setXCube(cube);
   }

   /**
    * Get the drill box info of the levels a user drilled to.
    */
   public abstract DrillBoxInfo getStateDrillBoxInfo();

   /**
    * Get the binding of the headers and aggregates.
    */
   public VSCrosstabInfo getVSCrosstabInfo() {
      return ((CrosstabDataVSAssemblyInfo) getInfo()).getVSCrosstabInfo();
   }
}
