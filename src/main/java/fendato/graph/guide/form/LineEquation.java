package fendato.graph.guide.form;

import java.awt.geom.Point2D;

/**
 * LineEquation is a determine the regression curve equation which can
 * be drawn on the plain.
 */

public interface LineEquation {
   /**
    * Calculate the regression equation of this plot to create point data.
    * @param samples the sample points.
    * @return the calculated sample points data.
    */
   public Point2D[] calculate(Point2D[] samples);
}
