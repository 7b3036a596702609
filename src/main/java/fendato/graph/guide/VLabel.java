package fendato.graph.guide;

import fendato.graph.TextSpec;
import fendato.graph.Visualizable;
import fendato.graph.visual.VOText;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * VLabel is a label of a graph guide (such as the title of a legend), drawn
 * left aligned and centered vertically in its bounds.
 */
public class VLabel implements Visualizable {
   /**
    * Create a label.
    */
   public VLabel(Object label, TextSpec spec, Rectangle2D bounds) {
      this.label = label;
      this.spec = spec;
      this.bounds = bounds;
   }

   /**
    * Get the label shown.
    */
   public Object getLabel() {
      return label;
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
      VOText.paintText(g, spec.getText(label), spec, bounds, 1, 2);
   }

   private Object label;
   private TextSpec spec;
   private Rectangle2D bounds;
}
