package fendato.graph.element;

import fendato.graph.VGraph;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.PolarCoord;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.visual.BarVO;
import fendato.graph.visual.Pie3DVO;

import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

/**
 * IntervalElement draws a bar per row and variable, from the base of the
 * variable scale (or the top of the values stacked below) to the value.
 * Elements drawn side by side at one position are dodged: each takes its
 * share of the unit width. In a polar coordinate each variable is drawn as
 * a pie of its rows.
 */
public class IntervalElement extends GraphElement {
   /**
    * Set the place of the element among the elements drawn side by side.
    * @param index the index of the element.
    * @param count the number of elements side by side.
    */
   public void setDodge(int index, int count) {
      this.index = index;
      this.count = Math.max(1, count);
   }

   /**
    * Add a bar per row and variable.
    */
   @Override
   public void createVisuals(VGraph vgraph, RectCoord coord, DataSet data,
                             VisualModel model, Map<Object, Double> stacks)
   {
      String[] vars = getVars();
      boolean vert = isVertical(coord);
      int n = isStack() ? count : count * vars.length;

      if(coord instanceof PolarCoord) {
         createPies(vgraph, coord, data, model, count * vars.length);
         return;
      }

      double w = getDimUnitLength(coord) * 0.8 / n;

      for(int v = 0; v < vars.length; v++) {
         int[] rows = getRows(coord, data, vars[v]);
         int slot = isStack() ? index : index * vars.length + v;

         for(int i = 0; i < rows.length; i++) {
            double dpos = getDimPosition(coord, data, rows[i]);
            double[] range = getRange(coord, data, vars[v], rows[i], stacks);
            Point2D p1 = getPoint(coord, dpos, range[0]);
            Point2D p2 = getPoint(coord, dpos, range[1]);
            double off = (slot - n / 2.0) * w;
            Rectangle2D rect = vert ?
               new Rectangle2D.Double(p1.getX() + off, Math.min(p1.getY(), p2.getY()), w,
                                      Math.abs(p1.getY() - p2.getY())) :
               new Rectangle2D.Double(Math.min(p1.getX(), p2.getX()), p1.getY() + off,
                                      Math.abs(p1.getX() - p2.getX()), w);
            BarVO vo = new BarVO(createGeometry(vars[v], new int[] {rows[i]}, model),
                                 rect, rows[i], rows[i]);
            vgraph.addVisual(vo);
         }
      }
   }

   /**
    * Add a pie per variable, side by side in the coordinate bounds, its
    * slices of the rows going clockwise from the top, each as wide as its
    * share of the sum of the values.
    * @param n the number of pies side by side.
    */
   private void createPies(VGraph vgraph, RectCoord coord, DataSet data,
                           VisualModel model, int n)
   {
      String[] vars = getVars();
      Rectangle2D b = coord.getCoordBounds();
      double w = b.getWidth() / n;
      double d = Math.min(w, b.getHeight()) * 0.9;

      for(int v = 0; v < vars.length; v++) {
         int[] rows = getRows(coord, data, vars[v]);
         double total = 0;

         for(int i = 0; i < rows.length; i++) {
            total += getValue(data, vars[v], rows[i]);
         }

         int slot = index * vars.length + v;
         double x = b.getX() + slot * w + (w - d) / 2;
         double y = b.getY() + (b.getHeight() - d) / 2;
         Shape[] slices = new Shape[rows.length];
         double angle = 90;

         for(int i = 0; i < rows.length; i++) {
            double extent = total == 0 ? 0 : -360 * getValue(data, vars[v], rows[i]) / total;
            slices[i] = new Arc2D.Double(x, y, d, d, angle, extent, Arc2D.PIE);
            angle += extent;
         }

         vgraph.addVisual(new Pie3DVO(createGeometry(vars[v], rows, model),
            new Ellipse2D.Double(x, y, d, d), slices, rows.length > 0 ? rows[0] : -1,
            rows.length > 0 ? rows[0] : -1));
      }
   }

   /**
    * Get the positive number of a row, 0 for any other value.
    */
   private static double getValue(DataSet data, String var, int row) {
      Object val = data.getData(var, row);
      return val instanceof Number ? Math.max(0, ((Number) val).doubleValue()) : 0;
   }

   private int index = 0;
   private int count = 1;
}
