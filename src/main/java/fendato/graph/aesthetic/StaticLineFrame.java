package fendato.graph.aesthetic;

import fendato.util.Tool;

/**
 * StaticLineFrame gives every value the same line.
 */
public class StaticLineFrame extends LineFrame {
   /**
    * Create a frame of the default line.
    */
   public StaticLineFrame() {
      this(GLine.THIN_LINE);
   }

   /**
    * Create a frame of a line.
    */
   public StaticLineFrame(GLine line) {
      this.line = line;
   }

   /**
    * Get the line of every value.
    */
   public GLine getLine() {
      return line;
   }

   /**
    * Set the line of every value.
    */
   public void setLine(GLine line) {
      this.line = line;
   }

   /**
    * Get the line of a value: the line of the frame.
    */
   @Override
   public GLine getLine(Object val) {
      return line;
   }

   /**
    * Two frames are equal when they map the same field to the same line.
    */
   @Override
   public boolean equals(Object obj) {
      return super.equals(obj) && Tool.equals(line, ((StaticLineFrame) obj).line);
   }

   /**
    * Get the hash code.
    */
   @Override
   public int hashCode() {
      return super.hashCode() + (line == null ? 0 : line.hashCode());
   }

   /**
    * Get the string form.
    */
   public String toString() {
      return "StaticLineFrame[" + line + "]";
   }

   private GLine line;
}
