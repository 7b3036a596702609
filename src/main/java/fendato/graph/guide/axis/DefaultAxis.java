package fendato.graph.guide.axis;

import fendato.graph.AxisSpec;
import fendato.graph.TextSpec;
import fendato.graph.scale.Scale;
import fendato.graph.visual.VOText;

import java.awt.Graphics2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

/**
 * DefaultAxis is the axis of a rectangular coordinate: an "x" axis along the
 * top of its bounds, or a "y" axis along their right edge, with a tick and a
 * label per tick of the scale.
 */
public class DefaultAxis extends VAxis {
   /**
    * Create an axis.
    * @param scale the scale shown.
    * @param axisType "x" or "y".
    * @param bounds the area of the axis and its labels.
    */
   public DefaultAxis(Scale scale, String axisType, Rectangle2D bounds) {
      super(scale);
      this.axisType = axisType;
      this.bounds = bounds;
   }

   /**
    * Get the kind of the axis, "x" or "y".
    */
   public String getAxisType() {
      return axisType;
   }

   /**
    * Get the bounds of the axis.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Draw the axis line, its ticks and their labels.
    */
   @Override
   public void paint(Graphics2D g) {
      Scale scale = getScale();
      AxisSpec spec = scale.getAxisSpec();
      TextSpec tspec = spec.getLabelSpec();
      boolean x = "x".equals(axisType);
      double[] ticks = scale.getTicks();
      Object[] labels = scale.getLabels();
      double range = scale.getMax() - scale.getMin();

      g.setColor(spec.getLineColor());

      if(x) {
         g.draw(new Line2D.Double(bounds.getX(), bounds.getY(), bounds.getMaxX(), bounds.getY()));
      }
      else {
         g.draw(new Line2D.Double(bounds.getMaxX(), bounds.getY(), bounds.getMaxX(),
                                  bounds.getMaxY()));
      }

      for(int i = 0; i < ticks.length; i++) {
         double r = range == 0 ? 0 : (ticks[i] - scale.getMin()) / range;
         String label = tspec.getText(labels[i]);

         g.setColor(spec.getLineColor());

         if(x) {
            double px = bounds.getX() + r * bounds.getWidth();
            g.draw(new Line2D.Double(px, bounds.getY(), px, bounds.getY() + 4));
            VOText.paintText(g, label, tspec, new Rectangle2D.Double(
               px - 40, bounds.getY() + 4, 80, bounds.getHeight() - 4), 2, 1);
         }
         else {
            double py = bounds.getMaxY() - r * bounds.getHeight();
            g.draw(new Line2D.Double(bounds.getMaxX() - 4, py, bounds.getMaxX(), py));
            VOText.paintText(g, label, tspec, new Rectangle2D.Double(
               bounds.getX(), py - 10, bounds.getWidth() - 6, 20), 3, 2);
         }
      }
   }

   private String axisType;
   private Rectangle2D bounds;
}
