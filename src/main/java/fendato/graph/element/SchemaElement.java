package fendato.graph.element;

import fendato.graph.VGraph;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.schema.SchemaPainter;
import fendato.graph.visual.SchemaVO;

import java.awt.geom.Point2D;
import java.util.Map;

/**
 * SchemaElement draws one object per row from all its variables (such as
 * the high, close and low of a stock), its shape given by a painter.
 */
public class SchemaElement extends GraphElement {
   /**
    * Create an element drawn by a painter.
    */
   public SchemaElement(SchemaPainter painter) {
      this.painter = painter;
   }

   /**
    * Get the painter.
    */
   public SchemaPainter getPainter() {
      return painter;
   }

   /**
    * Add an object per row that has all its values.
    */
   @Override
   public void createVisuals(VGraph vgraph, RectCoord coord, DataSet data,
                             VisualModel model, Map<Object, Double> stacks)
   {
      String[] vars = getVars();

      if(vars.length == 0) {
         return;
      }

      int[] rows = getRows(coord, data, vars[0]);
      double w = getDimUnitLength(coord) * 0.6;

      for(int i = 0; i < rows.length; i++) {
         Point2D[] points = new Point2D[vars.length];
         double dpos = getDimPosition(coord, data, rows[i]);
         boolean ok = true;

         for(int v = 0; v < vars.length; v++) {
            double pos = getVarPosition(coord, data.getData(vars[v], rows[i]));
            ok = ok && !Double.isNaN(pos);
            points[v] = getPoint(coord, dpos, pos);
         }

         if(ok) {
            SchemaVO vo = new SchemaVO(createGeometry(vars[0], new int[] {rows[i]}, model),
                                       painter.getShape(points, w), rows[i], rows[i]);

            if(getHint("_fake_") != null) {
               vo.setHint("_fake_", getHint("_fake_"));
            }

            if(getHint("editable") != null) {
               vo.setHint("editable", getHint("editable"));
            }

            vgraph.addVisual(vo);
         }
      }
   }

   private SchemaPainter painter;
}
