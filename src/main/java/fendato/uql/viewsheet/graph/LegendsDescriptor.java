package fendato.uql.viewsheet.graph;

import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.Serializable;

import org.w3c.dom.Element;

/**
 * LegendsDescriptor holds the settings of the legends of a viewsheet chart:
 * their layout (0 for no legends, else the side of the chart they are
 * placed on), border, preferred size and whether the user minimized them.
 */
public class LegendsDescriptor implements Cloneable, Serializable {
   /**
    * Get the layout, 0 for no legends.
    */
   public int getLayout() {
      return layout;
   }

   /**
    * Set the layout, 0 for no legends.
    */
   public void setLayout(int layout) {
      this.layout = layout;
   }

   /**
    * Get the line style of the border.
    */
   public int getBorder() {
      return border;
   }

   /**
    * Set the line style of the border.
    */
   public void setBorder(int border) {
      this.border = border;
   }

   /**
    * Get the color of the border, null for the default.
    */
   public Color getBorderColor() {
      return borderColor;
   }

   /**
    * Set the color of the border.
    */
   public void setBorderColor(Color borderColor) {
      this.borderColor = borderColor;
   }

   /**
    * Get the preferred size of the legends, null to lay them out freely.
    */
   public Dimension getPreferredSize() {
      return psize;
   }

   /**
    * Set the preferred size of the legends.
    */
   public void setPreferredSize(Dimension psize) {
      this.psize = psize;
   }

   /**
    * Check if the legends are minimized.
    */
   public boolean isMinimized() {
      return minimized;
   }

   /**
    * Set if the legends are minimized.
    */
   public void setMinimized(boolean minimized) {
      this.minimized = minimized;
   }

   /**
    * Write the settings as a legendsDescriptor element.
    */
   public void writeXML(PrintWriter writer) {
      writer.print("<legendsDescriptor layout=\"" + layout + "\" border=\"" + border +
                   "\" minimized=\"" + minimized + "\"");

      if(borderColor != null) {
         writer.print(" borderColor=\"" + borderColor.getRGB() + "\"");
      }

      if(psize != null) {
         writer.print(" width=\"" + psize.width + "\" height=\"" + psize.height + "\"");
      }

      writer.println("/>");
   }

   /**
    * Read the settings from a legendsDescriptor element.
    */
   public void parseXML(Element elem) {
      layout = Integer.parseInt(Tool.getAttribute(elem, "layout"));
      border = Integer.parseInt(Tool.getAttribute(elem, "border"));
      minimized = "true".equals(Tool.getAttribute(elem, "minimized"));
      String val = Tool.getAttribute(elem, "borderColor");
      borderColor = val == null ? null : new Color(Integer.parseInt(val), true);
      val = Tool.getAttribute(elem, "width");
      psize = val == null ? null :
         new Dimension(Integer.parseInt(val), Integer.parseInt(Tool.getAttribute(elem, "height")));
   }

   /**
    * Clone the settings.
    */
   @Override
   public Object clone() {
      try {
         LegendsDescriptor desc = (LegendsDescriptor) super.clone();
         desc.psize = psize == null ? null : (Dimension) psize.clone();
         return desc;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   private int layout = 1;
   private int border = 0;
   private Color borderColor;
   private Dimension psize;
   private boolean minimized;
}
