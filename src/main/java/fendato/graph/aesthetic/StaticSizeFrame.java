package fendato.graph.aesthetic;

/**
 * StaticSizeFrame gives every value the same size.
 */
public class StaticSizeFrame extends SizeFrame {
   /**
    * The size of a frame created without one.
    */
   public static final double DEFAULT_SIZE = 1;

   /**
    * Create a frame of the default size.
    */
   public StaticSizeFrame() {
      this(DEFAULT_SIZE);
   }

   /**
    * Create a frame of a size.
    */
   public StaticSizeFrame(double size) {
      this.size = size;
   }

   /**
    * Get the size of every value.
    */
   public double getSize() {
      return size;
   }

   /**
    * Set the size of every value.
    */
   public void setSize(double size) {
      this.size = size;
   }

   /**
    * Get the size of a value: the size of the frame.
    */
   @Override
   public double getSize(Object val) {
      return size;
   }

   /**
    * Two frames are equal when they map the same field to the same size.
    */
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj) && size == ((StaticSizeFrame) obj).size;
   }

   /**
    * Get the hash code.
    */
   @Override
   public int hashCode() {
      return super.hashCode() + (int) size;
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "StaticSizeFrame[" + size + "]";
   }

   private double size;
}
