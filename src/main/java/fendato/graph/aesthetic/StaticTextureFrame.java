package fendato.graph.aesthetic;

import fendato.util.Tool;

/**
 * StaticTextureFrame gives every value the same texture.
 */
public class StaticTextureFrame extends TextureFrame {
   /**
    * Create a frame of the default texture.
    */
   public StaticTextureFrame() {
      this(GTexture.NONE);
   }

   /**
    * Create a frame of a texture.
    */
   public StaticTextureFrame(GTexture texture) {
      this.texture = texture;
   }

   /**
    * Get the texture of every value.
    */
   public GTexture getTexture() {
      return texture;
   }

   /**
    * Set the texture of every value.
    */
   public void setTexture(GTexture texture) {
      this.texture = texture;
   }

   /**
    * Get the texture of a value: the texture of the frame.
    */
   @Override
   public GTexture getTexture(Object val) {
      return texture;
   }

   /**
    * Two frames are equal when they map the same field to the same texture.
    */
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj) && Tool.equals(texture, ((StaticTextureFrame) obj).texture);
   }

   /**
    * Get the hash code.
    */
   @Override
   public int hashCode() {
      return super.hashCode() + (texture == null ? 0 : texture.hashCode());
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "StaticTextureFrame[" + texture + "]";
   }

   private GTexture texture;
}
