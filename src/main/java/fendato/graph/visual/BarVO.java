package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.Shape;

/**
 * BarVO is the visual object of a bar.
 */
public class BarVO extends ElementVO {
   /**
    * Create the object of a geometry.
    */
   public BarVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      super(geo, shape, rowIndex, subRowIndex);
   }
}
