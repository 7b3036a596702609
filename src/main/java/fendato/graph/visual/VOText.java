package fendato.graph.visual;

import fendato.graph.TextSpec;
import fendato.graph.Visualizable;

import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * VOText is the text showing the value of an element. Its alignments
 * (1 left/top, 2 center, 3 right/bottom) place it in its bounds.
 */
public class VOText implements Visualizable {
   /**
    * Create the text of a value.
    * @param value the value shown.
    * @param spec the attributes of the text.
    * @param bounds the area of the text.
    */
   public VOText(Object value, TextSpec spec, Rectangle2D bounds) {
      this.value = value;
      this.spec = spec;
      this.bounds = bounds;
   }

   /**
    * Get the attributes of the text.
    */
   public TextSpec getTextSpec() {
      return spec;
   }

   /**
    * Get the horizontal alignment.
    */
   public int getAlignmentX() {
      return alignX;
   }

   /**
    * Set the horizontal alignment.
    */
   public void setAlignmentX(int alignX) {
      this.alignX = alignX;
   }

   /**
    * Get the vertical alignment.
    */
   public int getAlignmentY() {
      return alignY;
   }

   /**
    * Set the vertical alignment.
    */
   public void setAlignmentY(int alignY) {
      this.alignY = alignY;
   }

   /**
    * Get the bounds of the text.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Draw the formatted value aligned in the bounds.
    */
   @Override
   public void paint(Graphics2D g) {
      paintText(g, spec.getText(value), spec, bounds, alignX, alignY);
   }

   /**
    * Draw a text aligned in bounds (1 left/top, 2 center, 3 right/bottom),
    * turned by the rotation of the spec around the center of the bounds.
    */
   public static void paintText(Graphics2D g, String str, TextSpec spec, Rectangle2D bounds,
                         int alignX, int alignY)
   {
      g = (Graphics2D) g.create();
      g.rotate(Math.toRadians(-spec.getRotation()), bounds.getCenterX(), bounds.getCenterY());
      g.setFont(spec.getFont());
      g.setColor(spec.getColor());
      FontMetrics fm = g.getFontMetrics();
      double w = fm.stringWidth(str);
      double x = alignX == 1 ? bounds.getX() : alignX == 3 ? bounds.getMaxX() - w :
         bounds.getCenterX() - w / 2;
      double y = alignY == 1 ? bounds.getY() + fm.getAscent() :
         alignY == 3 ? bounds.getMaxY() - fm.getDescent() :
         bounds.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0;

      g.drawString(str, (float) x, (float) y);
      g.dispose();
   }

   private Object value;
   private TextSpec spec;
   private Rectangle2D bounds;
   private int alignX = 2, alignY = 2;
}
