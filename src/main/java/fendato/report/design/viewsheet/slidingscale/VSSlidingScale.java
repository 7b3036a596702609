package fendato.report.design.viewsheet.slidingscale;

import fendato.report.design.viewsheet.VSFace;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Properties;

/**
 * VSSlidingScale paints a sliding scale assembly: a horizontal bar marked
 * with the range of the scale, and a marker slid along it to the value with
 * the value written above. A face gives the colors of the bar ("bar"), the
 * marker ("marker"), their outline ("border") and the labels
 * ("foreground").
 */
public class VSSlidingScale extends VSFace {
   /**
    * Create a sliding scale painter of a face.
    */
   private VSSlidingScale(int face) {
      super(face, getResourceCache());
   }

   /**
    * Get a painter of a sliding scale face.
    * @param face the face id.
    */
   public static VSSlidingScale getSlidingScale(int face) {
      return new VSSlidingScale(face);
   }

   /**
    * Get the sliding scale faces, read once from the faces resource.
    */
   public static synchronized Properties getResourceCache() {
      if(faces == null) {
         faces = loadFaces(
            "/fendato/report/design/viewsheet/slidingscale/faces.properties");
      }

      return faces;
   }

   /**
    * Get the ids of the sliding scale faces.
    */
   public static String[] getPrefixIDs() {
      return getFaceIDs(getResourceCache());
   }

   /**
    * Paint the bar, the ticks and their labels, and the marker at the value.
    */
   protected void paint(Graphics2D g, int w, int h) {
      g.setFont(getFont());
      int fh = g.getFontMetrics().getHeight();
      double x0 = Math.max(4, w * 0.08);
      double x1 = w - x0;
      double barh = Math.max(4, (h - 2 * fh) / 3.0);
      double bary = fh + (h - 2 * fh - barh) / 2;

      if(x1 <= x0) {
         return;
      }

      RoundRectangle2D bar = new RoundRectangle2D.Double(
         x0, bary, x1 - x0, barh, barh, barh);
      g.setColor(getColor("bar", Color.lightGray));
      g.fill(bar);
      g.setColor(getColor("border", Color.darkGray));
      g.setStroke(new BasicStroke(1));
      g.draw(bar);

      // ticks and labels under the bar
      g.setColor(getForeground());
      double[] ticks = getTicks();
      double ty = bary + barh;

      for(int i = 0; i < ticks.length; i++) {
         double x = x0 + (x1 - x0) * getRatio(ticks[i]);
         g.draw(new Line2D.Double(x, ty, x, ty + 3));
         drawCentered(g, format(ticks[i]), x, ty + 3 + fh / 2.0);
      }

      // the marker, pointing down at the bar, with the value above it
      double value = getValue();
      double x = x0 + (x1 - x0) * getRatio(value);
      double mw = Math.max(4, barh / 2);
      Path2D marker = new Path2D.Double();
      marker.moveTo(x - mw, bary - 2);
      marker.lineTo(x + mw, bary - 2);
      marker.lineTo(x, bary + barh);
      marker.closePath();
      g.setColor(getColor("marker", Color.blue));
      g.fill(marker);
      g.setColor(getColor("border", Color.darkGray));
      g.draw(marker);
      g.setColor(getForeground());
      drawCentered(g, format(value), x, bary - 2 - fh / 2.0);
   }

   private static Properties faces;
}
