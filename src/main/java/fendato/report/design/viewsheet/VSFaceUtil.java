package fendato.report.design.viewsheet;

import java.awt.Dimension;

/**
 * Utilities of the faces of the viewsheet gauges, thermometers, sliding
 * scales and cylinders.
 */
public class VSFaceUtil {
   /**
    * Scale a size to fit in a target size keeping its proportions.
    * @param src the size to scale.
    * @param tgt the size to fit in.
    * @return the largest size of the proportions of src within tgt.
    */
   public static Dimension getEqualScaleSize(Dimension src, Dimension tgt) {
      if(src.width <= 0 || src.height <= 0) {
         return new Dimension(tgt);
      }

      double ratio = Math.min((double) tgt.width / src.width,
                              (double) tgt.height / src.height);

      return new Dimension((int) Math.round(src.width * ratio),
                           (int) Math.round(src.height * ratio));
   }
}
