/*
 * Lays out and paints a radar coordinate system and maps (category index, value) pairs to points
 * on it. layout() works out the centre, radius and angle step of the polygon from the bounds, the
 * label sizes and the dataset size. paintAxes() uses those values to draw the background, border,
 * spokes, category labels, value rings and ticks. The inner translator turns each data point into
 * a position relative to the client bounds for renderers. The fields radius, theta, center and
 * clientBounds stay unset until layout() runs, so it must run before painting or translating;
 * calculateBasePrimaryYRange decides the value range all of them share.
 */
package fendato.report.chart.coord;

import fendato.report.ReportLog;
import fendato.report.chart.ChartCoord;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.RadarCoordRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.text.Format;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

/**
 * RadarCoord has one grouping dimension and one value dimension.
 *
 */
public class RadarCoord extends ChartCoord {
   /**
    * Get whether translateGraphic should be used.
    */
   protected boolean translateGraphicForRenderer() {
      return false;
   }

   /**
    * Layout coordinate area.
    */
   protected void layout() {
      calculatePrimaryYRange();

      FontMetrics fm = Common.getFontMetrics(getFont());
      Rectangle rect = new Rectangle(getBounds());

      // reserve space for the labels
      int width = getMaxXLabelWidth();

      // Reserves the widest category label plus 3 px on the left and right, and one text line plus
      // 3 px above and below; a 40 px label moves x by 43 and shrinks the width by 86.
      rect.x += width + 3;
      rect.y += fm.getHeight() + 3;
      rect.width -= width * 2 + 6;
      rect.height -= fm.getHeight() * 2 + 6;

      int w = rect.width;
      int h = rect.height;

      // theta is the angle between neighbouring spokes, e.g. 72 degrees for 5 series; with 0
      // series the double division gives infinity, and paintAxes then shows its no-data message
      // instead.
      int np = getChartLens().getDatasetSize();
      theta = 2 * Math.PI / np;

      if(np % 2 == 0) {
         // y axis intersects point
         center = new Point2d(w / 2.0, h / 2.0);

         // With an even count the first spoke is turned half a step, so flat edges sit at the top
         // and bottom at a distance radius*cos(theta/2) from the centre; dividing by
         // 2*cos(theta/2) makes the polygon exactly r tall (4 series, r=200 gives a radius of
         // about 141.4). Only 2 series make the cosine zero, so the guard keeps r.
         double r = w > h ? h : w;
         double z = Math.cos(theta / 2);

         radius = Math.abs(z) < 0.00001 ? r : r / (2 * z);
      }
      else {
         // y axis is positioned between two points
         double r = Math.min(h, w);
         // With an odd count one spoke points straight up and the lowest vertices lie at
         // radius*cos(theta/2) below the centre, so radius*(1+d) must equal r; with 3 series and
         // r=300, d=0.5 and the radius is 200. Only one series gives d=-1, which the guard
         // catches.
         double t = theta / 2.0;
         double z = w / 2.0;
         double d = Math.cos(t);
         double y = Math.abs(d + 1) < 0.00001 ? r : r / (1 + d);

         center = new Point2d(z, y);
         radius = y;
      }

      // reposition for offset
      center.set(center.x + rect.x, center.y + rect.y);

      // The square around the circle, truncated to ints; the translator returns points relative to
      // this square's origin.
      clientBounds = new Rectangle();
      clientBounds.width = (int) (radius * 2);
      clientBounds.height = (int) (radius * 2);
      clientBounds.x = (int) (center.x - radius);
      clientBounds.y = (int) (center.y - radius);
   }

