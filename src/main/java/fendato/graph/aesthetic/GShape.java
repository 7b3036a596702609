package fendato.graph.aesthetic;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;

/**
 * GShape is the marker drawn for a point of a graph. Its id is the marker
 * kind of the chart formats (1 square, 2 diamond, 3 triangle, 8 circle).
 */
public class GShape implements Serializable {
   /**
    * A filled square.
    */
   public static final GShape SQUARE = new GShape(1);
   /**
    * A filled diamond.
    */
   public static final GShape DIAMOND = new GShape(2);
   /**
    * A filled triangle pointing up.
    */
   public static final GShape TRIANGLE = new GShape(3);
   /**
    * A filled circle.
    */
   public static final GShape CIRCLE = new GShape(8);

   /**
    * Get the shape of an id.
    * @return the shape, or null if no shape has the id.
    */
   public static GShape getShape(int id) {
      GShape[] shapes = {SQUARE, DIAMOND, TRIANGLE, CIRCLE};

      for(int i = 0; i < shapes.length; i++) {
         if(shapes[i].id == id) {
            return shapes[i];
         }
      }

      return null;
   }

   private GShape(int id) {
      this.id = id;
   }

   /**
    * Get the id of the shape.
    */
   public int getID() {
      return id;
   }

   /**
    * Get the outline of the marker.
    * @param x the x of the center.
    * @param y the y of the center.
    * @param size the width and height of the marker.
    */
   public Shape getShape(double x, double y, double size) {
      double r = size / 2;

      switch(id) {
      case 1:
         return new Rectangle2D.Double(x - r, y - r, size, size);
      case 8:
         return new Ellipse2D.Double(x - r, y - r, size, size);
      default:
         GeneralPath path = new GeneralPath();

         if(id == 2) {
            path.moveTo((float) x, (float) (y - r));
            path.lineTo((float) (x + r), (float) y);
            path.lineTo((float) x, (float) (y + r));
            path.lineTo((float) (x - r), (float) y);
         }
         else {
            path.moveTo((float) x, (float) (y - r));
            path.lineTo((float) (x + r), (float) (y + r));
            path.lineTo((float) (x - r), (float) (y + r));
         }

         path.closePath();
         return path;
      }
   }

   /**
    * Keep one object per shape when read back.
    */
   private Object readResolve() {
      return getShape(id);
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "GShape[" + id + "]";
   }

   private int id;
}
