package fendato.graph.aesthetic;

/**
 * CompositeLegendFrame is a frame made of several frames of one kind.
 */
public interface CompositeLegendFrame {
   /**
    * Get the number of frames.
    */
   public int getFrameCount();

   /**
    * Get a frame.
    */
   public LegendFrame getFrame(int idx);
}
