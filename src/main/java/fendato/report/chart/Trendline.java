package fendato.report.chart;

import fendato.report.ChartLens;

import java.awt.Graphics;

/**
 * Base of the trendline types that the chart configuration names. A renderer
 * creates one for each dataset with a trendline and paints it over the plot.
 */
public abstract class Trendline {
   /**
    * Set the chart data.
    * @param lens the chart lens.
    */
   public void setChartLens(ChartLens lens) {
      this.lens = lens;
   }

   /**
    * Get the chart data.
    * @return the chart lens.
    */
   public ChartLens getChartLens() {
      return lens;
   }

   /**
    * Set the translator from data values to plot positions.
    * @param translator the coordinate translator.
    */
   public void setCoordTranslator(CoordTranslator translator) {
      this.translator = translator;
   }

   /**
    * Get the translator from data values to plot positions.
    * @return the coordinate translator.
    */
   public CoordTranslator getCoordTranslator() {
      return translator;
   }

   /**
    * Paint the trendline of a dataset.
    * @param g the graphics, in the color of the dataset.
    * @param xstart the offset of the first point on the x axis, or a
    * negative value for none.
    * @param dataset the dataset index.
    * @param secondary true if the dataset is on the secondary axis.
    * @param inverted true if the coordinate is inverted.
    */
   public abstract void paint(Graphics g, int xstart, int dataset,
                              boolean secondary, boolean inverted);

   private ChartLens lens;
   private CoordTranslator translator;
}
