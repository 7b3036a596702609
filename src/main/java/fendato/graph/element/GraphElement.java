package fendato.graph.element;

import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.aesthetic.LineFrame;
import fendato.graph.aesthetic.ShapeFrame;
import fendato.graph.aesthetic.SizeFrame;
import fendato.graph.aesthetic.TextFrame;
import fendato.graph.aesthetic.TextureFrame;

import java.io.Serializable;

/**
 * GraphElement is an element of a graph definition (bars, lines, points
 * ...) with the frames giving the aesthetics of what it draws; a null frame
 * gives the default of its kind.
 */
public class GraphElement implements Serializable {
   /**
    * Get the color frame.
    */
   public ColorFrame getColorFrame() {
      return colors;
   }

   /**
    * Set the color frame.
    */
   public void setColorFrame(ColorFrame colors) {
      this.colors = colors;
   }

   /**
    * Get the size frame.
    */
   public SizeFrame getSizeFrame() {
      return sizes;
   }

   /**
    * Set the size frame.
    */
   public void setSizeFrame(SizeFrame sizes) {
      this.sizes = sizes;
   }

   /**
    * Get the shape frame.
    */
   public ShapeFrame getShapeFrame() {
      return shapes;
   }

   /**
    * Set the shape frame.
    */
   public void setShapeFrame(ShapeFrame shapes) {
      this.shapes = shapes;
   }

   /**
    * Get the text frame.
    */
   public TextFrame getTextFrame() {
      return texts;
   }

   /**
    * Set the text frame.
    */
   public void setTextFrame(TextFrame texts) {
      this.texts = texts;
   }

   /**
    * Get the line frame.
    */
   public LineFrame getLineFrame() {
      return lines;
   }

   /**
    * Set the line frame.
    */
   public void setLineFrame(LineFrame lines) {
      this.lines = lines;
   }

   /**
    * Get the texture frame.
    */
   public TextureFrame getTextureFrame() {
      return textures;
   }

   /**
    * Set the texture frame.
    */
   public void setTextureFrame(TextureFrame textures) {
      this.textures = textures;
   }

   private ColorFrame colors;
   private SizeFrame sizes;
   private ShapeFrame shapes;
   private TextFrame texts;
   private LineFrame lines;
   private TextureFrame textures;
}
