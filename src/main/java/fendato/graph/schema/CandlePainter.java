package fendato.graph.schema;

import java.awt.Shape;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * CandlePainter draws a candle of the values high, close, low and open (in
 * this order): a line from high to low through a box from open to close.
 */
public class CandlePainter extends SchemaPainter {
   /**
    * Get the line from high to low and the box from open to close.
    */
   @Override
   public Shape getShape(Point2D[] points, double width) {
      Path2D path = new Path2D.Double();
      Point2D high = points[0], close = points[1], low = points[2], open = points[3];

      path.moveTo(high.getX(), high.getY());
      path.lineTo(low.getX(), low.getY());
      path.append(new Rectangle2D.Double(open.getX() - width / 2,
         Math.min(open.getY(), close.getY()), width, Math.abs(open.getY() - close.getY())),
         false);

      return path;
   }
}
