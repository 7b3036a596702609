package fendato.report;

import java.io.Serializable;

/**
 * A position in inches (or pixels, as the caller uses it).
 */
public class Position implements Serializable, Cloneable {
   /**
    * Create a position at the origin.
    */
   public Position() {
      this(0f, 0f);
   }

   /**
    * Create a position.
    */
   public Position(float x, float y) {
      this.x = x;
      this.y = y;
   }

   /**
    * Create a position.
    */
   public Position(double x, double y) {
      this((float) x, (float) y);
   }

   /**
    * Create a copy of a position.
    */
   public Position(Position pos) {
      this(pos.x, pos.y);
   }

   /**
    * Check if two positions are equal.
    */
   public boolean equals(Object obj) {
      return obj instanceof Position && ((Position) obj).x == x && ((Position) obj).y == y;
   }

   /**
    * Hash code.
    */
   public int hashCode() {
      return Float.floatToIntBits(x) * 31 + Float.floatToIntBits(y);
   }

   /**
    * Make a copy.
    */
   public Object clone() {
      return new Position(x, y);
   }

   /**
    * String form "x,y".
    */
   public String toString() {
      return x + "," + y;
   }

   /**
    * X coordinate.
    */
   public float x;
   /**
    * Y coordinate.
    */
   public float y;
}
