package fendato.graph.coord;

import fendato.graph.scale.Scale;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * RectCoord is a rectangular coordinate of an x scale and a y scale.
 */
public class RectCoord extends Coordinate {
   /**
    * Create a coordinate of an x and a y scale (either may be null).
    */
   public RectCoord(Scale xscale, Scale yscale) {
      this.xscale = xscale;
      this.yscale = yscale;
   }

   /**
    * Get the scales of the coordinate: x then y, leaving out missing ones.
    */
   @Override
   public Scale[] getScales() {
      if(xscale == null) {
         return yscale == null ? new Scale[0] : new Scale[] {yscale};
      }

      return yscale == null ? new Scale[] {xscale} : new Scale[] {xscale, yscale};
   }

   /**
    * Get the scale of an axis side: the y scale for the left (1) and right
    * (4) sides, the x scale for the top and bottom.
    */
   public Scale getScaleAt(int dim) {
      return dim == 1 || dim == 4 ? yscale : xscale;
   }

   /**
    * Get the x scale.
    */
   public Scale getXScale() {
      return xscale;
   }

   /**
    * Get the y scale.
    */
   public Scale getYScale() {
      return yscale;
   }

   /**
    * Get the point in the coordinate bounds of a position of the x scale and
    * a position of the y scale (y grows upwards); a missing scale places
    * the point in the middle.
    */
   public Point2D getPosition(double x, double y) {
      Rectangle2D b = getCoordBounds();
      return new Point2D.Double(b.getX() + ratio(xscale, x) * b.getWidth(),
                                b.getMaxY() - ratio(yscale, y) * b.getHeight());
   }

   /**
    * Get the length in the coordinate bounds of one unit of the x (or y)
    * scale.
    * @param x true for the x scale.
    */
   public double getUnitLength(boolean x) {
      Scale scale = x ? xscale : yscale;
      Rectangle2D b = getCoordBounds();
      double len = x ? b.getWidth() : b.getHeight();
      double range = scale == null ? 1 : scale.getMax() - scale.getMin();

      return range <= 0 ? len : len / range;
   }

   private static double ratio(Scale scale, double pos) {
      double range = scale == null ? 0 : scale.getMax() - scale.getMin();
      return range <= 0 ? 0.5 : (pos - scale.getMin()) / range;
   }

   private Scale xscale, yscale;
}
