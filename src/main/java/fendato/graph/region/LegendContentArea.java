/*
 * Maps a legend's content rectangle through the transform into a region placed relative to the
 * area position. It writes the base area data followed by a split container built over that
 * region; ListLegendContentArea writes its item grid after this.
 */
package fendato.graph.region;

import fendato.graph.guide.legend.VLegend;
import fendato.graph.internal.GTool;
import fendato.report.internal.RectangleRegion;
import fendato.report.internal.Region;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;

public class LegendContentArea extends DefaultArea implements ContainerArea {
   public LegendContentArea(VLegend legend, AffineTransform trans) {
      super(legend, trans);
      // The container is built once from the first region, so it keeps the content bounds and
      // position as they were at construction.
      container = new SplitContainer(getRegions()[0].getBounds());
   }

   @Override
   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);
      container.writeData(os);
   }

   /**
    * Get the regions of the DefaultArea.
    */
   protected Region[] getRegions() {
      VLegend legend = (VLegend) vobj;
      Rectangle2D.Double rect0 = (Rectangle2D.Double)
         GTool.transform(legend.getContentBounds(), trans);
      // make the bounds relative to the area position
      Point2D relPos = getRelPos();
      // Example: a transformed content x of 120 with an area position x of 100 gives a region x of
      // 20.
      rect0.x -= relPos.getX();
      rect0.y -= relPos.getY();
      return new Region[] {new RectangleRegion(rect0)};
   }

   private SplitContainer container;
}
