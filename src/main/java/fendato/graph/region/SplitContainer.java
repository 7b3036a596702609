package fendato.graph.region;

import java.awt.Rectangle;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * SplitContainer is the part of a legend the viewer lets the user resize by
 * dragging its edge: its bounds.
 */
public class SplitContainer {
   /**
    * Create the container of bounds.
    */
   public SplitContainer(Rectangle bounds) {
      this.bounds = bounds;
   }

   /**
    * Write the bounds: x, y, width, height.
    */
   public void writeData(DataOutputStream os) throws IOException {
      os.writeInt(bounds.x);
      os.writeInt(bounds.y);
      os.writeInt(bounds.width);
      os.writeInt(bounds.height);
   }

   private Rectangle bounds;
}
