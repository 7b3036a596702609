package fendato.uql.viewsheet;

import java.awt.Color;
import java.io.Serializable;

import fendato.util.Tool;

/**
 * BorderColors holds the colors of the four borders of a viewsheet
 * assembly or cell. A side without a color draws no border.
 */
public class BorderColors implements Serializable, Cloneable {
   /**
    * Create border colors without a color on any side.
    */
   public BorderColors() {
      super();
   }

   /**
    * Create border colors.
    */
   public BorderColors(Color topColor, Color leftColor, Color bottomColor,
                       Color rightColor) {
      this.topColor = topColor;
      this.leftColor = leftColor;
      this.bottomColor = bottomColor;
      this.rightColor = rightColor;
   }

   /**
    * Clone the border colors.
    */
   public Object clone() {
      try {
         return super.clone();
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two border colors are equal when all four sides are.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof BorderColors)) {
         return false;
      }

      BorderColors bc = (BorderColors) obj;
      return Tool.equals(topColor, bc.topColor) && Tool.equals(leftColor, bc.leftColor) &&
         Tool.equals(bottomColor, bc.bottomColor) && Tool.equals(rightColor, bc.rightColor);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      int hash = 0;
      Color[] colors = {topColor, leftColor, bottomColor, rightColor};

      for(int i = 0; i < colors.length; i++) {
         hash = hash * 31 + (colors[i] == null ? 0 : colors[i].hashCode());
      }

      return hash;
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "BorderColors[" + topColor + "," + leftColor + "," + bottomColor + "," +
         rightColor + "]";
   }

   public Color topColor;
   public Color leftColor;
   public Color bottomColor;
   public Color rightColor;
}
