package fendato.uql.viewsheet;

import fendato.uql.XCube;

/**
 * CubeVSAssembly is an assembly bound to a cube that a drill box may drill:
 * its drill box info holds the levels drilled at design time, its state
 * drill box info the levels drilled by the user.
 */
public interface CubeVSAssembly extends VSAssembly {
   /**
    * Get the cube.
    */
   public XCube getXCube();

   /**
    * Set the cube the assembly is bound to.
    */
   public void setXCube(XCube cube);

   /**
    * Get the drill levels set at design time.
    */
   public DrillBoxInfo getDrillBoxInfo();

   /**
    * Set the drill levels set at design time.
    * @return the hints of what changed.
    */
   public int setDrillBoxInfo(DrillBoxInfo info);

   /**
    * Get the drill levels the user drilled to.
    */
   public DrillBoxInfo getStateDrillBoxInfo();

   /**
    * Set the drill levels the user drilled to.
    * @return the hints of what changed.
    */
   public int setStateDrillBoxInfo(DrillBoxInfo info);
}
