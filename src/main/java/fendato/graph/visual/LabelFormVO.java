package fendato.graph.visual;

import fendato.graph.TextSpec;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * LabelFormVO is the visual object of a label placed in the plot area by a
 * form (such as the label of a target line).
 */
public class LabelFormVO extends VisualObject {
   /**
    * Create a label.
    */
   public LabelFormVO(Object label, TextSpec spec, Rectangle2D bounds) {
      this.label = label;
      this.spec = spec;
      this.bounds = bounds;
   }

   /**
    * Get the label shown.
    */
   public String getLabel() {
      return spec.getText(label);
   }

   /**
    * Get the bounds of the label.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Draw the label.
    */
   @Override
   public void paint(Graphics2D g) {
      VOText.paintText(g, getLabel(), spec, bounds, 1, 2);
   }

   private Object label;
   private TextSpec spec;
   private Rectangle2D bounds;
}
