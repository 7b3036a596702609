package fendato.graph.guide;

import fendato.graph.TextSpec;
import fendato.graph.Visualizable;
import fendato.graph.visual.VOText;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * VTitle is the title of an axis of a graph ("x" or "y"). Its alignments
 * (1 left/top, 2 center, 3 right/bottom) place the label in its bounds.
 */
public class VTitle implements Visualizable {
   /**
    * Create a title.
    * @param label the label shown.
    * @param spec the attributes of the text.
    * @param axisType "x" or "y".
    * @param bounds the area of the title.
    */
   public VTitle(Object label, TextSpec spec, String axisType, Rectangle2D bounds) {
      this.label = label;
      this.spec = spec;
      this.axisType = axisType;
      this.bounds = bounds;
   }

   /**
    * Get the label shown.
    */
   public Object getLabel() {
      return label;
   }

   /**
    * Get the attributes of the text.
    */
   public TextSpec getTextSpec() {
      return spec;
   }

   /**
    * Get the axis of the title, "x" or "y".
    */
   public String getAxisType() {
      return axisType;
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
    * Get the bounds of the title.
    */
   @Override
   public Rectangle2D getBounds() {
      return bounds;
   }

   /**
    * Draw the label aligned in the bounds.
    */
   @Override
   public void paint(Graphics2D g) {
      VOText.paintText(g, spec.getText(label), spec, bounds, alignX, alignY);
   }

   private Object label;
   private TextSpec spec;
   private String axisType;
   private Rectangle2D bounds;
   private int alignX = 2, alignY = 2;
}
