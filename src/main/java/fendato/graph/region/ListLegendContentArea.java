/*
 * Builds a grid of legend item areas that matches the legend's item grid, with null where there is
 * no item. After the content-area data, it writes the row and column counts as doubles, then for
 * each cell a null flag and, for cells that hold an item, the class name and the item's data.
 */
package fendato.graph.region;

import fendato.graph.data.DataSet;
import fendato.graph.guide.legend.VLegend;
import fendato.graph.guide.legend.VLegendItem;

import java.awt.geom.AffineTransform;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Implementation of LegendItems for the list legend.
 */
public class ListLegendContentArea extends LegendContentArea {
   public ListLegendContentArea(VLegend legend, AffineTransform trans,
				DataSet data, Palette palette) {
      super(legend, trans);
      itemAreas = getAreas(legend, data, palette);
   }

   public void writeData(DataOutputStream os) throws IOException {
      super.writeData(os);
      int row = itemAreas.length;
      // The column count comes from the first row only; an empty grid writes 0 for both counts and
      // no cells.
      int col = (row > 0) ? itemAreas[0].length : 0;

      os.writeDouble(row);
      os.writeDouble(col);

      for(int i = 0; i < row; i++) {
	 for(int j = 0; j < col; j++) {
	    // The flag is true for an empty cell, and an empty cell writes nothing more.
	    os.writeBoolean(itemAreas[i][j] == null);

	    if(itemAreas[i][j] != null) {
	       os.writeUTF(itemAreas[i][j].getClassName());
	       // Each item is given this area's relative position right before its data is written, so
	       // the items use the same position as the content region.
	       itemAreas[i][j].setRelPos(this.getRelPos());
	       itemAreas[i][j].writeData(os);
	    }
	 }
      }
   }

   private DefaultArea[][] getAreas(VLegend vobj, DataSet data,
                                    Palette palette) {
      Object[][] items = vobj.getItems();
      int row = items.length;
      int col = (row > 0) ? items[0].length : 0;
      DefaultArea[][] arr = new DefaultArea[row][col];

      for(int i = 0; i < row; i++) {
	 for(int j = 0; j < col; j++) {
	    arr[i][j] = null;

	    if(items[i][j] != null) {
	       arr[i][j] = new LegendItemArea(
		  (VLegendItem) items[i][j], trans, data, palette);
	    }
	 }
      }

      return arr;
   }

   private DefaultArea[][] itemAreas;
}
