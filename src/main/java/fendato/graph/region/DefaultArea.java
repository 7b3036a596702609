package fendato.graph.region;

import fendato.graph.Visualizable;
import fendato.graph.internal.GTool;
import fendato.report.internal.RectangleRegion;
import fendato.report.internal.Region;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * DefaultArea is the area of a drawn object of a chart that the viewer
 * reacts to: the bounds of the object, moved by the transform of the chart
 * image, relative to the position of the area containing it.
 */
public class DefaultArea {
   /**
    * Create the area of an object.
    * @param vobj the object.
    * @param trans the transform from graph to image coordinates.
    */
   public DefaultArea(Visualizable vobj, AffineTransform trans) {
      this.vobj = vobj;
      this.trans = trans;
   }

   /**
    * Get the regions of the area: the transformed bounds of the object.
    */
   protected Region[] getRegions() {
      Rectangle2D.Double rect = (Rectangle2D.Double) GTool.transform(vobj.getBounds(), trans);
      rect.x -= relPos.getX();
      rect.y -= relPos.getY();
      return new Region[] {new RectangleRegion(rect)};
   }

   /**
    * Get the position the regions are relative to.
    */
   public Point2D getRelPos() {
      return relPos;
   }

   /**
    * Set the position the regions are relative to.
    */
   public void setRelPos(Point2D relPos) {
      this.relPos = relPos;
   }

   /**
    * Get the name of the kind of area the viewer builds.
    */
   public String getClassName() {
      return getClass().getSimpleName();
   }

   /**
    * Write the regions: their count, then each region's kind and data.
    */
   public void writeData(DataOutputStream os) throws IOException {
      Region[] regions = getRegions();
      os.writeInt(regions.length);

      for(int i = 0; i < regions.length; i++) {
         os.writeUTF(regions[i].getClassName());
         regions[i].writeData(os);
      }
   }

   protected Visualizable vobj;
   protected AffineTransform trans;
   private Point2D relPos = new Point2D.Double(0, 0);
}
