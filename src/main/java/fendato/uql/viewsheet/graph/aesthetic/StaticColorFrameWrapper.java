package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.StaticColorFrame;
import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * StaticColorFrameWrapper keeps a frame that gives every value of a viewsheet
 * chart the same color.
 */
public class StaticColorFrameWrapper extends ColorFrameWrapper {
   /**
    * Create a wrapper of a frame of the default color.
    */
   public StaticColorFrameWrapper() {
      super(new StaticColorFrame());
   }

   /**
    * Get the color of every value.
    */
   public Color getColor() {
      return ((StaticColorFrame) getLegendFrame()).getColor();
   }

   /**
    * Set the color of every value. A color other than the current one marks the
    * frame changed.
    */
   public void setColor(Color color) {
      StaticColorFrame frame = (StaticColorFrame) getLegendFrame();

      if(!Tool.equals(frame.getColor(), color)) {
         frame.setColor(color);
         setChanged(true);
      }
   }

   /**
    * Write the color.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      Color color = getColor();

      if(color != null) {
         writer.print(" color=\"" + color.getRGB() + "\"");
      }
   }

   /**
    * Read the color written by writeAttributes.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "color");

      if(val != null) {
         ((StaticColorFrame) getLegendFrame()).setColor(new Color(Integer.parseInt(val), true));
      }
   }
}
