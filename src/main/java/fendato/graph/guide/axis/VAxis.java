package fendato.graph.guide.axis;

import fendato.graph.Visualizable;
import fendato.graph.scale.Scale;

/**
 * VAxis is an axis of a graph, showing a scale.
 */
public abstract class VAxis implements Visualizable {
   /**
    * Create an axis of a scale.
    */
   protected VAxis(Scale scale) {
      this.scale = scale;
   }

   /**
    * Get the scale the axis shows.
    */
   public Scale getScale() {
      return scale;
   }

   private Scale scale;
}
