package fendato.graph.aesthetic;

import fendato.util.Tool;

import java.awt.Paint;
import java.io.Serializable;

/**
 * GTexture is the fill pattern of an area of a graph: one of the hatching
 * patterns of Tool.getPaint, or none (id -1).
 */
public class GTexture implements Serializable {
   /**
    * No pattern: the area is filled with its color.
    */
   public static final GTexture NONE = new GTexture(-1);

   /**
    * Create a texture.
    * @param id the index of the pattern, -1 for none.
    */
   public GTexture(int id) {
      this.id = id;
   }

   /**
    * Get the index of the pattern, -1 for none.
    */
   public int getID() {
      return id;
   }

   /**
    * Get the paint that fills the area, or null for none.
    */
   public Paint getPaint() {
      return id < 0 ? null : Tool.getPaint(id);
   }

   /**
    * Two textures are equal when they have the same pattern.
    */
   public boolean equals(Object obj) {
      return obj instanceof GTexture && ((GTexture) obj).id == id;
   }

   /**
    * Get the hash code.
    */
   public int hashCode() {
      return id;
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "GTexture[" + id + "]";
   }

   private int id;
}
