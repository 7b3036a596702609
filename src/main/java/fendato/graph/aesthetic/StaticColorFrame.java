package fendato.graph.aesthetic;

import java.awt.Color;

import fendato.util.Tool;

/**
 * StaticColorFrame gives every value the same color.
 */
public class StaticColorFrame extends ColorFrame {
   /**
    * The color of a frame created without one: the first color of the
    * default palette.
    */
   public static final Color DEFAULT_COLOR = Tool.getColor(0);

   /**
    * Create a frame of the default color.
    */
   public StaticColorFrame() {
      this(DEFAULT_COLOR);
   }

   /**
    * Create a frame of a color.
    */
   public StaticColorFrame(Color color) {
      this.color = color;
   }

   /**
    * Get the color of every value.
    */
   public Color getColor() {
      return color;
   }

   /**
    * Set the color of every value.
    */
   public void setColor(Color color) {
      this.color = color;
   }

   /**
    * Get the color of a value: the color of the frame.
    */
   @Override
   public Color getColor(Object val) {
      return color;
   }

   /**
    * Two frames are equal when they map the same field to the same color.
    */
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj) && Tool.equals(color, ((StaticColorFrame) obj).color);
   }

   /**
    * Get the hash code.
    */
   @Override
   public int hashCode() {
      return super.hashCode() + (color == null ? 0 : color.hashCode());
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "StaticColorFrame[" + color + "]";
   }

   private Color color;
}
