package fendato.graph.visual;

import fendato.graph.aesthetic.GLine;
import fendato.graph.geometry.ElementGeometry;

import java.awt.Graphics2D;
import java.awt.Shape;

/**
 * LineVO is the visual object of a line through the points of a series.
 */
public class LineVO extends ElementVO {
   /**
    * Create the object of a geometry.
    */
   public LineVO(ElementGeometry geo, Shape shape, int rowIndex, int subRowIndex) {
      super(geo, shape, rowIndex, subRowIndex);
   }

   /**
    * Draw the line in its color and line style, then paint the text.
    */
   @Override
   public void paint(Graphics2D g) {
      GLine line = getGeometry().getLine(0);

      g.setColor(getGeometry().getColor(0));
      g.setStroke((line == null ? GLine.THIN_LINE : line).getStroke(1));
      g.draw(getShape());

      if(getVOText() != null) {
         getVOText().paint(g);
      }
   }
}
