package fendato.report.design.viewsheet.thermometer;

import fendato.report.design.viewsheet.VSFace;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.util.Properties;

/**
 * VSThermometer paints a thermometer assembly: an upright tube over a bulb,
 * filled from the bulb up to the value, with the range of the thermometer
 * marked beside the tube. A face gives the colors of the tube ("tube"), of
 * what fills it ("fill"), of its outline ("border") and of the labels
 * ("foreground").
 */
public class VSThermometer extends VSFace {
   /**
    * Create a thermometer painter of a face.
    */
   private VSThermometer(int face) {
      super(face, getResourceCache());
   }

   /**
    * Get a painter of a thermometer face.
    * @param face the face id.
    */
   public static VSThermometer getThermometer(int face) {
      return new VSThermometer(face);
   }

   /**
    * Get the thermometer faces, read once from the faces resource.
    */
   public static synchronized Properties getResourceCache() {
      if(faces == null) {
         faces = loadFaces(
            "/fendato/report/design/viewsheet/thermometer/faces.properties");
      }

      return faces;
   }

   /**
    * Get the ids of the thermometer faces.
    */
   public static String[] getPrefixIDs() {
      return getFaceIDs(getResourceCache());
   }

   /**
    * Paint the tube, the fill up to the value, the ticks and their labels.
    */
   protected void paint(Graphics2D g, int w, int h) {
      double bulb = Math.min(w / 2.0, h / 4.0);
      double tube = bulb / 2;
      double cx = bulb / 2 + 2;
      double top = bulb / 2;
      double bottom = h - bulb - 2;

      if(bottom <= top) {
         return;
      }

      Ellipse2D bulbShape = new Ellipse2D.Double(cx - bulb / 2, h - bulb - 1,
                                                 bulb, bulb);
      Area shape = new Area(new RoundRectangle2D.Double(
         cx - tube / 2, top - tube / 2, tube, bottom - top + bulb / 2,
         tube, tube));
      shape.add(new Area(bulbShape));

      g.setColor(getColor("tube", Color.white));
      g.fill(shape);

      // the fill rises from the bulb to the value
      double level = bottom - (bottom - top) * getRatio(getValue());
      Area fill = new Area(new Rectangle2D.Double(
         cx - tube / 4, level, tube / 2, h - level));
      fill.intersect(shape);
      fill.add(new Area(new Ellipse2D.Double(cx - bulb / 2 + 2, h - bulb + 1,
                                             bulb - 4, bulb - 4)));
      g.setColor(getColor("fill", Color.red));
      g.fill(fill);

      g.setColor(getColor("border", Color.darkGray));
      g.setStroke(new BasicStroke(1));
      g.draw(shape);

      // ticks and labels on the right of the tube
      g.setColor(getForeground());
      g.setFont(getFont());
      double tx = cx + tube / 2 + 2;
      double[] ticks = getTicks();

      for(int i = 0; i < ticks.length; i++) {
         double y = bottom - (bottom - top) * getRatio(ticks[i]);
         g.draw(new Line2D.Double(tx, y, tx + 4, y));
         String label = format(ticks[i]);
         g.drawString(label, (float) (tx + 6),
                      (float) (y + g.getFontMetrics().getAscent() / 2.0 - 1));
      }
   }

   private static Properties faces;
}
