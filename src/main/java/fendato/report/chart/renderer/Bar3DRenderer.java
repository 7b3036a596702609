package fendato.report.chart.renderer;

import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;

import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Bar renderer renders a non-stacked bar chart in 3D.
 */
public class Bar3DRenderer extends BarRenderer  {
   /**
    * Draw a shape representing a data point.
    */
   @Override
   protected void drawShapes(Graphics g, Rectangle bar, int type, int cidx, int k,
                             boolean byRow, boolean secondary, boolean shape,
                             Number val, int barDepth, boolean shine) {
      PlotDescriptor pd = getPlotDescriptor();
      CoordDescriptor cd = getChartDescriptor().getCoordDescriptor();
      CoordTranslator ctr = getCoordTranslator();
      double xAxisAt = (cd.getXAxisAt() != null) ? cd.getXAxisAt().doubleValue() : 0;

      // Bars whose value sits at the x-axis level (0 unless set) are not drawn as solids.
      // Secondary values are compared after translation because they use another scale.
      if((!secondary && val.doubleValue() != xAxisAt) ||
         (secondary && ctr.translateY(new Double(xAxisAt), false).floatValue() !=
         ctr.translateY(val, secondary).floatValue()))
      {
         Object fill = getFillObject(cidx, k, byRow);
         helper.draw3DBar(bar, ctr.getDepth(), g, fill, shape, getForeground(),
             getShapeContainer(), cidx, k);
      }
      // otherwise draw by line for the depth size, so the location on
      // the axis can be distinguished
      else {
         // Only a flat parallelogram for the bar top at the axis is registered, so the point can
         // still be hit. With x 10, y 100, width 20 and depth 6, the corners are (10,100),
         // (16,94), (36,94), (30,100).
         int depth = ctr.getDepth();
         Polygon poly = new Polygon();
         poly.addPoint(bar.x, bar.y);
         poly.addPoint(bar.x + depth, bar.y - depth);
         poly.addPoint(bar.x + bar.width + depth, bar.y - depth);
         poly.addPoint(bar.x + bar.width, bar.y);
         getShapeContainer().addShape(cidx, k, poly);
      }
   }

   /**
    * Get the depth of the 3d bar.
    */
   @Override
   protected int getBarDepth() {
      // drawLabels in BarRenderer uses this to move labels right and up past the bar's depth face.
      return getCoordTranslator().getDepth();
   }

   protected Bar3DHelper helper = new Bar3DHelper();
}
