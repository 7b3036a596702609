/*
 * Marks a roll-over area for a label, keeping the label's palette index instead of its text and
 * appending that index after the base area data.
 */
package fendato.graph.region;

import fendato.graph.visual.LabelFormVO;

import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A rectangle area containing a string label.
 */
public class LabelArea extends DefaultArea implements RollOverArea {
   /**
    * Create a label area.
    */
   public LabelArea(LabelFormVO lobj, AffineTransform trans, Palette palette) {
      super(lobj, trans);
      labelIdx = palette.put(lobj.getLabel());
   }

   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);
      os.writeInt(labelIdx);
   }

   private int labelIdx;

}
