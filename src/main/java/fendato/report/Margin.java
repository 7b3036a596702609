package fendato.report;

import java.io.Serializable;

/**
 * Page margin in inches.
 */
public class Margin implements Serializable, Cloneable {
   /**
    * Create a zero margin.
    */
   public Margin() {
   }

   /**
    * Create a margin.
    */
   public Margin(double top, double left, double bottom, double right) {
      this.top = top;
      this.left = left;
      this.bottom = bottom;
      this.right = right;
   }

   /**
    * Create a copy of a margin.
    */
   public Margin(Margin margin) {
      this(margin.top, margin.left, margin.bottom, margin.right);
   }

   /**
    * Check if two margins are equal.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof Margin)) {
         return false;
      }

      Margin m = (Margin) obj;
      return m.top == top && m.left == left && m.bottom == bottom && m.right == right;
   }

   /**
    * Hash code of the margin.
    */
   public int hashCode() {
      return (int) ((top + left * 3 + bottom * 7 + right * 11) * 1000);
   }

   /**
    * Make a copy.
    */
   public Object clone() {
      return new Margin(this);
   }

   /**
    * String representation "top,left,bottom,right".
    */
   public String toString() {
      return top + "," + left + "," + bottom + "," + right;
   }

   /**
    * Top margin.
    */
   public double top;
   /**
    * Left margin.
    */
   public double left;
   /**
    * Bottom margin.
    */
   public double bottom;
   /**
    * Right margin.
    */
   public double right;
}
