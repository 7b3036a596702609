package fendato.uql.viewsheet;

import fendato.report.StyleFont;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * VSFormat is the format of a viewsheet assembly or of one part of it (a
 * title, a cell): colors, font, borders, alignment, wrapping, span and the
 * format of its values (a TableFormat type and spec). A property that is not
 * set is null, and the viewer uses its own default for it.
 */
public class VSFormat implements XMLSerializable, Serializable, Cloneable {
   /**
    * Create a format with no property set.
    */
   public VSFormat() {
      super();
   }

   /**
    * Get the background color.
    */
   public Color getBackground() {
      return background;
   }

   /**
    * Set the background color.
    */
   public void setBackground(Color background) {
      this.background = background;
   }

   /**
    * Get the foreground (text) color.
    */
   public Color getForeground() {
      return foreground;
   }

   /**
    * Set the foreground (text) color.
    */
   public void setForeground(Color foreground) {
      this.foreground = foreground;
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
    * Get the border line styles (StyleConstants line styles) of the four
    * sides.
    */
   public Insets getBorders() {
      return borders;
   }

   /**
    * Set the border line styles of the four sides.
    */
   public void setBorders(Insets borders) {
      this.borders = borders;
   }

   /**
    * Get the border colors.
    */
   public BorderColors getBorderColors() {
      return borderColors;
   }

   /**
    * Set the border colors.
    */
   public void setBorderColors(BorderColors borderColors) {
      this.borderColors = borderColors;
   }

   /**
    * Get the alignment, a combination of StyleConstants H_ and V_ flags.
    */
   public int getAlignment() {
      return alignment;
   }

   /**
    * Set the alignment.
    */
   public void setAlignment(int alignment) {
      this.alignment = alignment;
   }

   /**
    * Check if the text wraps.
    */
   public boolean isWrapping() {
      return wrapping;
   }

   /**
    * Set whether the text wraps.
    */
   public void setWrapping(boolean wrapping) {
      this.wrapping = wrapping;
   }

   /**
    * Get the span (columns, rows) of a cell, or null.
    */
   public Dimension getSpan() {
      return span;
   }

   /**
    * Set the span of a cell.
    */
   public void setSpan(Dimension span) {
      this.span = span;
   }

   /**
    * Get the format type of the values (a TableFormat type), or null.
    */
   public String getFormat() {
      return format;
   }

   /**
    * Set the format type of the values.
    */
   public void setFormat(String format) {
      this.format = format;
   }

   /**
    * Get the format spec of the values, such as a date pattern.
    */
   public String getFormatExtent() {
      return formatExtent;
   }

   /**
    * Set the format spec of the values.
    */
   public void setFormatExtent(String formatExtent) {
      this.formatExtent = formatExtent;
   }

   /**
    * Write the format.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<VSFormat alignment=\"" + alignment + "\" wrapping=\"" + wrapping + "\"");

      if(background != null) {
         writer.print(" background=\"" + background.getRGB() + "\"");
      }

      if(foreground != null) {
         writer.print(" foreground=\"" + foreground.getRGB() + "\"");
      }

      if(font != null) {
         writer.print(" font=\"" + Tool.escape(StyleFont.toString(font)) + "\"");
      }

      if(borders != null) {
         writer.print(" borders=\"" + borders.top + "," + borders.left + "," +
            borders.bottom + "," + borders.right + "\"");
      }

      if(borderColors != null) {
         writer.print(" borderColors=\"" + rgb(borderColors.topColor) + "," +
            rgb(borderColors.leftColor) + "," + rgb(borderColors.bottomColor) + "," +
            rgb(borderColors.rightColor) + "\"");
      }

      if(span != null) {
         writer.print(" span=\"" + span.width + "," + span.height + "\"");
      }

      if(format != null) {
         writer.print(" format=\"" + Tool.escape(format) + "\"");
      }

      if(formatExtent != null) {
         writer.print(" formatExtent=\"" + Tool.escape(formatExtent) + "\"");
      }

      writer.println("/>");
   }

   /**
    * Read the format written by writeXML.
    */
   public void parseXML(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "alignment");
      alignment = val == null ? 0 : Integer.parseInt(val);
      wrapping = "true".equals(Tool.getAttribute(elem, "wrapping"));
      val = Tool.getAttribute(elem, "background");
      background = val == null ? null : new Color(Integer.parseInt(val), true);
      val = Tool.getAttribute(elem, "foreground");
      foreground = val == null ? null : new Color(Integer.parseInt(val), true);
      val = Tool.getAttribute(elem, "font");
      font = val == null ? null : StyleFont.decode(val);
      val = Tool.getAttribute(elem, "borders");

      if(val != null) {
         String[] arr = Tool.split(val, ',');
         borders = new Insets(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]),
                              Integer.parseInt(arr[2]), Integer.parseInt(arr[3]));
      }
      else {
         borders = null;
      }

      val = Tool.getAttribute(elem, "borderColors");

      if(val != null) {
         String[] arr = Tool.split(val, ',');
         borderColors = new BorderColors(color(arr[0]), color(arr[1]), color(arr[2]),
                                         color(arr[3]));
      }
      else {
         borderColors = null;
      }

      val = Tool.getAttribute(elem, "span");

      if(val != null) {
         String[] arr = Tool.split(val, ',');
         span = new Dimension(Integer.parseInt(arr[0]), Integer.parseInt(arr[1]));
      }
      else {
         span = null;
      }

      format = Tool.getAttribute(elem, "format");
      formatExtent = Tool.getAttribute(elem, "formatExtent");
   }

   private static String rgb(Color color) {
      return color == null ? "" : Integer.toString(color.getRGB());
   }

   private static Color color(String val) {
      return val == null || val.length() == 0 ? null : new Color(Integer.parseInt(val), true);
   }

   /**
    * Clone the format with its own borders, border colors and span.
    */
   public Object clone() {
      try {
         VSFormat fmt = (VSFormat) super.clone();
         fmt.borders = borders == null ? null : (Insets) borders.clone();
         fmt.borderColors = borderColors == null ? null : (BorderColors) borderColors.clone();
         fmt.span = span == null ? null : (Dimension) span.clone();
         return fmt;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two formats are equal when all their properties are.
    */
   public boolean equals(Object obj) {
      if(!(obj instanceof VSFormat)) {
         return false;
      }

      VSFormat fmt = (VSFormat) obj;
      return alignment == fmt.alignment && wrapping == fmt.wrapping &&
         Tool.equals(background, fmt.background) &&
         Tool.equals(foreground, fmt.foreground) && Tool.equals(font, fmt.font) &&
         Tool.equals(borders, fmt.borders) && Tool.equals(borderColors, fmt.borderColors) &&
         Tool.equals(span, fmt.span) && Tool.equals(format, fmt.format) &&
         Tool.equals(formatExtent, fmt.formatExtent);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return alignment + (font == null ? 0 : font.hashCode()) +
         (background == null ? 0 : background.hashCode()) +
         (foreground == null ? 0 : foreground.hashCode());
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "VSFormat[" + background + "," + foreground + "," + font + "," + borders +
         "," + alignment + "," + format + "," + formatExtent + "]";
   }

   private Color background;
   private Color foreground;
   private Font font;
   private Insets borders;
   private BorderColors borderColors;
   private int alignment;
   private boolean wrapping;
   private Dimension span;
   private String format;
   private String formatExtent;
}
