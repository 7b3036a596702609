/*
 * Shared base for stacked renderers: it draws trendlines over per-datapoint stack totals by
 * briefly swapping in a one-column lens, builds one legend entry per dataset, and prefers a
 * configured bar image over the inherited fill. A subclass passes its computed totals to
 * paintTrendlines after painting its bars, and the inherited trendline code then reads those
 * totals as dataset 0.
 */
package fendato.report.chart.renderer;

import fendato.report.AbstractChartLens;
import fendato.report.ChartLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.LegendLabel;

import java.awt.Graphics;
import java.awt.Image;
import java.text.Format;
import java.util.List;

/**
 * Base class for renderers of stack charts.
 *
 * @see    StackBarRenderer
 */
public abstract class StackRenderer extends ChartRenderer {
   /**
    * Paint the trendlines in this renderer.
    */
   protected void paintTrendlines(Graphics g, double[] bases) {
      ChartLens da = getChartLens();
      // The trendline code reads the current lens, so the totals are exposed as a single dataset 0
      // whose row i is bases[i], and the real lens is put back afterwards.
      setChartLens(new SimpleChartLens(bases));
      paintTrendlines(g, 0, bases.length, -1);
      setChartLens(da);
   }

   /**
    * Add legend labels into a list.
    */
   protected int getLegendLabels(List list, int firstDataset) {
      getChartLens();
      ChartDescriptor cd = getChartDescriptor();
      PlotDescriptor pd = cd.getPlotDescriptor();
      int dsize = getDatasetCount(firstDataset);

      for(int i = firstDataset; i < firstDataset + dsize; i++) {
         String lname = getLegendLabel(i, false);

         // Unnamed datasets get a positional name, so dataset 4 becomes Column(4).
         if(lname == null) {
            lname = "Column(" + i + ")";
         }

         // With fill support a configured bar image takes the place of the plain color in the
         // legend swatch.
         if(isSupportFill) {
            Object img = pd.getBarImage(i);

            if(img == null) {
               img = pd.getColor(i);
            }

            list.add(new LegendLabel(lname, img, getForeground(),
                                     getFont(), cd.isApplyEffect()));
         }
         else {
            list.add(new LegendLabel(lname, pd.getColor(i),
                                     getForeground(), getFont(), cd.isApplyEffect()));
         }
      }

      return firstDataset + dsize;
   }

   public class SimpleChartLens extends AbstractChartLens {
      public SimpleChartLens(double[] data) {
         dataArray = data;
      }

      /**
       * Only column 0 holds data; any other column, or a lens built on a null array, yields null.
       */
      public Number getData(int col, int row) {
	 if(dataArray == null) {
	    return null;
	 }
	 else if(col != 0) {
	    return null;
	 }
         else {
	    return new Double(dataArray[row]);
	 }
      }

      public Format getFormat(int cset, int row) {
	 return null;
      }

      public Format getLabelFormat(int cset, int row) {
	 return null;
      }

      public int getDatasetCount() {
	 return 1;
      }

      public String getDatasetLabel(int idx) {
	 return null;
      }

      public int getDatasetSize() {
	 return dataArray.length;
      }

      public String getLabel(int cset) {
	 return null;
      }

      public void dispose() {
      }

      public Object clone() {
	 return new SimpleChartLens(dataArray != null ?
				    dataArray.clone() : null);
      }

      double[] dataArray;
   }

   /**
    * Get fill objects for each data item.
    * @return the fill object for the item.
    */
   public Object getFillObject(int col, int row, boolean flatDatasetChart) {
      PlotDescriptor pd = getPlotDescriptor();
      // A flat dataset chart picks the image by row, otherwise by dataset column; without an image
      // the inherited fill is used.
      Image img = pd.getBarImage(flatDatasetChart ? row : col);

      if(img != null) {
         return img;
      }

      return super.getFillObject(col, row, flatDatasetChart);
   }

   protected boolean isSupportFill = true;
}
