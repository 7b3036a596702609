package fendato.uql.viewsheet.internal;

import java.awt.Dimension;

/**
 * SlidingScaleVSAssemblyInfo is the info of a sliding scale: a marker on a scale at a value in a range.
 */
public class SlidingScaleVSAssemblyInfo extends RangeOutputVSAssemblyInfo {
   /**
    * Create the info, 2 cells wide and 1 high, of the default face.
    */
   public SlidingScaleVSAssemblyInfo() {
      super();
      setSize(new Dimension(2, 1));
      setFace(DEFAULT_FACE_ID);
   }

   /**
    * The id of the default face.
    */
   public static final int DEFAULT_FACE_ID = 10;
}
