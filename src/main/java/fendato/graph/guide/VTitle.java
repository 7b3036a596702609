package fendato.graph.guide;

import fendato.graph.TextSpec;
import fendato.graph.visual.VOText;

import java.awt.geom.Rectangle2D;

/**
 * VTitle is the title of an axis of a graph ("x" or "y"). Its alignments
 * (1 left/top, 2 center, 3 right/bottom) place the label in its bounds.
 */
public class VTitle extends VOText {
   /**
    * Create a title.
    * @param label the label shown.
    * @param spec the attributes of the text.
    * @param axisType "x" or "y".
    * @param bounds the area of the title.
    */
   public VTitle(Object label, TextSpec spec, String axisType, Rectangle2D bounds) {
      super(label, spec, bounds);
      this.label = label;
      this.axisType = axisType;
   }

   /**
    * Get the label shown.
    */
   public Object getLabel() {
      return label;
   }

   /**
    * Get the axis of the title, "x" or "y".
    */
   public String getAxisType() {
      return axisType;
   }

   private Object label;
   private String axisType;
}
