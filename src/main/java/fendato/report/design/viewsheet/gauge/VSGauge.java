package fendato.report.design.viewsheet.gauge;

import fendato.report.design.viewsheet.VSFace;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.util.Properties;

/**
 * VSGauge paints a gauge assembly: a dial with the range of the gauge
 * marked along an arc, and a needle pointing at the value. A face gives the
 * angle the arc starts at ("start", degrees counterclockwise from three
 * o'clock), how far it turns clockwise ("extent") and its colors ("dial",
 * "border", "needle", "foreground").
 */
public class VSGauge extends VSFace {
   /**
    * Create a gauge painter of a face.
    */
   private VSGauge(int face) {
      super(face, getResourceCache());
   }

   /**
    * Get a painter of a gauge face.
    * @param face the face id.
    */
   public static VSGauge getGauge(int face) {
      return new VSGauge(face);
   }

   /**
    * Get the gauge faces, read once from the faces resource.
    */
   public static synchronized Properties getResourceCache() {
      if(faces == null) {
         faces = loadFaces("/fendato/report/design/viewsheet/gauge/faces.properties");
      }

      return faces;
   }

   /**
    * Get the ids of the gauge faces.
    */
   public static String[] getPrefixIDs() {
      return getFaceIDs(getResourceCache());
   }

   /**
    * Paint the dial, the ticks and their labels, the needle and the value.
    */
   protected void paint(Graphics2D g, int w, int h) {
      double start = getNumber("start", 225);
      double extent = getNumber("extent", 270);
      double size = Math.min(w, h) - 2;
      double cx = w / 2.0;
      double cy = h / 2.0;
      double r = size / 2;

      if(r <= 0) {
         return;
      }

      Ellipse2D dial = new Ellipse2D.Double(cx - r, cy - r, 2 * r, 2 * r);
      g.setColor(getColor("dial", Color.white));
      g.fill(dial);
      g.setColor(getColor("border", Color.darkGray));
      g.setStroke(new BasicStroke((float) Math.max(1, r / 30)));
      g.draw(dial);

      // the scale arc, turning clockwise from the start angle
      double ar = r * 0.8;
      g.setColor(getForeground());
      g.setStroke(new BasicStroke(1));
      g.draw(new Arc2D.Double(cx - ar, cy - ar, 2 * ar, 2 * ar, start, -extent,
                              Arc2D.OPEN));
      g.setFont(getFont());
      double[] ticks = getTicks();

      for(int i = 0; i < ticks.length; i++) {
         double a = Math.toRadians(start - extent * getRatio(ticks[i]));
         double cos = Math.cos(a);
         double sin = -Math.sin(a);
         g.draw(new Line2D.Double(cx + ar * cos, cy + ar * sin,
                                  cx + r * 0.9 * cos, cy + r * 0.9 * sin));
         drawCentered(g, format(ticks[i]), cx + r * 0.62 * cos,
                      cy + r * 0.62 * sin);
      }

      // the needle, a narrow triangle from the center to the value
      double value = getValue();
      double a = Math.toRadians(start - extent * getRatio(value));
      double cos = Math.cos(a);
      double sin = -Math.sin(a);
      double nw = Math.max(2, r / 20);
      Path2D needle = new Path2D.Double();
      needle.moveTo(cx + ar * cos, cy + ar * sin);
      needle.lineTo(cx - nw * sin, cy + nw * cos);
      needle.lineTo(cx + nw * sin, cy - nw * cos);
      needle.closePath();
      g.setColor(getColor("needle", Color.red));
      g.fill(needle);
      g.fill(new Ellipse2D.Double(cx - nw, cy - nw, 2 * nw, 2 * nw));

      g.setColor(getForeground());
      drawCentered(g, format(value), cx, cy + r * 0.55);
   }

   private static Properties faces;
}
