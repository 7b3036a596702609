/*
 * Groups all legends of a graph: at construction it builds one LegendArea per legend and records
 * the legends' minimum size. It then writes the base data, the minimum height and width, the
 * legend count, and, for each legend, its class name followed by its own data.
 */
package fendato.graph.region;

import fendato.graph.data.DataSet;
import fendato.graph.guide.legend.VLegends;

import java.awt.Dimension;
import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Legends area.
 */
public class LegendsArea extends DefaultArea {
   /**
    * Create a legend area.
    */
   public LegendsArea(VLegends legends, AffineTransform trans,
                      DataSet data, Palette palette) {
      super(legends, trans);
      this.legendAreas = getLegendAreas(legends, data, palette);
      // The int cast drops any fraction, so a minimum width of 45.7 is stored as 45 and later
      // written back as the double 45.0.
      minSize = new Dimension((int) legends.getMinWidth(),
                              (int) legends.getMinHeight());
   }

   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);

      // the min vertical size of all legends.
      double minHeight = minSize.getHeight();
      os.writeDouble(minHeight);
      // the min horizontal size of all legends.
      double minWidth = minSize.getWidth();
      os.writeDouble(minWidth);

      int len = legendAreas.length;
      os.writeInt(len);

      for(int i = 0; i < len; i++) {
	 os.writeUTF(legendAreas[i].getClassName());
	 legendAreas[i].writeData(os);
      }
   }

   private DefaultArea[] getLegendAreas(VLegends vobj, DataSet data,
                                        Palette palette) {
      int len = vobj.getLegendCount();
      DefaultArea[] arr = new DefaultArea[len];

      for(int i = 0; i < len; i++) {
	 // Legend areas follow the legend index order, and each one uses this area's transform
	 // together with the shared data set and palette.
	 arr[i] = new LegendArea(vobj.getLegend(i), trans, data, palette);
      }

      return arr;
   }

   private Dimension minSize;
   private DefaultArea[] legendAreas;
}
