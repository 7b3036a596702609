package fendato.uql.viewsheet.internal;

import fendato.report.design.viewsheet.cylinder.VSCylinder;
import fendato.uql.viewsheet.VSFormat;

import java.awt.Dimension;

public class CylinderVSAssemblyInfo extends RangeOutputVSAssemblyInfo {
   public CylinderVSAssemblyInfo() {
      setSize(new Dimension(1, 5));
      // The face is set here so that later null formats resolve to this face's default.
      setFace(DEFAULT_FACE_ID);
   }

   /**
    * Set the formatting to be used by this assembly.
    * @param fmt format representation.
    */
   @Override
   public void setFormat(VSFormat fmt) {
      // A null format is never passed on; the current face's default is used instead.
      if(fmt == null) {
         fmt = VSCylinder.getDefaultFormat(getFace());
      }

      super.setFormat(fmt);
   }

   public static final int DEFAULT_FACE_ID = 30;
}
