package fendato.uql.viewsheet.graph;

import fendato.report.StyleFont;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Font;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * TextFormat is the format of a text of a chart, such as the labels of an
 * axis: color, font and rotation in degrees.
 */
public class TextFormat implements XMLSerializable, Serializable, Cloneable {
   /**
    * Create a black text format in the default font, not rotated.
    */
   public TextFormat() {
      super();
   }

   /**
    * Get the color.
    */
   public Color getColor() {
      return color;
   }

   /**
    * Set the color.
    */
   public void setColor(Color color) {
      this.color = color;
   }

   /**
    * Get the font.
    */
   public Font getFont() {
      return font;
   }

   /**
    * Set the font.
    */
   public void setFont(Font font) {
      this.font = font;
   }

   /**
    * Get the rotation in degrees.
    */
   public Number getRotation() {
      return rotation;
   }

   /**
    * Set the rotation in degrees.
    */
   public void setRotation(Number rotation) {
      this.rotation = rotation;
   }

   /**
    * Write the format.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<textFormat color=\"" + color.getRGB() + "\" font=\"" +
         Tool.escape(StyleFont.toString(font)) + "\"");

      if(rotation != null) {
         writer.print(" rotation=\"" + rotation + "\"");
      }

      writer.println("/>");
   }

   /**
    * Read the format written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "color");

      if(val != null) {
         color = new Color(Integer.parseInt(val), true);
      }

      val = Tool.getAttribute(elem, "font");

      if(val != null) {
         font = StyleFont.decode(val);
      }

      val = Tool.getAttribute(elem, "rotation");
      rotation = val == null ? null : Double.valueOf(val);
   }

   /**
    * Clone the format.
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
    * Two formats are equal when color, font and rotation are.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof TextFormat)) {
         return false;
      }

      TextFormat fmt = (TextFormat) obj;
      return Tool.equals(color, fmt.color) && Tool.equals(font, fmt.font) &&
         (rotation == null ? fmt.rotation == null :
          fmt.rotation != null && rotation.doubleValue() == fmt.rotation.doubleValue());
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return color.hashCode() + font.hashCode();
   }

   private Color color = Color.black;
   private Font font = new Font("Dialog", Font.PLAIN, 10);
   private Number rotation;
}
