package fendato.report.chart;

import fendato.report.ChartLens;
import fendato.report.ChartPainter;
import fendato.report.ReportLog;

/**
 * ChartFactory creates the coordinate and the renderers of a chart from the
 * classes that ChartConfig names for each chart style.
 */
public class ChartFactory {
   /**
    * Create the chart coordinate for the style of a dataset.
    * @param lens the chart data.
    * @param painter the chart painter, may be null.
    * @param desc the chart descriptor.
    * @param idx the index of the dataset whose style selects the coordinate.
    * @return the initialized coordinate, or null if the style has no
    * coordinate class or it can't be created.
    */
   public static ChartCoord createChartCoord(ChartLens lens, ChartPainter painter,
                                             ChartDescriptor desc, int idx)
   {
      ChartCoord coord = (ChartCoord) create(ChartConfig.getCoord(getStyle(desc, idx)));

      if(coord != null) {
         coord.setChartLens(lens);
         coord.setChartDescriptor(desc);
         coord.setChartPainter(painter);
         coord.init();
      }

      return coord;
   }

   /**
    * Create the renderer for the style of a dataset.
    * @param lens the chart data.
    * @param painter the chart painter, may be null.
    * @param desc the chart descriptor.
    * @param idx the index of the dataset whose style selects the renderer.
    * @return the renderer, or null if the style has no renderer class or it
    * can't be created.
    */
   public static ChartRenderer createChartRenderer(ChartLens lens,
                                                   ChartPainter painter,
                                                   ChartDescriptor desc, int idx)
   {
      ChartRenderer renderer = (ChartRenderer) create(
         ChartConfig.getRenderer(getStyle(desc, idx)));

      if(renderer != null) {
         renderer.setChartLens(lens);
         renderer.setChartDescriptor(desc);
         renderer.setChartPainter(painter);
      }

      return renderer;
   }

   /**
    * Get the style of a dataset. Style 0 means not set: the dataset takes
    * the style of the dataset before it.
    */
   private static int getStyle(ChartDescriptor desc, int idx) {
      while(idx > 0 && desc.getChartStyle(idx) == 0) {
         idx--;
      }

      return desc.getChartStyle(idx);
   }

   /**
    * Create an instance of a class, null if the class is null or fails.
    */
   private static Object create(Class cls) {
      if(cls == null) {
         return null;
      }

      try {
         return cls.getDeclaredConstructor().newInstance();
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
         return null;
      }
   }
}
