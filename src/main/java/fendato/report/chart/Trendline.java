package fendato.report.chart;

import fendato.graph.guide.form.LineEquation;
import fendato.report.ChartLens;
import fendato.report.StyleConstants;
import fendato.report.internal.Common;

import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.util.Vector;

/**
 * Base of the trendline types that the chart configuration names. A renderer
 * creates one for each dataset with a trendline and paints it over the plot:
 * the regression curve of the dataset's points, by the equation of the type.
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
    * Set the translator from data values to plot positions.
    * @param translator the coordinate translator.
    */
   public void setCoordTranslator(CoordTranslator translator) {
      this.translator = translator;
   }

   /**
    * Get the regression equation of the trendline.
    */
   protected abstract LineEquation getEquation();

   /**
    * Paint the trendline of a dataset.
    * @param g the graphics, in the color of the dataset.
    * @param xstart the dataset holding the x values, or a negative value if
    * the x values are the data point indexes.
    * @param dataset the dataset index.
    * @param secondary true if the dataset is on the secondary axis.
    * @param inverted true if the coordinate is inverted (x axis vertical).
    */
   public void paint(Graphics g, int xstart, int dataset, boolean secondary,
                     boolean inverted)
   {
      Vector samples = new Vector();

      // index x values start at 1, so that the log and power curves are
      // defined at the first point
      for(int j = 0; j < lens.getDatasetSize(); j++) {
         Number y = lens.getData(dataset, j);
         Number x = xstart >= 0 ? lens.getData(xstart, j) : Integer.valueOf(j + 1);

         if(y != null && x != null) {
            samples.add(new Point2D.Double(x.doubleValue(), y.doubleValue()));
         }
      }

      if(samples.size() < 2) {
         return;
      }

      Point2D[] curve = getEquation().calculate(
         (Point2D[]) samples.toArray(new Point2D[samples.size()]));
      float lastx = 0, lasty = 0;

      for(int i = 0; i < curve.length; i++) {
         double x = curve[i].getX() - (xstart >= 0 ? 0 : 1);
         float px = translator.translateX(Double.valueOf(x)).floatValue();
         float py = translator.translateY(Double.valueOf(curve[i].getY()),
                                          secondary).floatValue();

         if(inverted) {
            float t = px;
            px = py;
            py = t;
         }

         if(i > 0) {
            Common.drawLine(g, lastx, lasty, px, py, StyleConstants.THIN_LINE);
         }

         lastx = px;
         lasty = py;
      }
   }

   private ChartLens lens;
   private CoordTranslator translator;
}
