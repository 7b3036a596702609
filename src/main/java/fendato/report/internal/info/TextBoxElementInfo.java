package fendato.report.internal.info;

import fendato.util.Tool;
import java.awt.Color;
import java.awt.Insets;
import java.io.PrintWriter;
import org.w3c.dom.Element;

/**
 * The element info of a text box: a text element with a border and a shape.
 */
public class TextBoxElementInfo extends TextElementInfo {
   /**
    * Get the XML tag of the info.
    */
   @Override
   public String getTagName() {
      return "textBoxElementInfo";
   }

   /**
    * Get the border line style.
    */
   public int getBorder() {
      return border;
   }

   /**
    * Set the border line style.
    */
   public void setBorder(int border) {
      this.border = border;
   }

   /**
    * Get the border color.
    */
   public Color getBorderColor() {
      return borderColor;
   }

   /**
    * Set the border color.
    */
   public void setBorderColor(Color borderColor) {
      this.borderColor = borderColor;
   }

   /**
    * Get the line styles of the four sides, null for the border style.
    */
   public Insets getBorders() {
      return borders;
   }

   /**
    * Set the line styles of the four sides, null for the border style.
    */
   public void setBorders(Insets borders) {
      this.borders = borders;
   }

   /**
    * Get the shape (StyleConstants box shape).
    */
   public int getShape() {
      return shape;
   }

   /**
    * Set the shape (StyleConstants box shape).
    */
   public void setShape(int shape) {
      this.shape = shape;
   }

   /**
    * Get the alignment of the text in the box.
    */
   public int getTextAlignment() {
      return textAlignment;
   }

   /**
    * Set the alignment of the text in the box.
    */
   public void setTextAlignment(int textAlignment) {
      this.textAlignment = textAlignment;
   }

   @Override
   public Object clone() {
      TextBoxElementInfo info = (TextBoxElementInfo) super.clone();

      if(borders != null) {
         info.borders = (Insets) borders.clone();
      }

      return info;
   }

   @Override
   protected void writeAttributes(PrintWriter writer) {
      super.writeAttributes(writer);
      writer.print(" border=\"" + border + "\"");

      if(borderColor != null) {
         writer.print(" borderColor=\"" + borderColor.getRGB() + "\"");
      }

      if(borders != null) {
         writer.print(" borders=\"" + borders.top + "," + borders.left + "," +
                      borders.bottom + "," + borders.right + "\"");
      }

      writer.print(" shape=\"" + shape + "\"");
      writer.print(" textAlignment=\"" + textAlignment + "\"");
   }

   @Override
   protected void parseAttributes(Element elem) throws Exception {
      super.parseAttributes(elem);
      String val;

      if((val = Tool.getAttribute(elem, "border")) != null) {
         border = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "borderColor")) != null) {
         borderColor = new Color(Integer.parseInt(val), true);
      }

      if((val = Tool.getAttribute(elem, "borders")) != null) {
         String[] sides = val.split(",");
         borders = new Insets(Integer.parseInt(sides[0].trim()),
                              Integer.parseInt(sides[1].trim()),
                              Integer.parseInt(sides[2].trim()),
                              Integer.parseInt(sides[3].trim()));
      }

      if((val = Tool.getAttribute(elem, "shape")) != null) {
         shape = Integer.parseInt(val);
      }

      if((val = Tool.getAttribute(elem, "textAlignment")) != null) {
         textAlignment = Integer.parseInt(val);
      }
   }

   private int border;
   private Color borderColor;
   private Insets borders;
   private int shape;
   private int textAlignment;
}
