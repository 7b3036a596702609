package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.GTexture;
import fendato.graph.aesthetic.StaticTextureFrame;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * StaticTextureFrameWrapper keeps a frame that gives every value of a viewsheet
 * chart the same texture.
 */
public class StaticTextureFrameWrapper extends TextureFrameWrapper {
   /**
    * Create a wrapper of a frame of the default texture.
    */
   public StaticTextureFrameWrapper() {
      super(new StaticTextureFrame());
   }

   /**
    * Get the texture of every value.
    */
   public GTexture getTexture() {
      return ((StaticTextureFrame) getLegendFrame()).getTexture();
   }

   /**
    * Set the texture of every value. A texture other than the current one marks the
    * frame changed.
    */
   public void setTexture(GTexture texture) {
      StaticTextureFrame frame = (StaticTextureFrame) getLegendFrame();

      if(!Tool.equals(frame.getTexture(), texture)) {
         frame.setTexture(texture);
         setChanged(true);
      }
   }

   /**
    * Write the texture.
    */
   @Override
   protected void writeAttributes(PrintWriter writer) {
      GTexture texture = getTexture();

      if(texture != null) {
         writer.print(" texture=\"" + texture.getID() + "\"");
      }
   }

   /**
    * Read the texture written by writeAttributes.
    */
   @Override
   protected void parseAttributes(Element elem) throws Exception {
      String val = Tool.getAttribute(elem, "texture");

      if(val != null) {
         ((StaticTextureFrame) getLegendFrame()).setTexture(new GTexture(Integer.parseInt(val)));
      }
   }
}
