package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Polygon;
import java.util.List;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * VolumeRenderer handles the rendering of volume charts. Each point on space
 * is measured by the sum of the sizes of the datasets at that point. There
 * must be at least three datasets. The first two represent the x and y
 * coordinat of a point in 2D space and the rest represent different sections
 * in the column. For example, if there are five datasets, three sections will
 * be drawn in the column at each point, one for each of the last three
 * datasets.
 *
 */
public class VolumeRenderer extends ChartRenderer implements Coord3DRenderer {
   /**
    * Paint the renderer on a graphics context.
    * @param g the graphics context on which to paint
    * @param start dataset (series) number, allow Coord2DRenderer to render
    * only one dataset for combined charts
    */
   public int paint(Graphics g, int start) {
      PlotDescriptor desc = getPlotDescriptor();
      ChartLens data = getChartLens();
      CoordTranslator trans = getCoordTranslator();
      int dsets = getDatasetCount(start);
      double zStart = trans.getZStart();

      // With fewer than three datasets nothing is drawn, but the returned index still skips all of
      // them so the caller moves past this group.
      if(dsets < 3) {
         ReportLog.print("Volume charts must have at least 3 datasets.", ReportLog.ERROR);
         return start + dsets;
      }

      Color orig = g.getColor();
      int gridSize = desc.getGridSize();

      // Datasets start and start + 1 give x and y, so each later dataset becomes one section;
      // index - 2 makes the first section use color 0.
      for(int index = start + 2; index < start + dsets; index++) {
         Point3d[][] grid = ChartUtil.createGrid(
            data, gridSize, start, start + 1, index,
            trans.getYStart(), 0);
         // The y spacing of the first two grid points is used as the cell size in both x and y, so
         // every column has a square footprint.
         double delta = grid[0][1].y - grid[0][0].y;
         // pt is reused for every corner and each set() is relative to the previous corner, so
         // reordering these steps changes the shape.
         Point3d pt = new Point3d();

         for(int x = 0; x < gridSize; x++) {
            for(int y = 0; y < gridSize; y++) {
               // top side of column
               pt.set(grid[x][y]);

               // Corners go (x, y), (x + delta, y), (x + delta, y + delta), (x, y + delta) at the
               // column height, closing the top quad in order.
               Point2d pt1 = trans.translatePoint(pt);
               pt.set(pt.x + delta, pt.y, pt.z);

               Point2d pt2 = trans.translatePoint(pt);
               pt.set(pt.x, pt.y + delta, pt.z);

               Point2d pt3 = trans.translatePoint(pt);
               pt.set(pt.x - delta, pt.y, pt.z);

               Point2d pt4 = trans.translatePoint(pt);
               Polygon poly = new Polygon();
               poly.addPoint((int) pt1.x, (int) pt1.y);
               poly.addPoint((int) pt2.x, (int) pt2.y);
               poly.addPoint((int) pt3.x, (int) pt3.y);
               poly.addPoint((int) pt4.x, (int) pt4.y);
               // The top is brightened and the z axis side darkened around the plain series color,
               // giving three shades per column.
               Common.fill(g, poly, ChartUtil.brighten(desc.getColor(index - 2)));

               // non z axis side
               pt.set(grid[x][y].x + delta, grid[x][y].y, grid[x][y].z);

               Point2d pt5 = trans.translatePoint(pt);
               pt.set(pt.x, pt.y + delta, pt.z);

               Point2d pt6 = trans.translatePoint(pt);
               // Moving to zStart drops this edge to the base plane, so the side runs from the
               // column top down to the floor.
               pt.set(pt.x, pt.y, zStart);

               Point2d pt7 = trans.translatePoint(pt);
               pt.set(pt.x, pt.y - delta, pt.z);

               Point2d pt8 = trans.translatePoint(pt);
               Polygon poly2 = new Polygon();
               poly2.addPoint((int) pt5.x, (int) pt5.y);
               poly2.addPoint((int) pt6.x, (int) pt6.y);
               poly2.addPoint((int) pt7.x, (int) pt7.y);
               poly2.addPoint((int) pt8.x, (int) pt8.y);
               Common.fill(g, poly2, desc.getColor(index - 2));

               // z axis side
               pt.set(grid[x][y].x, grid[x][y].y + delta, grid[x][y].z);

               Point2d pt9 = trans.translatePoint(pt);
               pt.set(pt.x + delta, pt.y, pt.z);

               Point2d pt10 = trans.translatePoint(pt);
               pt.set(pt.x, pt.y, zStart);

               Point2d pt11 = trans.translatePoint(pt);
               pt.set(pt.x - delta, pt.y, pt.z);

               Point2d pt12 = trans.translatePoint(pt);
               Polygon poly3 = new Polygon();
               poly3.addPoint((int) pt9.x, (int) pt9.y);
               poly3.addPoint((int) pt10.x, (int) pt10.y);
               poly3.addPoint((int) pt11.x, (int) pt11.y);
               poly3.addPoint((int) pt12.x, (int) pt12.y);
               Common.fill(g, poly3, ChartUtil.darken(desc.getColor(index - 2)));
            }
         }
      }

      // Restores the caller's color, which the fills may change.
      g.setColor(orig);

      return start + dsets;
   }

   /**
    * Get the legend labels used by this renderer in the chart.
    * @param labels a list which this method will add a list of labels used
    * to mark each data set in the chart
    * @param start dataset (series) number, StockRenderer/etc will render on all
    * datasets
    */
   protected int getLegendLabels(List labels, int start) {
      PlotDescriptor pdesc = getChartDescriptor().getPlotDescriptor();
      String legend = getLegendLabel(start, false);

      if(legend == null) {
         // Falls back to a label built from the dataset index when no legend text is set.
         legend = "Column(" + start + ")";
      }

      LegendLabel label = new LegendLabel(
         legend, pdesc.getColor(start), getForeground(), getFont(), false);
      labels.add(label);
      // Only one legend entry is added for the whole group, but the return skips every dataset it
      // covers.
      return start + getDatasetCount(start);
   }
}
