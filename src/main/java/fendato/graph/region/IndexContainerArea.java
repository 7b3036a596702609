/*
 * Builds a container area whose hit region is one rectangle set by the caller, and which writes
 * the base area data followed by a count and each collected integer index in the order they were
 * added. Until setBounds is called, the region is a zero-size rectangle at the origin.
 */
package fendato.graph.region;

import fendato.graph.VGraph;
import fendato.report.internal.RectangleRegion;
import fendato.report.internal.Region;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class IndexContainerArea extends DefaultArea implements ContainerArea {
   public IndexContainerArea(VGraph graph, AffineTransform trans) {
      super(graph, trans);
      indexes = new ArrayList();
   }

   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);

      int size = indexes.size();
      // The count goes before the values so the number of ints that follow is known; with no
      // indexes only a 0 is written.
      os.writeInt(size);

      for(int i = 0; i < size; i++) {
	 os.writeInt(((Integer) indexes.get(i)).intValue());
      }
   }

   public void addIndex(int index) {
      indexes.add(new Integer(index));
   }

   public void setBounds(double x, double y, double w, double h) {
      bounds = new Rectangle2D.Double(x, y, w, h);
   }

   /**
    * Get the regions of the DefaultArea.
    */
   protected Region[] getRegions() {
      return new Region[] {new RectangleRegion(bounds)};
   }

   private List indexes;
   private Rectangle2D bounds = new Rectangle2D.Double(0, 0, 0, 0);
}
