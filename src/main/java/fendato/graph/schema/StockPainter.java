package fendato.graph.schema;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * StockPainter draws a stock of the values high, close and low (in this
 * order): a line from high to low with a tick to the right at the close.
 */
public class StockPainter extends SchemaPainter {
   /**
    * Get the line from high to low and the close tick.
    */
   @Override
   public Shape getShape(Point2D[] points, double width) {
      Path2D path = new Path2D.Double();
      Point2D high = points[0], close = points[1], low = points[2];

      path.moveTo(high.getX(), high.getY());
      path.lineTo(low.getX(), low.getY());
      path.moveTo(close.getX(), close.getY());
      path.lineTo(close.getX() + width / 2, close.getY());

      return path;
   }
}
