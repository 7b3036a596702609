package fendato.graph;

import java.awt.Color;
import java.awt.Font;
import java.io.Serializable;
import java.text.Format;

/**
 * TextSpec holds the attributes of a text of a graph: color, font, rotation
 * in degrees and the format of the value.
 */
public class TextSpec implements Cloneable, Serializable {
   /**
    * Get the text color.
    */
   public Color getColor() {
      return color;
   }

   /**
    * Set the text color.
    */
   public void setColor(Color color) {
      this.color = color;
   }

   /**
    * Get the text font.
    */
   public Font getFont() {
      return font;
   }

   /**
    * Set the text font.
    */
   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * Get the rotation of the text in degrees.
    */
   public double getRotation() {
      return rotation;
   }

   /**
    * Set the rotation of the text in degrees.
    */
   public void setRotation(double rotation) {
      this.rotation = rotation;
   }

   /**
    * Get the format of the value, or null to show it as it is.
    */
   public Format getFormat() {
      return format;
   }

   /**
    * Set the format of the value.
    */
   public void setFormat(Format format) {
      this.format = format;
   }

   /**
    * Get the text of a value: formatted by the format if any.
    */
   public String getText(Object val) {
      if(val == null) {
         return "";
      }

      try {
         return format == null ? val.toString() : format.format(val);
      }
      catch(Exception ex) {
         return val.toString();
      }
   }

   private Color color = Color.black;
   private Font font = new Font("Dialog", Font.PLAIN, 10);
   private double rotation = 0;
   private Format format;
}
