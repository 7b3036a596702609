/*
 * Draws a high-low-close style stock chart from three consecutive datasets: for each visible
 * datapoint a vertical line joins the first two datasets' values, a short horizontal tick marks
 * the third, and highlighted values get a point marker. Each of the three values is registered as
 * a small ellipse in the shape container, and trendlines are then drawn over the datasets. Legend
 * entries group the datasets in threes. setVisibleDatapoints must be called before paint, since
 * the point loop runs over that count rather than the dataset count.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.ReportLog;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.geom.Ellipse2D;
import java.util.List;

/**
 * StockRenderer renders financial data.
 */
public class StockRenderer extends ChartRenderer implements ScalarCoordRenderer {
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
      ChartDescriptor cd = getChartDescriptor();
      CoordDescriptor coord = getChartDescriptor().getCoordDescriptor();
      CoordTranslator ct = getCoordTranslator();
      ChartLens da = getChartLens();
      int dsize = getDatasetCount(firstDataset);
      int psize = (int) pd.getPointSize();
      float x;
      float y;
      float y1;
      float y2;
      // All three datasets share the axis chosen by the first one; once firstDataset reaches the
      // first secondary-axis dataset, every value is translated against the secondary axis.
      boolean secondaryAxis = coord.getFirstDatasetOfSecondaryAxis() >= 0 &&
         firstDataset >= coord.getFirstDatasetOfSecondaryAxis();

      // Fewer than three datasets draws nothing, but the datasets are still consumed so the caller
      // moves on.
      if(dsize < 3) {
         ReportLog.print("Warning: Stock chart requires three series datasets: " +
                         "arrange the datasets in order of low price, high price, close price", ReportLog.ERROR);
         return firstDataset + dsize;
      }

      Color oldColor = g.getColor();

      g.setColor(pd.getColor(firstDataset) instanceof Color ?
         (Color) pd.getColor(firstDataset) : Color.black);

      // this.dsize is the visible datapoint count from setVisibleDatapoints, distinct from the
      // local dataset count; left at 0, no points are drawn.
      for(int i = 0; i < this.dsize; i++) {
         int style = pd.getPointStyle(i);

         x = ct.translateX(new Integer(i)).floatValue();
         y = ct.translateY(da.getData(firstDataset, i), secondaryAxis).floatValue();
         y1 = ct.translateY(da.getData(firstDataset + 1, i), secondaryAxis).floatValue();
         y2 = ct.translateY(da.getData(firstDataset + 2, i), secondaryAxis).floatValue(); // close

         Common.drawVLine(g, x, y, y1, pd.getLineStyle(firstDataset), 0, 0);

         if(isHighlight(firstDataset, i)) {
            oldColor = g.getColor();
            g.setColor(getFillObject(firstDataset, i, false) instanceof Color
                       ? (Color) getFillObject(firstDataset, i, false) : Color.black);
            Common.drawPoint(g, (int)x, (int)y, psize, style, cd.isApplyEffect());
            g.setColor(oldColor);
         }

         if(isHighlight(firstDataset + 1, i)) {
            oldColor = g.getColor();
            g.setColor(getFillObject(firstDataset + 1, i, false) instanceof Color
                       ? (Color) getFillObject(firstDataset + 1, i, false) : Color.black);
            Common.drawPoint(g, (int)x, (int)y1, psize, style, cd.isApplyEffect());
            g.setColor(oldColor);
         }

         if(dsize > 2) {
            oldColor = g.getColor();

            if(isHighlight(firstDataset + 2, i)) {
               g.setColor(getFillObject(firstDataset + 2, i, false) instanceof Color
                          ? (Color) getFillObject(firstDataset + 2, i, false) : Color.black);
            }

            // The close value is a 4-pixel tick drawn to the right of the vertical line, at the
            // rounded y.
            Common.drawHLine(g, Math.round(y2), x, x + 4, pd.getLineStyle(firstDataset),
                             0, 0);
            g.setColor(oldColor);
         }

         // Hit areas are ellipses psize+2 wide and high, anchored at the value's x and y rather
         // than centered on it.
         Ellipse2D.Float maxRect = new Ellipse2D.Float(x, y, psize + 2, psize + 2);
         Ellipse2D.Float closeRect = new Ellipse2D.Float(x, y2, psize + 2, psize + 2);
         Ellipse2D.Float minRect = new Ellipse2D.Float(x, y1, psize + 2, psize + 2);

         getShapeContainer().addShape(firstDataset, i, maxRect);
         getShapeContainer().addShape(firstDataset + 2, i, closeRect);
         getShapeContainer().addShape(firstDataset + 1, i, minRect);
      }

      // paint trendlines
      paintTrendlines(g, firstDataset, dsize, -1);
      g.setColor(oldColor);
      // Past the guard above dsize is at least 3, so exactly three datasets are consumed.
      return firstDataset + (dsize > 2 ? 3 : 2);
   }

   /**
    * Set visible datapoints size of this renderer.
    * @param dsize the number of visible datapoints.
    */
   public void setVisibleDatapoints(int dsize) {
      this.dsize = dsize;
   }

   /**
    * Add legend labels into a list.
    */
   protected int getLegendLabels(List list, int firstDataset) {
      getChartLens();
      PlotDescriptor pd = getChartDescriptor().getPlotDescriptor();
      int dsize = getDatasetCount(firstDataset);

      // Datasets are grouped in threes; names A to F for datasets 0 to 5 give " A B C" and " D E
      // F", each name prefixed with a space.
      for(int i = firstDataset; i < firstDataset + dsize; i += 3) {
         int j = i;
         String lname = "";

         while(j < i + 3 && j < firstDataset + dsize) {
            String n = getLegendLabel(j++, false);

            // One unnamed dataset in a group replaces the whole label with Column(i), where i is
            // the group's first dataset.
            if(n == null) {
               lname = "Column(" + i + ")";
               break;
            }

            lname = lname + " " + n;
         }

         list.add(new LegendLabel(lname, pd.getColor(i),
                                  getForeground(), getFont(), false));
      }

      return firstDataset + dsize;
   }

   private int dsize = 0;
}
