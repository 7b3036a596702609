package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.LineFrame;

/**
 * LineFrameWrapper keeps a line frame of a viewsheet chart.
 */
public abstract class LineFrameWrapper extends LegendFrameWrapper {
   /**
    * Create a wrapper of a line frame.
    */
   protected LineFrameWrapper(LineFrame frame) {
      super(frame);
   }
}
