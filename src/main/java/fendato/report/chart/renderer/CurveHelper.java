package fendato.report.chart.renderer;

import fendato.report.internal.Common;

import java.awt.Graphics;

/**
 * Draws the smooth line of the curve charts: a natural cubic spline through
 * the points, as a function of the category axis.
 */
public class CurveHelper {
   /**
    * Draw a spline through points.
    * @param g the graphics.
    * @param pts the points, each {x, y}, in the order of the category axis.
    * @param n the number of points to use from the start of pts.
    * @param style the line style.
    * @param rotated true if the category axis is vertical (y), false if it is
    * horizontal (x).
    */
   public void drawSpline(Graphics g, float[][] pts, int n, int style,
                          boolean rotated)
   {
      if(n < 2) {
         return;
      }

      // t is the category coordinate, v the value coordinate
      int ti = rotated ? 1 : 0;
      int vi = rotated ? 0 : 1;
      double[] t = new double[n];
      double[] v = new double[n];

      for(int i = 0; i < n; i++) {
         t[i] = pts[i][ti];
         v[i] = pts[i][vi];
      }

      double[] m = getSecondDerivatives(t, v);
      int steps = STEPS * (n - 1) + 1;
      float[] xs = new float[steps];
      float[] ys = new float[steps];
      int k = 0;

      for(int i = 0; i < n - 1; i++) {
         double h = t[i + 1] - t[i];

         for(int s = 0; s < STEPS; s++) {
            double a = (double) s / STEPS;
            double b = 1 - a;
            double val = h == 0 ? v[i] : b * v[i] + a * v[i + 1] +
               ((b * b * b - b) * m[i] + (a * a * a - a) * m[i + 1]) * h * h / 6;
            double pos = t[i] + a * h;

            xs[k] = (float) (rotated ? val : pos);
            ys[k] = (float) (rotated ? pos : val);
            k++;
         }
      }

      xs[k] = pts[n - 1][0];
      ys[k] = pts[n - 1][1];
      Common.drawPolyline(g, xs, ys, k + 1, style);
   }

   /**
    * Get the second derivatives of the natural cubic spline at the points.
    */
   private double[] getSecondDerivatives(double[] t, double[] v) {
      int n = t.length;
      double[] m = new double[n];
      double[] u = new double[n];

      // tridiagonal decomposition, with zero second derivatives at both ends
      for(int i = 1; i < n - 1; i++) {
         double h0 = t[i] - t[i - 1];
         double h1 = t[i + 1] - t[i];

         if(h0 == 0 || h1 == 0) {
            m[i] = 0;
            u[i] = 0;
            continue;
         }

         double sig = h0 / (h1 + h0);
         double p = sig * m[i - 1] + 2;
         m[i] = (sig - 1) / p;
         u[i] = (v[i + 1] - v[i]) / h1 - (v[i] - v[i - 1]) / h0;
         u[i] = (6 * u[i] / (h1 + h0) - sig * u[i - 1]) / p;
      }

      m[n - 1] = 0;

      for(int i = n - 2; i >= 0; i--) {
         m[i] = m[i] * m[i + 1] + u[i];
      }

      return m;
   }

   private static final int STEPS = 16;
}
