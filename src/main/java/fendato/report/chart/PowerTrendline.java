package fendato.report.chart;

import fendato.graph.guide.form.PowerLineEquation;
import fendato.graph.guide.form.LineEquation;

/**
 * The power trendline, by PowerLineEquation.
 */
public class PowerTrendline extends Trendline {
   /**
    * Get the regression equation of the trendline.
    */
   @Override
   protected LineEquation getEquation() {
      return new PowerLineEquation();
   }
}
