package fendato.report.chart;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * A coordinate translator maps data values to positions in the client area
 * of a chart coordinate. Each chart coordinate supplies its own translator,
 * and the renderers draw through it.
 */
public interface CoordTranslator {
   /**
    * Translate an x value (a data point index or an x data value) to a
    * horizontal position in the client area.
    * @param x the x value.
    * @return the position.
    */
   public Number translateX(Number x);

   /**
    * Translate a y value to a vertical position in the client area.
    * @param y the y value.
    * @param secondary true to translate on the secondary axis.
    * @return the position.
    */
   public Number translateY(Number y, boolean secondary);

   /**
    * Get the depth of the 3D effect, in pixels.
    * @return the depth.
    */
   public int getDepth();

   /**
    * Translate a point of x and y values.
    * @param x the x value.
    * @param y the y value.
    * @param secondary true to translate the y value on the secondary axis.
    * @return the position.
    */
   public Point2d translatePoint(double x, double y, boolean secondary);

   /**
    * Translate a 3D point of x, y and z values.
    * @param point the point.
    * @return the position.
    */
   public Point2d translatePoint(Point3d point);

   /**
    * Get the x axis start value of the plot.
    * @return the start value.
    */
   public double getXStart();

   /**
    * Get the y axis start value of the plot.
    * @return the start value.
    */
   public double getYStart();

   /**
    * Get the z axis start value of the plot.
    * @return the start value.
    */
   public double getZStart();
}
