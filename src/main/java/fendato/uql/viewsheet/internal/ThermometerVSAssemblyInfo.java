package fendato.uql.viewsheet.internal;

import java.awt.Dimension;

/**
 * ThermometerVSAssemblyInfo is the info of a thermometer: a bar filled up to a value in a range.
 */
public class ThermometerVSAssemblyInfo extends RangeOutputVSAssemblyInfo {
   /**
    * Create the info, 1 cell wide and 5 high, of the default face.
    */
   public ThermometerVSAssemblyInfo() {
      super();
      setSize(new Dimension(1, 5));
      setFace(DEFAULT_FACE_ID);
   }

   /**
    * The id of the default face.
    */
   public static final int DEFAULT_FACE_ID = 10;
}
