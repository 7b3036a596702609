package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.Shape;

/**
 * AreaVO is the visual object of an area.
 */
public class AreaVO extends ElementVO {
   /**
    * Create the object of a geometry.
    */
   public AreaVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      super(geo, shape, rowIndex, subRowIndex);
   }
}