   /**
    * Paint axes.
    */
   protected void paintAxes(Graphics g) {
      CoordDescriptor axis = getCoordDescriptor();
      int np = getChartLens().getDatasetSize();
      // Uses the same half-step rotation for even counts as layout and translatePoint, so spokes,
      // rings and data stay aligned.
      double offset = np % 2 == 0 ? theta / 2.0 : 0;
      // This local theta hides the field and holds the current spoke angle; this.theta is the step
      // subtracted after each spoke.
      double theta = Math.PI - offset;
      double degreeMinus90 = -Math.PI / 2;
      double degree90 = Math.PI / 2;
      double degree5 = Math.PI * 5 / 180; // 5 degrees
      int[] xpoints = new int[np];
      int[] ypoints = new int[np];

      g.setFont(getFont());
      g.setColor(getForeground());

      FontMetrics fm = g.getFontMetrics();
      // draw no data message
      if(getChartLens().getDatasetCount() == 0 || np == 0) {
         Rectangle bounds = getBounds();
         String msg = Catalog.getCatalog().getString("No Data");
         int x = fm.stringWidth(msg);

         g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
         g.drawString(msg, bounds.x + (bounds.width - x) / 2,
                 bounds.y + bounds.height / 2 - 5);
         return;
      }

      // Starts at angle pi (straight up) and decreases the angle, so the vertices run clockwise on
      // screen.
      for (int i = 0; i < np; i++) {
         Point2d p = getEndPoint(theta);

         xpoints[i] = (int) p.x;
         ypoints[i] = (int) p.y;
         theta -= this.theta;
      }

      // fill if the background is set to be plot only

      if (getBackground() != null && getPlotDescriptor().isBackgroundPlotOnly()) {
         Common.fill(g, new Polygon(xpoints, ypoints, np), getBackground());
      }

      if(getChartDescriptor().getBackgroundImage() != null &&
         getPlotDescriptor().isBackgroundPlotOnly())
      {
         // The image is stretched to the full bounds and then clipped to the polygon, so only the
         // part inside the radar shows.
         Image bg = getChartDescriptor().getBackgroundImage();

         if(bg instanceof MetaImage) {
            bg = ((MetaImage) bg).getImage();
         }

         if(bg != null) {
            // Waits for the image so that getWidth and getHeight return real sizes for the scale
            // factors.
            Tool.waitForImage(bg);

            Graphics2D g2 = ChartUtil.createGraphics2D(g);
            AffineTransform af = new AffineTransform();
            Rectangle bounds = getBounds();
            double sx = bounds.x;
            double sy = bounds.y;
            double sw = bounds.width;
            double sh = bounds.height;
            g2.setClip(new Polygon(xpoints, ypoints, np));
            af.setToTranslation(sx, sy);
            af.scale(sw / bg.getWidth(null), sh / bg.getHeight(null));
            g2.transform(af);
            g2.drawImage(bg, 0, 0, null);
            g2.dispose();
         }
      }

      // draw border
      if(getPlotDescriptor().isPlotAreaBorder()) {
         Common.drawPolygon(g, new Polygon(xpoints, ypoints, np),
                                axis.getAxisLineStyle());
      }

      // draw radii and labels
      theta = Math.PI - offset;

      for (int i=0; i<np; i++) {
         Point2d p = new Point2d(xpoints[i], ypoints[i]);

         Common.drawLine(g, (float) center.x, (float) center.y,
                         (float) p.x, (float) p.y, axis.getAxisLineStyle());

         Format fmt = axis.getXAxisFormat();
         String label = null;

         try {
            // A failing format is only logged at debug level, and the raw label from the chart
            // lens is used in its place.
            label = formatLabel(fmt, getChartLens().getLabelObject(i), i, 0);
         } catch(Exception ex) {
            ReportLog.print(ex, ReportLog.DEBUG);
         }

         if(label == null) {
            label = getChartLens().getLabel(i);
         }

         if(label != null) {
            // The spoke angle picks where the label goes: within 5 degrees of pi/2 the spoke
            // points right and the label goes to its right; within 5 degrees of -pi/2 it goes to
            // the left; otherwise it goes below when the cosine is not negative (the spoke points
            // down) and above otherwise.
            float px = (float) p.x;
            float py = (float) p.y;
            float x, y;

            // position label by the direction of the radius
            if(theta < degree90 + degree5 && theta > degree90 - degree5) {
               // right of the end point
               y = (float) (py + (fm.getHeight() / 2.0 - fm.getDescent()));
               x = px + 3;
            }
            else if(theta < degreeMinus90 + degree5 &&
                    theta > degreeMinus90 - degree5)
            {
               // left of the end point
               y = (float) (py + (fm.getHeight() / 2.0 - fm.getDescent()));
               // Subtracts the text width so the label ends 3 px left of the end point.
               x = px - (3 + fm.stringWidth(label));
            }
            else if(theta >= degreeMinus90 && theta <= degree90) {
               // below the end point
               y = py + (fm.getHeight() - fm.getDescent() + 3);
               // Drops the baseline by a text height minus the descent plus 3 px so the text top
               // clears the end point, and centres it horizontally.
               x = (float) (px - fm.stringWidth(label) / 2.0);
            }
            else {
               // above the end point
               y = py - (fm.getDescent() + 3);
               // Raises the baseline by the descent plus 3 px so descenders stay above the end
               // point.
               x = (float) (px - fm.stringWidth(label) / 2.0);
            }

            Common.drawString(g, label, x, y);
         }

         theta -= this.theta;
      }

      // draw connecting lines and labels
      double yinc = getYIncrement();
      double ystart = getYStart(yinc);
      double ymax = getYMax();

      // The border polygon drawn above already sits at the full radius, so the rings stop one
      // increment lower.
      if (getPlotDescriptor().isPlotAreaBorder()) {
         ymax -= yinc;
      }

      // The small tolerance lets the last ring draw when repeated additions of yinc land a hair
      // above ymax.
      for (double y=ystart; y<=ymax+1e-15; y+=yinc) {
         theta = Math.PI - offset;

         Point2d lp = null;

         // Runs to np inclusive; index np gives the same angle as index 0, so the last grid
         // segment closes the ring.
         for (int i=0; i<=np; i++) {
            Point2d polyPolygonPoint = new Point2d(xpoints[i%np],ypoints[i%np]);
            float px, py;
            Point2d graphPoint;

            // angle perpendicular to the radius
            double angle = theta + Math.PI / 2;

            // The translator's point is relative to the client bounds, and adding the centre minus
            // half the client width moves it to absolute coordinates.
            graphPoint = translator.translatePoint((float) i, (float) y, false);
            graphPoint.x += center.x - clientBounds.width / 2;
            graphPoint.y += center.y - clientBounds.height / 2;

            // end point of the tick
            px = (float) (graphPoint.x - 3 * Math.sin(angle));
            py = (float) (graphPoint.y - 3 * Math.cos(angle));

            // The tick runs 3 px at a right angle to the spoke; for the top spoke (angle pi) it
            // points 3 px to the right.
            if(axis.isYAxisTick()) {
               Common.drawLine(g, (float) graphPoint.x, (float) graphPoint.y,
                                px, py, axis.getAxisLineStyle());
            }

            // draw grid line
            int style = getPlotDescriptor().getGridStyle();

            // Joins the previous spoke's ring point to this one; there is no previous point on the
            // first spoke, and style 0 turns the grid off. The current colour is put back
            // afterwards.
            if (np != 0 && lp != null && style != 0) {
               Color oc = g.getColor();
               g.setColor(getPlotDescriptor().getGridColor());
               Common.drawLine(g, (float) lp.x, (float) lp.y, (float) graphPoint.x,
                               (float) graphPoint.y, style);
               g.setColor(oc);
            }

            // draw y labels along the first axis
            if(i == 0 && !axis.isHideYLabels()) {
               String str;
               Format fmt = axis.getYAxisFormat();

               if (fmt != null) {
                  str = XUtil.format(fmt, new Float((float)y));
               }
               else {
                  str = Tool.toString(new Float((float)y));
               }

               Common.drawString(g, str, px + 3,
                  (float) (py + (fm.getHeight() / 2.0 - fm.getDescent())));
            }

            // create minor ticks if there is a minor increment
            Number minor_increment = axis.getMinorIncrement();

            // Minor ticks fill the space between this ring and the next, at each multiple of the
            // minor step, stopping before ymax.
            if((minor_increment != null) &&
               (minor_increment.doubleValue() != 0)) {
               // Iterate along min-max between each major tick
               double minor = minor_increment.doubleValue();

               for(double y2 = y + minor;
                   (y2 <= (y + yinc)) && (y2 < ymax);
                   y2 += minor) {
                  Point2d graphPoint2 =
                     translator.translatePoint((float) i, (float) y2, false);
                  graphPoint2.x += center.x - clientBounds.width / 2;
                  graphPoint2.y += center.y - clientBounds.height / 2;

                  // end point of the tick
                  double px2 = graphPoint2.x - 3 * Math.sin(angle);
                  double py2 = graphPoint2.y - 3 * Math.cos(angle);

                  if(axis.isYAxisTick()) {
                    Common.drawLine(g, (float) graphPoint2.x,
                                    (float) graphPoint2.y, (float) px2,
                                    (float) py2, axis.getAxisLineStyle());
                  }
               }
            }

            theta -= this.theta;
            // Saved so the next spoke can draw its grid segment from this point.
            lp = graphPoint;
         }
      }
   }

