/*
 * Fits an exponential curve y = e^a · e^(bx) to the sample points by least squares on (x, ln y).
 * It then samples the fitted curve across the observed x range in steps of one hundredth of that
 * range to give drawable points.
 */
package fendato.graph.guide.form;

import java.awt.geom.Point2D;
import java.util.Vector;

public class ExponentialLineEquation implements LineEquation {
   @Override
   public Point2D[] calculate(Point2D[] points) {
      // Sum of ln(y)
      double sumLnY = 0;
      // Sum of X^2
      double sumXX = 0;
      // Sum of X
      double sumX = 0;
      // Sum of X*ln(y)
      double sumXlnY = 0;
      double xmin = Double.POSITIVE_INFINITY;
      double xmax = Double.NEGATIVE_INFINITY;

      for(int i = 0; i < points.length; i++) {
         double x = points[i].getX();
         double y = points[i].getY();

         xmin = Math.min(xmin, x);
         xmax = Math.max(xmax, x);
         // Values at or below 1 are raised to 1, so ln(y) is never negative or undefined, and such
         // points count as ln(y) = 0.
         y = y <= 1 ? 1 : y;
         sumLnY += Math.log(y);
         sumXX += Math.pow(x, 2);
         sumX += x;
         sumXlnY += x * Math.log(y);
      }

      double a = (sumLnY * sumXX - sumX * sumXlnY) /
         (points.length * sumXX - Math.pow(sumX, 2));
      double b = (points.length * sumXlnY - sumX * sumLnY) /
         (points.length * sumXX - Math.pow(sumX, 2));
      double e = Math.exp(a);

      // For example, x from 0 to 50 gives dx = 0.5 and about 101 output points.
      double dx = (xmax - xmin) / 100;

      if(xmin == xmax || dx == 0) {
         return new Point2D[0];
      }

      // create the y value
      Vector vec = new Vector();

      for(double x = xmin; x <= xmax; x += dx) {
         double y = e * Math.exp((x * b));
         vec.add(new Point2D.Double(x, y));
      }

      return (Point2D[]) vec.toArray(new Point2D[vec.size()]);
   }
}
