package fendato.graph.aesthetic;

import fendato.util.Tool;

/**
 * StaticShapeFrame gives every value the same shape.
 */
public class StaticShapeFrame extends ShapeFrame {
   /**
    * Create a frame of the default shape.
    */
   public StaticShapeFrame() {
      this(GShape.CIRCLE);
   }

   /**
    * Create a frame of a shape.
    */
   public StaticShapeFrame(GShape shape) {
      this.shape = shape;
   }

   /**
    * Get the shape of every value.
    */
   public GShape getShape() {
      return shape;
   }

   /**
    * Set the shape of every value.
    */
   public void setShape(GShape shape) {
      this.shape = shape;
   }

   /**
    * Get the shape of a value: the shape of the frame.
    */
   @Override
   public GShape getShape(Object val) {
      return shape;
   }

   /**
    * Two frames are equal when they map the same field to the same shape.
    */
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj) && Tool.equals(shape, ((StaticShapeFrame) obj).shape);
   }

   /**
    * Get the hash code.
    */
   @Override
   public int hashCode() {
      return super.hashCode() + (shape == null ? 0 : shape.hashCode());
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "StaticShapeFrame[" + shape + "]";
   }

   private GShape shape;
}
