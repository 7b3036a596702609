package fendato.graph.element;

import fendato.graph.VGraph;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.geometry.ElementGeometry;
import fendato.graph.visual.ElementVO;
import fendato.graph.visual.LineVO;

import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.util.Map;

/**
 * LineElement draws a line per variable through the values of its rows in
 * the order of their positions.
 */
public class LineElement extends GraphElement {
   /**
    * Add a line per variable.
    */
   @Override
   public void createVisuals(VGraph vgraph, RectCoord coord, DataSet data,
                             VisualModel model, Map<Object, Double> stacks)
   {
      String[] vars = getVars();

      for(int v = 0; v < vars.length; v++) {
         int[] rows = getRows(coord, data, vars[v]);

         if(rows.length == 0) {
            continue;
         }

         Point2D[] tops = new Point2D[rows.length];
         Point2D[] bases = new Point2D[rows.length];

         for(int i = 0; i < rows.length; i++) {
            double dpos = getDimPosition(coord, data, rows[i]);
            double[] range = getRange(coord, data, vars[v], rows[i], stacks);
            tops[i] = getPoint(coord, dpos, range[1]);
            bases[i] = getPoint(coord, dpos, range[0]);
         }

         vgraph.addVisual(createVO(createGeometry(vars[v], rows, model), tops, bases,
                                   rows[0]));
      }
   }

   /**
    * Create the object of a variable: the line through its points.
    * @param tops the points of the values.
    * @param bases the points the values start from.
    * @param row the first row drawn.
    */
   protected ElementVO createVO(ElementGeometry geo, Point2D[] tops, Point2D[] bases,
                                int row)
   {
      return new LineVO(geo, path(tops), row, row);
   }

   /**
    * Get the path through points.
    */
   protected static Path2D path(Point2D[] points) {
      Path2D path = new Path2D.Double();

      for(int i = 0; i < points.length; i++) {
         if(i == 0) {
            path.moveTo(points[i].getX(), points[i].getY());
         }
         else {
            path.lineTo(points[i].getX(), points[i].getY());
         }
      }

      return path;
   }
}