   /**
    * Get the end point of the radius at the given angle.
    */
   private final Point2d getEndPoint(double theta) {
      // Sine drives x and cosine drives y, so angle pi points up on screen; centre (100,100) with
      // radius 50 at pi gives (100,50).
      return new Point2d(center.x + radius * Math.sin(theta),
                         center.y + radius * Math.cos(theta));
   }

   /**
    * Get the graph translator.
    */
   protected CoordTranslator getCoordTranslator() throws IllegalStateException {
      return translator;
   }

   /**
    * Check if a renderer is supported.
    */
   protected boolean isRendererSupported(ChartRenderer renderer) {
      return renderer instanceof RadarCoordRenderer;
   }

   /**
    * Get the bounds of the graph.
    */
   protected Rectangle getClientBounds() {
      // Null until layout has run.
      return clientBounds;
   }

   /**
    * Check if the coordinate is valid.
    */
   public boolean isValid() {
      return true;
   }

   /**
    * Calculate the base primary y range.
    */
   protected void calculateBasePrimaryYRange() {
      double ymax = calculatePrimaryMax();
      double ymin = calculatePrimaryMin();
      CoordDescriptor axis = getCoordDescriptor();

      // An explicit x-axis position widens the range so that it always falls inside it.
      if(axis.getXAxisAt() != null) {
         double xaxis_at = axis.getXAxisAt().doubleValue();
         ymax = Math.max(ymax, xaxis_at);
         ymin = Math.min(ymin, xaxis_at);
      }

      // check maximum set by user
      if(axis.getMaximum() != null) {
         // use user defined maximum
         if(axis.getMaximum().doubleValue() < ymax) {
            ReportLog.print("Ignoring Y-maximum on Radar Chart that is " +
                            "smaller than largest data value.", ReportLog.WARNING);
         }
         else {
            ymax = axis.getMaximum().doubleValue();
         }
      }

      // check minimum set by user
      boolean userminimum = false;

      if(getCoordDescriptor().getMinimum() != null) {
         // use user defined minimum
         if(axis.getMinimum().doubleValue() > ymin) {
            ReportLog.print("Ignoring Y-minimum on Radar Chart that is " +
                    "larger than smallest data value.", ReportLog.WARNING);
         }
         else {
            userminimum = true;
            ymin= axis.getMinimum().doubleValue();
         }
      }

      if(!userminimum) {
         // Without a user minimum, ymin is pulled down to at most half of ymax truncated to an
         // int; data from 60 to 100 gives a ymin of 50.
         ymin = Math.min(ymin, (int) (ymax / 2)); // avoid half values
      }

      setYMax(ymax);
      setYMin(ymin);
   }

