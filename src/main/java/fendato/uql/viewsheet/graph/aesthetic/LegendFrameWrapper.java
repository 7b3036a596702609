package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.LegendFrame;
import fendato.uql.asset.AssetObject;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * LegendFrameWrapper keeps an aesthetic frame of a viewsheet chart with the
 * chart: it writes the frame as XML and remembers whether the user changed
 * it from its default. A subclass wraps one kind of frame and writes its
 * settings.
 */
public abstract class LegendFrameWrapper implements AssetObject {
   /**
    * Create the wrapper written in an element, of the class the element
    * names.
    */
   public static LegendFrameWrapper createLegendFrame(Element elem) throws Exception {
      String cls = Tool.getAttribute(elem, "class");
      LegendFrameWrapper wrapper = (LegendFrameWrapper)
         Class.forName(cls).getDeclaredConstructor().newInstance();
      wrapper.parseXML(elem);
      return wrapper;
   }

   /**
    * Create a wrapper of a frame.
    */
   protected LegendFrameWrapper(LegendFrame frame) {
      this.frame = frame;
   }

   /**
    * Get the frame.
    */
   public LegendFrame getLegendFrame() {
      return frame;
   }

   /**
    * Check if the user changed the frame from its default.
    */
   public boolean isChanged() {
      return changed;
   }

   /**
    * Set whether the user changed the frame from its default.
    */
   public void setChanged(boolean changed) {
      this.changed = changed;
   }

   /**
    * Write the wrapper: its class, the changed flag, the field and the
    * settings of the frame.
    */
   @Override
   public void writeXML(PrintWriter writer) {
      writer.print("<legendFrame class=\"" + getClass().getName() + "\" changed=\"" +
                   changed + "\"");

      if(frame.getField() != null) {
         writer.print(" field=\"" + Tool.escape(frame.getField()) + "\"");
      }

      writeAttributes(writer);
      writer.println("/>");
   }

   /**
    * Read the wrapper written by writeXML.
    */
   @Override
   public void parseXML(Element elem) throws Exception {
      changed = "true".equals(Tool.getAttribute(elem, "changed"));
      frame.setField(Tool.getAttribute(elem, "field"));
      parseAttributes(elem);
   }

   /**
    * Write the settings of the frame as attributes.
    */
   protected abstract void writeAttributes(PrintWriter writer);

   /**
    * Read the settings written by writeAttributes.
    */
   protected abstract void parseAttributes(Element elem) throws Exception;

   /**
    * Clone the wrapper with a copy of its frame.
    */
   @Override
   public Object clone() {
      try {
         LegendFrameWrapper wrapper = (LegendFrameWrapper) super.clone();
         wrapper.frame = (LegendFrame) frame.clone();
         return wrapper;
      }
      catch(CloneNotSupportedException ex) {
         return null;
      }
   }

   /**
    * Two wrappers are equal when they are of the same class, have the same
    * changed flag and equal frames.
    */
   public boolean equals(Object obj) {
      if(obj == null || obj.getClass() != getClass()) {
         return false;
      }

      LegendFrameWrapper wrapper = (LegendFrameWrapper) obj;
      return changed == wrapper.changed && Tool.equals(frame, wrapper.frame);
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return frame.hashCode();
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return getClass().getName() + "[" + frame + "," + changed + "]";
   }

   private LegendFrame frame;
   private boolean changed;
}
