package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.GShape;
import fendato.graph.aesthetic.StaticShapeFrame;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * StaticShapeFrameWrapper keeps a frame that gives every value of a viewsheet
 * chart the same shape.
 */
public class StaticShapeFrameWrapper extends ShapeFrameWrapper {
   /**
    * Create a wrapper of a frame of the default shape.
    */
   public StaticShapeFrameWrapper() {
      super(new StaticShapeFrame());
   }

   /**
    * Get the shape of every value.
    */
   public GShape getShape() {
      return ((StaticShapeFrame) getLegendFrame()).getShape();
   }

   /**
    * Set the shape of every value. A shape other than the current one marks the
    * frame changed.
    */
   public void setShape(GShape shape) {
      StaticShapeFrame frame = (StaticShapeFrame) getLegendFrame();

      if(!Tool.equals(frame.getShape(), shape)) {
         frame.setShape(shape);
         setChanged(true);
      }
   }

   /**
    * Write the shape.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      GShape shape = getShape();

      if(shape != null) {
         writer.print(" shape=\"" + shape.getID() + "\"");
      }
   }

   /**
    * Read the shape written by writeAttributes.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "shape");

      if(val != null) {
         ((StaticShapeFrame) getLegendFrame()).setShape(GShape.getShape(Integer.parseInt(val)));
      }
   }
}
