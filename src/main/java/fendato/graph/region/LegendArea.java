package fendato.graph.region;

import fendato.graph.data.DataSet;
import fendato.graph.guide.legend.VLegend;

import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * LegendArea is the area of a legend: its own bounds, then the area of its
 * title and the area of its items.
 */
public class LegendArea extends DefaultArea {
   /**
    * Create the area of a legend.
    */
   public LegendArea(VLegend legend, AffineTransform trans, DataSet data, Palette palette) {
      super(legend, trans);
      title = new LegendTitleArea(legend, trans, palette);
      content = new ListLegendContentArea(legend, trans, data, palette);
   }

   /**
    * Write the bounds, then the title and the items.
    */
   @Override
   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);
      title.writeData(os);
      content.writeData(os);
   }

   private LegendTitleArea title;
   private ListLegendContentArea content;
}
