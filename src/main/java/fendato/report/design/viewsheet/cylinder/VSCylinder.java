package fendato.report.design.viewsheet.cylinder;

import fendato.report.design.viewsheet.VSFace;
import fendato.uql.viewsheet.VSFormat;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Properties;

/**
 * VSCylinder paints a cylinder assembly: an upright cylinder filled from
 * its base up to the value, with the range of the cylinder marked on its
 * left. A face gives the colors of the cylinder ("body"), of what fills it
 * ("fill"), of its outline ("border"), and the default format of the
 * assembly ("foreground", "background", "font").
 */
public class VSCylinder extends VSFace {
   /**
    * Create a cylinder painter of a face.
    */
   private VSCylinder(int face) {
      super(face, getResourceCache());
   }

   /**
    * Get a painter of a cylinder face.
    * @param face the face id.
    */
   public static VSCylinder getCylinder(int face) {
      return new VSCylinder(face);
   }

   /**
    * Get the cylinder faces, read once from the faces resource.
    */
   public static synchronized Properties getResourceCache() {
      if(faces == null) {
         faces = loadFaces(
            "/fendato/report/design/viewsheet/cylinder/faces.properties");
      }

      return faces;
   }

   /**
    * Get the ids of the cylinder faces.
    */
   public static String[] getPrefixIDs() {
      return getFaceIDs(getResourceCache());
   }

   /**
    * Get the default format of a cylinder face.
    * @param face the face id.
    */
   public static VSFormat getDefaultFormat(int face) {
      return createFormat(getResourceCache(), face);
   }

   /**
    * Paint the cylinder, the fill up to the value, the ticks and labels.
    */
   protected void paint(Graphics2D g, int w, int h) {
      g.setFont(getFont());
      int lw = 0;
      double[] ticks = getTicks();

      for(int i = 0; i < ticks.length; i++) {
         lw = Math.max(lw, g.getFontMetrics().stringWidth(format(ticks[i])));
      }

      double x0 = lw + 8;
      double cw = w - x0 - 2;
      double eh = Math.max(4, cw / 4);
      double top = eh / 2 + 1;
      double bottom = h - eh / 2 - 1;

      if(cw <= 0 || bottom <= top) {
         return;
      }

      Area body = new Area(new Rectangle2D.Double(x0, top, cw, bottom - top));
      body.add(new Area(new Ellipse2D.Double(x0, bottom - eh / 2, cw, eh)));
      g.setColor(getColor("body", new Color(0xE0E0E0)));
      g.fill(body);

      // the fill rises from the base to the value, its surface an ellipse
      double level = bottom - (bottom - top) * getRatio(getValue());
      Area fill = new Area(new Rectangle2D.Double(x0, level, cw, bottom - level));
      fill.add(new Area(new Ellipse2D.Double(x0, bottom - eh / 2, cw, eh)));
      Color fillColor = getColor("fill", Color.blue);
      g.setColor(fillColor);
      g.fill(fill);
      g.setColor(fillColor.brighter());
      g.fill(new Ellipse2D.Double(x0, level - eh / 2, cw, eh));

      g.setColor(getColor("border", Color.darkGray));
      g.setStroke(new BasicStroke(1));
      g.draw(body);
      g.draw(new Ellipse2D.Double(x0, top - eh / 2, cw, eh));

      // ticks and labels on the left
      g.setColor(getForeground());

      for(int i = 0; i < ticks.length; i++) {
         double y = bottom - (bottom - top) * getRatio(ticks[i]);
         String label = format(ticks[i]);
         g.draw(new Line2D.Double(x0 - 4, y, x0, y));
         g.drawString(label, (float) (x0 - 6 - g.getFontMetrics().stringWidth(label)),
                      (float) (y + g.getFontMetrics().getAscent() / 2.0 - 1));
      }
   }

   private static Properties faces;
}
