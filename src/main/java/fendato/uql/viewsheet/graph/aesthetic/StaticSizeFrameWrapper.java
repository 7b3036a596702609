package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.StaticSizeFrame;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * StaticSizeFrameWrapper keeps a frame that gives every value of a viewsheet
 * chart the same size.
 */
public class StaticSizeFrameWrapper extends SizeFrameWrapper {
   /**
    * Create a wrapper of a frame of the default size.
    */
   public StaticSizeFrameWrapper() {
      super(new StaticSizeFrame());
   }

   /**
    * Get the size of every value.
    */
   public double getSize() {
      return ((StaticSizeFrame) getLegendFrame()).getSize();
   }

   /**
    * Set the size of every value. A size other than the current one marks the
    * frame changed.
    */
   public void setSize(double size) {
      StaticSizeFrame frame = (StaticSizeFrame) getLegendFrame();

      if(frame.getSize() != size) {
         frame.setSize(size);
         setChanged(true);
      }
   }

   /**
    * Write the size.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      writer.print(" size=\"" + getSize() + "\"");
   }

   /**
    * Read the size written by writeAttributes.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "size");

      if(val != null) {
         ((StaticSizeFrame) getLegendFrame()).setSize(Double.parseDouble(val));
      }
   }
}
