package fendato.graph.visual;

import fendato.graph.geometry.ElementGeometry;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * SchemaVO is the visual object of a schema element (such as a stock): its
 * shape is stroked in its color.
 */
public class SchemaVO extends ElementVO {
   /**
    * Create the object of a geometry.
    */
   public SchemaVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      super(geo, shape, rowIndex, subRowIndex);
   }

   /**
    * Draw the shape in its color, then paint the text.
    */
   @Override
   public void paint(Graphics2D g) {
      g.setColor(getGeometry().getColor(0));
      g.setStroke(new BasicStroke(2));
      g.draw(getShape());

      if(getVOText() != null) {
         getVOText().paint(g);
      }
   }
}
