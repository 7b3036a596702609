package fendato.graph;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Visualizable is an object of a laid out graph (VGraph) that is drawn: an
 * element, an axis, a title or a legend.
 */
public interface Visualizable {
   /**
    * Get the bounds of the object in graph coordinates.
    */
   public Rectangle2D getBounds();

   /**
    * Paint the object.
    */
   public void paint(Graphics2D g);
}
