package fendato.graph.schema;

import java.awt.Shape;
import java.awt.geom.Point2D;
import java.io.Serializable;

/**
 * SchemaPainter gives the shape of one object of a schema element, drawn
 * from several values of a row (such as the high, close and low of a
 * stock).
 */
public abstract class SchemaPainter implements Serializable {
   /**
    * Get the shape of the values of a row.
    * @param points the points of the values, in the order of the variables
    * of the element.
    * @param width the width the object may take.
    */
   public abstract Shape getShape(Point2D[] points, double width);
}
