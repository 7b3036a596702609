package fendato.report.chart;

import fendato.graph.guide.form.ExponentialLineEquation;
import fendato.graph.guide.form.LineEquation;

/**
 * The exponential trendline, by ExponentialLineEquation.
 */
public class ExponentialTrendline extends Trendline {
   /**
    * Get the regression equation of the trendline.
    */
   @Override
   protected LineEquation getEquation() {
      return new ExponentialLineEquation();
   }
}
