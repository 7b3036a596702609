package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * Pie3DVO is the visual object of a pie: a slice per tuple of its geometry,
 * each painted in the color of its tuple.
 */
public class Pie3DVO extends ElementVO {
   /**
    * Create the object of a geometry.
    * @param geo the geometry, a tuple per slice.
    * @param shape the shape of the whole pie.
    * @param slices the shapes of the slices, in the order of the tuples.
    */
   public Pie3DVO(ElementGeometry geo, Shape shape, Shape[] slices, int rowIndex,
                  int subRowIndex)
   {
      super(geo, shape, rowIndex, subRowIndex);
      this.slices = slices;
   }

   /**
    * Get the shape of the slice of a tuple.
    */
   public Shape getSlice(int idx) {
      return slices[idx];
   }

   /**
    * Fill each slice in the color of its tuple, parted from the next by a
    * white line, then paint the text.
    */
   @Override
   public void paint(Graphics2D g) {
      for(int i = 0; i < slices.length; i++) {
         g.setColor(getGeometry().getColor(i));
         g.fill(slices[i]);
         g.setColor(Color.white);
         g.draw(slices[i]);
      }

      if(getVOText() != null) {
         getVOText().paint(g);
      }
   }

   private Shape[] slices;
}
