package fendato.util;

import java.awt.geom.Rectangle2D;

/**
 * A rectangle with double coordinates.
 */
public class DRectangle extends Rectangle2D.Double {
   /**
    * Create a rectangle.
    */
   public DRectangle(double x, double y, double width, double height) {
      super(x, y, width, height);
   }

   /**
    * Create a rectangle with the bounds of another.
    */
   public DRectangle(Rectangle2D rect) {
      super(rect.getX(), rect.getY(), rect.getWidth(), rect.getHeight());
   }
}
