package fendato.graph.internal;

import java.awt.geom.Rectangle2D;

/**
 * A coordinate of a graph: the area it maps values into.
 */
public interface ICoordinate extends Cloneable {
   /**
    * Get the bounds of the coordinate.
    */
   public Rectangle2D getCoordBounds();

   /**
    * Set the bounds of the coordinate.
    */
   public void setCoordBounds(Rectangle2D bounds);

   /**
    * Clone the coordinate.
    */
   public Object clone();
}
