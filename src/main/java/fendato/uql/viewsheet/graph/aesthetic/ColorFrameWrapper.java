package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.ColorFrame;

/**
 * ColorFrameWrapper keeps a color frame of a viewsheet chart.
 */
public abstract class ColorFrameWrapper extends LegendFrameWrapper {
   /**
    * Create a wrapper of a color frame.
    */
   protected ColorFrameWrapper(ColorFrame frame) {
      super(frame);
   }
}
