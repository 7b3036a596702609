package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.GLine;
import fendato.graph.aesthetic.StaticLineFrame;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * StaticLineFrameWrapper keeps a frame that gives every value of a viewsheet
 * chart the same line.
 */
public class StaticLineFrameWrapper extends LineFrameWrapper {
   /**
    * Create a wrapper of a frame of the default line.
    */
   public StaticLineFrameWrapper() {
      super(new StaticLineFrame());
   }

   /**
    * Get the line of every value.
    */
   public GLine getLine() {
      return ((StaticLineFrame) getLegendFrame()).getLine();
   }

   /**
    * Set the line of every value. A line other than the current one marks the
    * frame changed.
    */
   public void setLine(GLine line) {
      StaticLineFrame frame = (StaticLineFrame) getLegendFrame();

      if(!Tool.equals(frame.getLine(), line)) {
         frame.setLine(line);
         setChanged(true);
      }
   }

   /**
    * Write the line.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      GLine line = getLine();

      if(line != null) {
         writer.print(" line=\"" + line.getID() + "\"");
      }
   }

   /**
    * Read the line written by writeAttributes.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "line");

      if(val != null) {
         ((StaticLineFrame) getLegendFrame()).setLine(GLine.getLine(Integer.parseInt(val)));
      }
   }
}
