/*
 * Maps a legend's title rectangle into a region relative to the area position and stores the title
 * text's palette index. It writes the base area data, that index, and then a split container over
 * the title region, in that order.
 */
package fendato.graph.region;

import fendato.graph.guide.VLabel;
import fendato.graph.guide.legend.VLegend;
import fendato.graph.internal.GTool;
import fendato.report.internal.RectangleRegion;
import fendato.report.internal.Region;
import fendato.util.Tool;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A rectangle area for title of a legend.
 */
public class LegendTitleArea extends DefaultArea {
   public LegendTitleArea(VLegend legend, AffineTransform trans, Palette palette) {
      super(legend, trans);
      VLabel label = legend.getTitle();
      // A legend with no title puts null into the palette, so the stored index is whatever the
      // palette returns for null.
      titleNameIdx = palette.put(label == null ? null
                                               : Tool.getDataString(label.getLabel()));
      // Built once here from the first region, so the container keeps the title bounds as they
      // were at construction.
      container = new SplitContainer(getRegions()[0].getBounds());
   }

   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);
      os.writeInt(titleNameIdx);
      container.writeData(os);
   }

   /**
    * Get the regions of the DefaultArea.
    */
   protected Region[] getRegions() {
      VLegend legend = (VLegend) vobj;
      Rectangle2D.Double rect0 = (Rectangle2D.Double)
         GTool.transform(legend.getTitleBounds(), trans);
      Point2D relPos = getRelPos();
      // The offset makes the region relative to the area; for example, a title at x 210 with an
      // area position x of 200 ends up at x 10.
      rect0.x -= relPos.getX();
      rect0.y -= relPos.getY();
      return new Region[] {new RectangleRegion(rect0)};
   }

   private int titleNameIdx;
   private SplitContainer container;
}
