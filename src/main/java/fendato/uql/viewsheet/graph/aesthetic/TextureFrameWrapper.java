package fendato.uql.viewsheet.graph.aesthetic;

import fendato.graph.aesthetic.TextureFrame;

/**
 * TextureFrameWrapper keeps a texture frame of a viewsheet chart.
 */
public abstract class TextureFrameWrapper extends LegendFrameWrapper {
   /**
    * Create a wrapper of a texture frame.
    */
   protected TextureFrameWrapper(TextureFrame frame) {
      super(frame);
   }
}
