package fendato.graph.element;

import fendato.graph.geometry.ElementGeometry;
import fendato.graph.visual.AreaVO;
import fendato.graph.visual.ElementVO;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;

/**
 * AreaElement fills the area between the line of a variable and the base of
 * its values.
 */
public class AreaElement extends LineElement {
   /**
    * Create the area of a variable: its line, then back along its base.
    */
   @Override
   protected ElementVO createVO(ElementGeometry geo, Point2D[] tops, Point2D[] bases,
                                int row)
   {
      Path2D area = path(tops);

      for(int i = bases.length - 1; i >= 0; i--) {
         area.lineTo(bases[i].getX(), bases[i].getY());
      }

      area.closePath();
      return new AreaVO(geo, area, row, row);
   }
}
