package fendato.util;

import java.awt.geom.Point2D;

/**
 * A point with double coordinates.
 */
public class DPoint extends Point2D.Double {
   /**
    * Create a point.
    */
   public DPoint(double x, double y) {
      super(x, y);
   }
}
