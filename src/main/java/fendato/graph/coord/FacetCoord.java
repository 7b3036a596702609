package fendato.graph.coord;

import fendato.graph.scale.Scale;

/**
 * FacetCoord lays out a grid of sub graphs: its outer coordinate gives a
 * column per x value and a row per y value, and each cell plots the inner
 * coordinate.
 */
public class FacetCoord extends Coordinate {
   /**
    * Create a facet of an outer and an inner coordinate.
    */
   public FacetCoord(RectCoord outer, RectCoord inner) {
      this.outer = outer;
      this.inner = inner;
   }

   /**
    * Get the outer coordinate, giving the rows and columns.
    */
   public RectCoord getOuterCoordinate() {
      return outer;
   }

   /**
    * Get the inner coordinate, plotted in each cell.
    */
   public RectCoord getInnerCoordinate() {
      return inner;
   }

   /**
    * Get the scales: those of the outer then those of the inner coordinate.
    */
   @Override
   public Scale[] getScales() {
      Scale[] o = outer.getScales();
      Scale[] i = inner.getScales();
      Scale[] arr = new Scale[o.length + i.length];

      System.arraycopy(o, 0, arr, 0, o.length);
      System.arraycopy(i, 0, arr, o.length, i.length);

      return arr;
   }

   /**
    * Get the number of columns: the units of the outer x scale, 1 if none.
    */
   public int getXUnitCount() {
      return getUnitCount(outer.getXScale());
   }

   /**
    * Get the number of rows: the units of the outer y scale, 1 if none.
    */
   public int getYUnitCount() {
      return getUnitCount(outer.getYScale());
   }

   private static int getUnitCount(Scale scale) {
      return scale == null ? 1 : Math.max(1, (int) (scale.getMax() - scale.getMin()));
   }

   private RectCoord outer, inner;
}
