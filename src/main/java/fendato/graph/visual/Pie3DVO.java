package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.Shape;

/**
 * Pie3DVO is the visual object of a slice of a 3D pie.
 */
public class Pie3DVO extends ElementVO {
   /**
    * Create the object of a geometry.
    */
   public Pie3DVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      super(geo, shape, rowIndex, subRowIndex);
   }
}
