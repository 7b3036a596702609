package fendato.util;

import java.awt.geom.Ellipse2D;

/**
 * An ellipse with float coordinates.
 */
public class FEllipse2D extends Ellipse2D.Float {
   /**
    * Create an ellipse in a bounding box.
    */
   public FEllipse2D(float x, float y, float w, float h) {
      super(x, y, w, h);
   }
}
