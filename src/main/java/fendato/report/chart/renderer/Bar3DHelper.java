package fendato.report.chart.renderer;

import fendato.report.chart.ShapeContainer;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;

/**
 * Draws the bars of the 3D bar charts: the front face, and the top and right
 * faces that go back by the depth of the coordinate, up and to the right.
 */
public class Bar3DHelper {
   /**
    * Draw a 3D bar.
    * @param bar the front face of the bar.
    * @param depth the depth of the bar in pixels.
    * @param g the graphics.
    * @param fill the fill of the bar: a color, paint or image.
    * @param border true to outline the faces in the foreground color.
    * @param fg the foreground color.
    * @param container the shape container the bar is added to, or null.
    * @param dataset the dataset index of the bar.
    * @param index the data point index of the bar.
    */
   public void draw3DBar(Rectangle bar, int depth, Graphics g, Object fill,
                         boolean border, Color fg, ShapeContainer container,
                         int dataset, int index)
   {
      Color ocolor = g.getColor();
      Polygon top = new Polygon();
      top.addPoint(bar.x, bar.y);
      top.addPoint(bar.x + depth, bar.y - depth);
      top.addPoint(bar.x + bar.width + depth, bar.y - depth);
      top.addPoint(bar.x + bar.width, bar.y);

      Polygon side = new Polygon();
      side.addPoint(bar.x + bar.width, bar.y);
      side.addPoint(bar.x + bar.width + depth, bar.y - depth);
      side.addPoint(bar.x + bar.width + depth, bar.y + bar.height - depth);
      side.addPoint(bar.x + bar.width, bar.y + bar.height);

      // the front face takes the fill as it is, the top face is lighter and
      // the side face darker, as if lit from the upper left
      ChartUtil.fillRect(g, bar, fill, true);

      if(depth > 0) {
         Object tfill = fill instanceof Color ? ChartUtil.brighten(fill) : fill;
         Object sfill = fill instanceof Color ? ChartUtil.darken(fill) : fill;

         Common.fill(g, top, tfill);
         Common.fill(g, side, sfill);
      }

      if(border) {
         g.setColor(fg);
         g.drawRect(bar.x, bar.y, bar.width, bar.height);

         if(depth > 0) {
            g.drawPolygon(top);
            g.drawPolygon(side);
         }
      }

      if(container != null) {
         Polygon outline = new Polygon();
         outline.addPoint(bar.x, bar.y);
         outline.addPoint(bar.x + depth, bar.y - depth);
         outline.addPoint(bar.x + bar.width + depth, bar.y - depth);
         outline.addPoint(bar.x + bar.width + depth, bar.y + bar.height - depth);
         outline.addPoint(bar.x + bar.width, bar.y + bar.height);
         outline.addPoint(bar.x, bar.y + bar.height);
         container.addShape(dataset, index, outline);
      }

      g.setColor(ocolor);
   }
}
