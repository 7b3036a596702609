/*
 * Fits a power curve y = a·x^b by least squares on (ln x, ln y). It then samples the curve over
 * the observed x range in steps of one hundredth of that range for drawing.
 */
package fendato.graph.guide.form;

import java.awt.geom.Point2D;
import java.util.Vector;

public class PowerLineEquation implements LineEquation {
   @Override
   public Point2D[] calculate(Point2D[] points) {
      // Sum of ln(x)*ln(y)
      double sumLnXlnY = 0;
      // Sum of ln(x)
      double sumlnX = 0;
      // Sum of ln(y)
      double sumLnY = 0;
      // Sum of ln(x)^2
      double sumlnXlnX = 0;
      double xmin = Double.POSITIVE_INFINITY;
      double xmax = Double.NEGATIVE_INFINITY;

      for(int i = 0; i < points.length; i++) {
         double x = points[i].getX();
         double y = points[i].getY();

         xmin = Math.min(xmin, x);
         xmax = Math.max(xmax, x);
         sumLnXlnY += Math.log(x) * Math.log(y);
         sumlnX += Math.log(x);
         sumLnY += Math.log(y);
         sumlnXlnX += Math.pow(Math.log(x), 2);
      }

      double b = (points.length * sumLnXlnY - sumlnX * sumLnY) /
         (points.length * sumlnXlnX - Math.pow(sumlnX, 2));
      // The intercept of the log-log fit is ln(a), so exponentiating it recovers a; for example,
      // an intercept of 0 gives a = 1.
      double a = Math.exp((sumLnY - b * sumlnX) / points.length);

      double dx = (xmax - xmin) / 100;

      if(xmin == xmax || dx == 0) {
         return new Point2D[0];
      }

      // create the y value
      Vector vec = new Vector();

      // The loop adds dx repeatedly, so floating-point rounding can stop it one step short of
      // xmax, giving 100 or 101 points.
      for(double x = xmin; x <= xmax; x += dx) {
         double y = a * Math.pow(x, b);
         vec.add(new Point2D.Double(x, y));
      }

      return (Point2D[]) vec.toArray(new Point2D[vec.size()]);
   }
}
