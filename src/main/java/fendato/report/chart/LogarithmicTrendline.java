package fendato.report.chart;

import fendato.graph.guide.form.LogarithmicLineEquation;
import fendato.graph.guide.form.LineEquation;

/**
 * The logarithmic trendline, by LogarithmicLineEquation.
 */
public class LogarithmicTrendline extends Trendline {
   /**
    * Get the regression equation of the trendline.
    */
   @Override
   protected LineEquation getEquation() {
      return new LogarithmicLineEquation();
   }
}
