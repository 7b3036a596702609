package fendato.util;

import java.awt.geom.Ellipse2D;

/**
 * An ellipse with double coordinates.
 */
public class DEllipse2D extends Ellipse2D.Double {
   /**
    * Create an ellipse in a bounding box.
    */
   public DEllipse2D(double x, double y, double w, double h) {
      super(x, y, w, h);
   }
}
