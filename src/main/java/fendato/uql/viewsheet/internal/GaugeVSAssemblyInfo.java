package fendato.uql.viewsheet.internal;

import java.awt.Dimension;

/**
 * GaugeVSAssemblyInfo is the info of a gauge: a dial showing a value in a range.
 */
public class GaugeVSAssemblyInfo extends RangeOutputVSAssemblyInfo {
   /**
    * Create the info, 2 cells square, of the default face.
    */
   public GaugeVSAssemblyInfo() {
      super();
      setSize(new Dimension(2, 2));
      setFace(DEFAULT_FACE_ID);
   }

   /**
    * The id of the default face.
    */
   public static final int DEFAULT_FACE_ID = 10;
}
