package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.Shape;

/**
 * PointVO is the visual object of a point.
 */
public class PointVO extends ElementVO {
   /**
    * Create the object of a geometry.
    */
   public PointVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      super(geo, shape, rowIndex, subRowIndex);
   }
}
