package fendato.report.chart;

import fendato.report.ReportLog;
import fendato.report.internal.Util;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * A chart target value, shown as a line.
 */
public class ChartTarget implements Cloneable, Serializable, XMLSerializable {
   /**
    * Default constructor.
    */
   public ChartTarget() {
      super();
   }

   /**
    * Constructor.
    */
   public ChartTarget(Number value, String label, int style, Color color) {
      this.value = value;
      this.label = label;
      this.style = style;
      this.color = color;
   }

   /**
    * Get the target value.
    */
   public Number getValue() {
      return value;
   }

   /**
    * Set the target value.
    */
   public void setValue(Number val) {
      value = val;
   }

   /**
    * Get the target label.
    */
   public String getLabel() {
      return label;
   }

   /**
    * Set the target label.
    */
   public void setLabel(String label) {
      this.label = label;
   }

   /**
    * Get the target line style.
    */
   public int getStyle() {
      return style;
   }

   /**
    * Set the target line style.
    */
   public void setStyle(int style) {
      this.style = style;
   }

   /**
    * Get the target line color.
    */
   public Color getColor() {
      return color;
   }

   /**
    * Set the target line color.
    */
   public void setColor(Color color) {
      this.color = color;
   }

   /**
    * Get the target line fill color.
    */
   public Color getFillColor() {
      return fillColor;
   }

   /**
    * Set the target line fill color.
    */
   public void setFillColor(Color color) {
      this.fillColor = color;
   }

   /**
    * Clone a target.
    */
   @Override
   public Object clone() {
      // This is a shallow copy, so the value, label and colors are shared with the original. On
      // failure the error is logged and null is returned.
      try {
         return super.clone();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }

   /**
    * Get a printable string.
    */
   @Override
   public String toString() {
      return label + ": at " + value + "  Line[" + Util.getLineStyleName(style)+"]";
   }

   /**
    * Generate the output xml.
    * @param writer print writer.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      // The attributes have to be written before the tag is closed with ">", because the contents
      // come after it.
      writer.print("<chartTarget");
      writeAttributes(writer);
      writer.println(">");
      writeContents(writer);
      writer.print("</chartTarget>");
   }

   /**
    * Generate the attributes.
    * @param writer print writer.
    */
   protected void writeAttributes(PrintWriter writer) {
      // Only the label is escaped. The value and style are written through their string form, and
      // a null label is not written.
      writer.print(" value=\"" + value + "\"");

      if(label != null) {
         writer.print(" label=\"" + escapeAttribute(label) + "\"");
      }
      writer.print(" style=\"" + style + "\"");
   }

   /**
    * Escape the XML special characters of an attribute value.
    */
   private static String escapeAttribute(String text) {
      // Each character is replaced on its own, so an existing "&amp;" becomes "&amp;amp;" and is
      // never left as is. The double quote must be escaped because it delimits the attribute.
      StringBuilder buf = new StringBuilder(text.length());

      for(int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);

         switch(c) {
         case '&':
            buf.append("&amp;");
            break;
         case '<':
            buf.append("&lt;");
            break;
         case '>':
            buf.append("&gt;");
            break;
         case '"':
            buf.append("&quot;");
            break;
         case '\'':
            buf.append("&apos;");
            break;
         default:
            buf.append(c);
         }
      }

      return buf.toString();
   }

   /**
    * Generate the contents.
    * @param writer print writer.
    */
   protected void writeContents(PrintWriter writer) {
      if(color != null) {
         writer.print("<color>");
         // Writes the signed ARGB int from getRGB, so opaque red is -65536. Integer.parseInt in
         // parseContents reads the sign back.
         writer.print("<![CDATA[" + color.getRGB() + "]]>");
         writer.print("</color>");
      }

      if(fillColor != null) {
         writer.print("<fillColor>");
         writer.print("<![CDATA[" + fillColor.getRGB() + "]]>");
         writer.print("</fillColor>");
      }
   }

   /**
    * Parse XML element.
    * @param tag the specified XML element.
    */
   @Override
   public void parseXML(Element tag) throws Exception {
      parseAttributes(tag);
      parseContents(tag);
   }

   /**
    * Parse attributes.
    * @param tag the specified XML element.
    */
   protected void parseAttributes(Element tag) {
      // The value always comes back as a Double whatever Number type was written, so an Integer 5
      // returns as 5.0.
      String val = Tool.getAttribute(tag, "value");
      value = val == null || val.equals("null") ? null : Double.valueOf(val);
      label = Tool.getAttribute(tag, "label");
      style = Integer.parseInt(Tool.getAttribute(tag, "style"));
   }

   /**
    * Parse contents.
    * @param tag the specified XML element.
    */
   protected void parseContents(Element tag) throws Exception {
      Element elem = Tool.getChildNodeByTagName(tag, "color");

      if(elem != null) {
         // new Color(int) ignores the alpha bits, so the color is read back as opaque. If the
         // element is absent the current color is left unchanged.
         color = new Color(Integer.parseInt(Tool.getValue(elem)));
      }

      elem = Tool.getChildNodeByTagName(tag, "fillColor");

      if(elem != null) {
         fillColor = new Color(Integer.parseInt(Tool.getValue(elem)));
      }
   }

   private Number value;
   private String label;
   private int style;
   private Color color;
   private Color fillColor;
}
