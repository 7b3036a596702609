/*
 * For one legend item, stores the palette indexes of its value text and of its legend frame's
 * field, plus whether that field is a dimension in the data set. These are written after the base
 * area data in that order.
 */
package fendato.graph.region;

import fendato.graph.aesthetic.LegendFrame;
import fendato.graph.data.DataSet;
import fendato.graph.guide.legend.VLegendItem;
import fendato.util.Tool;

import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A rectangle area for legend item.
 */
public class LegendItemArea extends DefaultArea implements RollOverArea {
   /**
    * Create a legend item area.
    */
   public LegendItemArea(VLegendItem item, AffineTransform trans,
			 DataSet data, Palette palette) {
      super(item, trans);
      valueIdx = palette.put(Tool.getDataString(item.getValue()));
      LegendFrame frame = item.getLegendFrame();
      // A missing frame maps to the empty string, which is still put into the palette and checked
      // against the data set.
      String field = frame == null ? "": frame.getField();
      dnameIdx = palette.put(field);
      // Only a null field from the frame skips the data set check and gives false.
      dimension = field == null ? false : data.isDimension(field);
   }

   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);
      os.writeInt(valueIdx);
      os.writeInt(dnameIdx);
      os.writeBoolean(dimension);
   }

   private int valueIdx, dnameIdx;
   private boolean dimension;
}
