package fendato.report;

import java.io.Serializable;

/**
 * A size in floating point units (inches or points, as the caller uses it).
 */
public class Size implements Serializable, Cloneable {
   /**
    * Create a zero size.
    */
   public Size() {
   }

   /**
    * Create a size.
    */
   public Size(float width, float height) {
      this.width = width;
      this.height = height;
   }

   /**
    * Create a size.
    */
   public Size(double width, double height) {
      this((float) width, (float) height);
   }

   /**
    * Create a size.
    */
   public Size(int width, int height) {
      this((float) width, (float) height);
   }

   /**
    * Create a size in inches from a size in pixels.
    * @param res pixels per inch.
    */
   public Size(int width, int height, int res) {
      this((float) width / res, (float) height / res);
   }

   /**
    * Create a copy of a size.
    */
   public Size(Size size) {
      this(size.width, size.height);
   }

   /**
    * Create a size from an awt dimension.
    */
   public Size(java.awt.Dimension size) {
      this(size.width, size.height);
   }

   /**
    * Swap width and height.
    * @return the rotated size.
    */
   public Size rotate() {
      return new Size(height, width);
   }

   /**
    * Get the size as an awt dimension (rounded up).
    */
   public java.awt.Dimension getDimension() {
      return new java.awt.Dimension((int) Math.ceil(width), (int) Math.ceil(height));
   }

   /**
    * Check if two sizes are equal.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof Size)) {
         return false;
      }

      Size size = (Size) obj;
      return size.width == width && size.height == height;
   }

   /**
    * Hash code of the size.
    */
   public int hashCode() {
      return Float.floatToIntBits(width) * 31 + Float.floatToIntBits(height);
   }

   /**
    * Make a copy.
    */
   public Object clone() {
      return new Size(this);
   }

   /**
    * Get the string representation: "widthxheight".
    */
   public String toString() {
      return width + "x" + height;
   }

   /**
    * Width.
    */
   public float width;
   /**
    * Height.
    */
   public float height;
}
