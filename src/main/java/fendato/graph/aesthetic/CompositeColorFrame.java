package fendato.graph.aesthetic;

import fendato.graph.data.DataSet;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

/**
 * CompositeColorFrame is made of several color frames: the first gives the
 * colors of the elements; the later ones (such as the highlight of brushed
 * data) are kept for the parts of the graph that ask for them.
 */
public class CompositeColorFrame extends ColorFrame implements CompositeLegendFrame {
   /**
    * Create a frame of color frames.
    */
   public CompositeColorFrame(ColorFrame... frames) {
      for(ColorFrame frame : frames) {
         this.frames.add(frame);
      }
   }

   /**
    * Get the number of frames.
    */
   @Override
   public int getFrameCount() {
      return frames.size();
   }

   /**
    * Get a frame.
    */
   @Override
   public LegendFrame getFrame(int idx) {
      return frames.get(idx);
   }

   /**
    * Get the color of a value by the first frame, black if there is none.
    */
   @Override
   public Color getColor(Object val) {
      return frames.isEmpty() ? Color.black : frames.get(0).getColor(val);
   }

   /**
    * Get the color of a row of a data set by the first frame.
    */
   @Override
   public Color getColor(DataSet data, String col, int row) {
      return frames.isEmpty() ? Color.black : frames.get(0).getColor(data, col, row);
   }

   private List<ColorFrame> frames = new ArrayList<>();
}