   /**
    * Get y-range start.
    * @return ystart
    * @param dyunit the ordinate's unit distance.
    */
   protected double getYStart(double dyunit) {
      // Rounds ymin down to a multiple of the increment: ymin 50 with increment 20 gives 40.
      double ystart = dyunit * Math.floor(getYMin() / dyunit);

      // ymin should be 0 unless set explicitly
      if(getYMin() > 0 && getCoordDescriptor().getMinimum() == null) {
         ystart = 0;
      }

      return ystart;
   }

   /**
    * CoordTranslator.
    */
   private CoordTranslator translator = new CoordTranslator() {
      /**
       * Doesn't support this method, it requires both X and Y coordinates to
       * be passed.
       * @param val XValue for which to retrieve the X coordinate.
       */
      public Number translateX(Number val) {
         // Each point needs both the category index and the value to fix its angle and radius, so
         // translatePoint must be used instead.
         throw new UnsupportedOperationException(
            "Translator requires both X- and Y-coordinates.");
      }

      /**
       * Not supported, always returns -1.
       * @param yval the ordinate's value.
       * @param outerY if value is floating value.
       */
      public Number translateY(Number yval, boolean outerY) {
         return new Double(-1);
      }

      /**
       * Doesn't support 3D effect.
       */
      public int getDepth() {
         throw new UnsupportedOperationException(
            "Translator does not support 3D effect.");
      }

      /**
       * Translate the point in cartesian coordinate.
       */
      public Point2d translatePoint(double ix, double yval, boolean outerY) {
         // The index is truncated to select the spoke.
         int i = (int) ix;
         Rectangle rect = RadarCoord.this.getClientBounds();
         double ystart = getYStart();
         double ymax = RadarCoord.this.getYMax();
         int np = RadarCoord.this.getChartLens().getDatasetSize();
         boolean log = RadarCoord.this.getCoordDescriptor()
            .isLogarithmicYScale();
         double lymin = RadarCoord.this.getYLogMinimum();
         double lymax = RadarCoord.this.getYLogMaximum();
         double r;
         double scale = 1;

         // Values of zero or below cannot be logged, so on a log scale they are drawn as 1.
         yval = log && yval <= 0 ? 1 : yval;

         // if for some reason ystart and ymax are the same..
         ymax = (ystart == ymax) ? (ymax + 0.0001) : ymax;
         lymax = (lymin == lymax) ? (lymax + 0.0001) : lymax;

         if(log) {
            r = (RadarCoord.this.log(yval) - lymin) / (lymax - lymin) * scale;
         }
         else {
            // Fraction of the radius; with a start of 0, ymax 100 and a value of 25 this gives
            // 0.25.
            r = (yval - ystart) / (ymax - ystart) * scale;
         }

         double offset = np % 2 == 0 ? RadarCoord.this.theta / 2.0 : 0;
         double theta0 = Math.PI - offset;

         // Scales the fraction to pixels (0.25 of 80 gives 20) and turns to spoke i; for spoke 0
         // of an odd count in a 160 px square this yields (80, 60), relative to the client bounds.
         r = RadarCoord.this.radius * r;
         theta0 = theta0 - i * RadarCoord.this.theta;

         // correct for y down graphic origin
         double y = RadarCoord.this.getClientBounds().height / 2 + (r * Math.cos(theta0));

         // reposition for client bounds width
         return new Point2d(rect.width / 2 + (r * Math.sin(theta0)), y);
      }

      /**
       * Translate to 3D coordinate.
       */
      public Point2d translatePoint(Point3d p) {
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }

      public double getXStart() {
         return RadarCoord.this.getXStart(RadarCoord.this.getXIncrement());
      }

      public double getYStart() {
         // Uses the same start as the painted rings, so data and grid share one scale.
         return RadarCoord.this.getYStart(RadarCoord.this.getYIncrement());
      }

      public double getZStart() {
         throw new UnsupportedOperationException(
            "Translator does not support 3D coordinates.");
      }
   };

   /**
    * Circumradius of the polygon in pixels, set by layout.
    */
   private double radius = 0;               // radius
   /**
    * Angle step between spokes, 2*pi divided by the dataset size.
    */
   private double theta = 0;                // radians between plots
   /**
    * Absolute centre of the radar, offset by the label margins.
    */
   private Point2d center = null;               // radar chart center
   private Rectangle clientBounds = null;
}
