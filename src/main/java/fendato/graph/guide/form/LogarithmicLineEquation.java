/*
 * Fits y = a + b·ln(x) to the sample points by least squares on (ln x, y). It then samples the
 * fitted curve across the observed x range in steps of one hundredth of that range.
 */
package fendato.graph.guide.form;

import java.awt.geom.Point2D;
import java.util.Vector;

public class LogarithmicLineEquation implements LineEquation {
   @Override
   public Point2D[] calculate(Point2D[] points) {
      // Sum of y*ln(x)
      double sumXlnY = 0;
      // Sum of y
      double sumY = 0;
      // Sum of ln(x)
      double sumlnX = 0;
      // Sum of ln(x)^2
      double sumlnXlnX = 0;

      double xmin = Double.POSITIVE_INFINITY;
      double xmax = Double.NEGATIVE_INFINITY;

      for(int i = 0; i < points.length; i++) {
         double x = points[i].getX();
         double y = points[i].getY();

         xmin = Math.min(xmin, x);
         xmax = Math.max(xmax, x);
         sumXlnY += y * Math.log(x);
         sumY += y;
         sumlnX += Math.log(x);
         sumlnXlnX += Math.pow(Math.log(x), 2);
      }

      double b = (points.length * sumXlnY - sumY * sumlnX) /
         (points.length * sumlnXlnX - Math.pow(sumlnX, 2));
      double a = (sumY - b * sumlnX) / points.length;

      double dx = (xmax - xmin) / 100;

      // When all points share one x there is no range to sample, so no points are returned.
      if(xmin == xmax || dx == 0) {
         return new Point2D[0];
      }

      // create the y value
      Vector vec = new Vector();

      for(double x = xmin; x <= xmax; x += dx) {
         // Non-positive x is skipped because ln(x) is undefined there; for example, a range from
         // -1 to 1 keeps only the upper half.
         if(x <= 0) {
            continue;
         }

         double y = a + b * Math.log(x);
         vec.add(new Point2D.Double(x, y));
      }

      return (Point2D[]) vec.toArray(new Point2D[vec.size()]);
   }
}
