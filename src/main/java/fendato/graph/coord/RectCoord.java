package fendato.graph.coord;

import fendato.graph.scale.Scale;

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

   private Scale xscale, yscale;
}
