package fendato.graph.coord;

import fendato.graph.scale.Scale;

/**
 * PolarCoord is the coordinate of a pie: the values of the variable scale
 * are turned into the angles of the slices of a circle in the coordinate
 * bounds, a slice per value of the dimension scale. It has no axes.
 */
public class PolarCoord extends RectCoord {
   /**
    * Create a coordinate of an x and a y scale (either may be null).
    */
   public PolarCoord(Scale xscale, Scale yscale) {
      super(xscale, yscale);
   }
}
