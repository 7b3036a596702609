package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.ShapeFrame;

/**
 * ShapeFrameWrapper keeps a shape frame of a viewsheet chart.
 */
public abstract class ShapeFrameWrapper extends LegendFrameWrapper {
   /**
    * Create a wrapper of a shape frame.
    */
   protected ShapeFrameWrapper(ShapeFrame frame) {
      super(frame);
   }
}
