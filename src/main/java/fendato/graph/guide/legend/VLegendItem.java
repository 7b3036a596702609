package fendato.graph.guide.legend;

import fendato.graph.TextSpec;
import fendato.graph.Visualizable;
import fendato.graph.aesthetic.ColorFrame;
import fendato.graph.aesthetic.GShape;
import fendato.graph.aesthetic.LegendFrame;
import fendato.graph.aesthetic.ShapeFrame;
import fendato.graph.visual.VOText;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * VLegendItem is an item of a legend: a value of the frame's field with the
 * symbol the frame gives it (a color swatch or a shape), then the value.
 */
public class VLegendItem implements Visualizable {
   /**
    * Create an item.
    * @param value the value.
    * @param frame the frame of the legend.
    * @param spec the attributes of the text.
    * @param bounds the area of the item.
    */
   public VLegendItem(Object value, LegendFrame frame, TextSpec spec, Rectangle2D bounds) {
      this.value = value;
      this.frame = frame;
      this.spec = spec;
      this.bounds = bounds;
   }

   /**
    * Get the value of the item.
    */
   public Object getValue() {
      return value;
   }

   /**
    * Get the frame of the legend.
    */
   public LegendFrame getLegendFrame() {
      return frame;
   }

   /**
    * Get the bounds of the item.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Draw the symbol and the value.
    */
   @Override
   public void paint(Graphics2D g) {
      double s = Math.min(SYMBOL, bounds.getHeight());
      double y = bounds.getCenterY() - s / 2;

      if(frame instanceof ColorFrame) {
         g.setColor(((ColorFrame) frame).getColor(value));
         g.fill(new Rectangle2D.Double(bounds.getX() + 2, y, s, s));
      }
      else if(frame instanceof ShapeFrame) {
         GShape shape = ((ShapeFrame) frame).getShape(value);

         if(shape != null) {
            g.setColor(Color.darkGray);
            g.draw(shape.getShape(bounds.getX() + 2 + s / 2, bounds.getCenterY(), s));
         }
      }

      VOText.paintText(g, spec.getText(value), spec, new Rectangle2D.Double(
         bounds.getX() + s + 6, bounds.getY(), bounds.getWidth() - s - 6,
         bounds.getHeight()), 1, 2);
   }

   private static final double SYMBOL = 10;
   private Object value;
   private LegendFrame frame;
   private TextSpec spec;
   private Rectangle2D bounds;
}
