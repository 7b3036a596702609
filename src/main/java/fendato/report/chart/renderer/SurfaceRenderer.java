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
import javax.vecmath.Vector3d;

/**
 * SurfaceRenderer renders surface charts.
 */
public class SurfaceRenderer extends ChartRenderer
   implements Coord3DRenderer
{
   /**
    * Paint the chart using the given graphics.
    * The contents of the chart lens is such that every dataset has the
    * same number of entries, otherwise the dataset will be ignored.
    * @param g the graphics used to paint the chart
    * @param firstDataset the index of the dataset to use in the graphics
    * renderer. This parameter ranges from 0 to getDatasetCount() - 1.
    * @return the index of the next dataset to use in the graphics renderer.
    */
   public int paint(Graphics g, int firstDataset) {
      PlotDescriptor pd = getPlotDescriptor();
      ChartLens rtable = getChartLens();
      CoordTranslator ct = getCoordTranslator();
      int dsize = getDatasetCount(firstDataset);

      // The first two datasets feed the grid coordinates, and each further dataset becomes its own
      // surface.
      if(dsize < 3) {
         ReportLog.print("Surface charts must have at least 3 datasets.",
                         ReportLog.ERROR);
         return firstDataset + dsize;
      }

      Color oldColor = g.getColor();

      // A grid size of 10 gives 11 points per side, 10 by 10 cells and 200 triangles per surface.
      int steps = pd.getGridSize() + 1;

      // loop through each dataset to create a surface
      for(int d = firstDataset + 2; d < firstDataset + dsize; d++) {
         // Colors are indexed by d - 2, so the surface from dataset firstDataset + 2 takes color
         // firstDataset.
         g.setColor(pd.getColor(d - 2) instanceof Color ?
                    (Color) pd.getColor(d - 2) : Color.black);

         // create the grid
         Point3d[][] grid = ChartUtil.createGrid(rtable, steps,
            firstDataset, firstDataset + 1, d, ct.getYStart(), 0.0);

         // create a directional light source
         Vector3d lp = new Vector3d(1, 1, 1);
         // The light direction is made a unit vector so that, with a unit normal, the dot product
         // stays within -1 to 1.
         lp.normalize();

         Vector3d vt1 = new Vector3d();
         Vector3d vt2 = new Vector3d();
         Vector3d vt3 = new Vector3d();

         // paint the grid
         for(int i = 1; i < steps; i++) {
            for(int j = 1; j < steps; j++) {
               Point2d p1 = ct.translatePoint(grid[i - 1][j - 1]);
               Point2d p2 = ct.translatePoint(grid[i - 1][j]);
               Point2d p3 = ct.translatePoint(grid[i][j - 1]);
               Point2d p4 = ct.translatePoint(grid[i][j]);

               // create the first triangle for this grid
               Polygon rp = new Polygon();
               // Each cell is split along its p2-p3 diagonal into two triangles, each shaded by
               // its own normal.
               rp.addPoint((int) p1.x, (int) p1.y);
               rp.addPoint((int) p2.x, (int) p2.y);
               rp.addPoint((int) p3.x, (int) p3.y);

               // calculate the normal vector to the grid
               vt1.set(grid[i - 1][j]);
               // The normal is the cross product of the two edges leaving the triangle's first
               // corner.
               vt1.sub(grid[i - 1][j - 1]);
               vt2.set(grid[i][j - 1]);
               vt2.sub(grid[i - 1][j - 1]);
               vt3.cross(vt1, vt2);
               // reverse the normal vector
               vt3.negate();
               vt3.normalize();

               // determine light source intensity
               double dp = vt3.dot(lp);

               // draw polygon 1
               Common.fill(g, rp, shade(pd.getColor(d - 2), dp));
               g.drawPolygon(rp);

               // create the second triangle for this grid
               rp = new Polygon();
               rp.addPoint((int) p2.x, (int) p2.y);
               rp.addPoint((int) p3.x, (int) p3.y);
               rp.addPoint((int) p4.x, (int) p4.y);

               // calculate the normal vector to the grid
               vt1.set(grid[i][j - 1]);
               vt1.sub(grid[i][j]);
               vt2.set(grid[i - 1][j]);
               vt2.sub(grid[i][j]);
               vt3.cross(vt1, vt2);
               // Negating and normalizing commute, so the reversed order here gives the same unit
               // normal as for the first triangle.
               vt3.normalize();
               // reverse the normal vector
               vt3.negate();

               // determine light source intensity
               dp = vt3.dot(lp);

               // draw polygon 2
               Common.fill(g, rp, shade(pd.getColor(d - 2), dp));
               g.drawPolygon(rp);
            }
         }
      }

      g.setColor(oldColor);
      return firstDataset + dsize;
   }

   /**
    * Moves each RGB component toward black for negative dp and toward white for positive dp, by at
    * most 75%. A component of 0.8 with dp -1 becomes 0.2, and 0.2 with dp 1 becomes 0.8. With dp
    * between -1 and 1, components stay in the 0 to 1 range that Color requires. Non-Color fills
    * are returned unchanged.
    */
   private Object shade(Object color, double dp) {
      if(color instanceof Color) {
         float[] colorComps = ((Color) color).getColorComponents(null);

         if(dp < 0) {
            // darken the color
            dp *= 0.75;
            colorComps[0] -= colorComps[0] * Math.abs(dp);
            colorComps[1] -= colorComps[1] * Math.abs(dp);
            colorComps[2] -= colorComps[2] * Math.abs(dp);
         }
         else if(dp > 0) {
            // brighten the color
            dp *= 0.75;
            colorComps[0] += (1.0 - colorComps[0]) * dp;
            colorComps[1] += (1.0 - colorComps[1]) * dp;
            colorComps[2] += (1.0 - colorComps[2]) * dp;
         }

         color = new Color(colorComps[0], colorComps[1], colorComps[2]);
      }

      return color;
   }

   /**
    * Add legend labels into a list.
    */
   protected int getLegendLabels(List list, int firstDataset) {
      getChartLens();
      PlotDescriptor pd =getChartDescriptor().getPlotDescriptor();
      // The whole group gets one legend entry with the first dataset's name and color, and all its
      // datasets are consumed.
      String lname = getLegendLabel(firstDataset, false);

      if(lname == null) {
         lname = "Column(" + firstDataset + ")";
      }

      list.add(new LegendLabel(lname, pd.getColor(firstDataset),
                               getForeground(), getFont(), false));
      return firstDataset + getDatasetCount(firstDataset);
   }
}
