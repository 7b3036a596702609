package fendato.report.internal;

import java.awt.Rectangle;
import java.io.Serializable;

/**
 * A rectangle with float coordinates.
 */
public class Bounds implements Serializable, Cloneable {
   /**
    * Create empty bounds.
    */
   public Bounds() {
   }

   /**
    * Create bounds.
    */
   public Bounds(float x, float y, float width, float height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   /**
    * Create bounds from a rectangle.
    */
   public Bounds(Rectangle rect) {
      this(rect.x, rect.y, rect.width, rect.height);
   }

   /**
    * Create a copy of bounds.
    */
   public Bounds(Bounds b) {
      this(b.x, b.y, b.width, b.height);
   }

   /**
    * Get the smallest integer rectangle that holds the bounds.
    */
   public Rectangle getRectangle() {
      int x0 = (int) Math.floor(x);
      int y0 = (int) Math.floor(y);
      return new Rectangle(x0, y0, (int) Math.ceil(x + width) - x0,
                           (int) Math.ceil(y + height) - y0);
   }

   /**
    * Make a copy.
    */
   @Override
   public Object clone() {
      return new Bounds(this);
   }

   /**
    * String form.
    */
   @Override
   public String toString() {
      return "Bounds[" + x + "," + y + "," + width + "," + height + "]";
   }

   /**
    * X coordinate.
    */
   public float x;
   /**
    * Y coordinate.
    */
   public float y;
   /**
    * Width.
    */
   public float width;
   /**
    * Height.
    */
   public float height;
}
