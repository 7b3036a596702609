/*
 * Draws one circle per placed row of each variable: getRows supplies the rows in dimension order,
 * each circle is centred at the end of its row's range, stacked when the element stacks, and its
 * size comes from the visual model.
 */
package fendato.graph.element;

import fendato.graph.VGraph;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.geometry.ElementGeometry;
import fendato.graph.visual.PointVO;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.util.Map;

/**
 * PointElement draws a point per row and variable, 6 pixels across times
 * the size of its row.
 */
public class PointElement extends GraphElement {
   /**
    * Add a point per row and variable.
    */
   @Override
   public void createVisuals(VGraph vgraph, RectCoord coord, DataSet data,
                             VisualModel model, Map<Object, Double> stacks)
   {
      String[] vars = getVars();

      for(int v = 0; v < vars.length; v++) {
         int[] rows = getRows(coord, data, vars[v]);

         for(int i = 0; i < rows.length; i++) {
            // getRange is called even though only the end is used, because when stacking it also
            // adds this value to the shared stacks map.
            double[] range = getRange(coord, data, vars[v], rows[i], stacks);
            Point2D p = getPoint(coord, getDimPosition(coord, data, rows[i]), range[1]);
            ElementGeometry geo = createGeometry(vars[v], new int[] {rows[i]}, model);
            // The geometry holds this single row, so tuple 0 is it; a size of 1.5 gives a 9-pixel
            // diameter.
            double d = 6 * geo.getSize(0);

            vgraph.addVisual(new PointVO(geo, new Ellipse2D.Double(
               p.getX() - d / 2, p.getY() - d / 2, d, d), rows[i], rows[i]));
         }
      }
   }
}
