package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.Shape;

/**
 * Bar3DVO is the visual object of a 3D bar.
 */
public class Bar3DVO extends BarVO {
   /**
    * Create the object of a geometry.
    */
   public Bar3DVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      super(geo, shape, rowIndex, subRowIndex);
   }
}
