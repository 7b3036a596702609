package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.SizeFrame;

/**
 * SizeFrameWrapper keeps a size frame of a viewsheet chart.
 */
public abstract class SizeFrameWrapper extends LegendFrameWrapper {
   /**
    * Create a wrapper of a size frame.
    */
   protected SizeFrameWrapper(SizeFrame frame) {
      super(frame);
   }
}
