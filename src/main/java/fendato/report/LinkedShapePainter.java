package fendato.report;

import java.awt.Shape;

/**
 * A painter whose painted values have shapes (chart points, bars, map
 * features) that can carry hyperlinks.
 */
public interface LinkedShapePainter extends Painter {
   /**
    * Get the number of datasets.
    */
   public int getDatasetCount();

   /**
    * Get the number of values in each dataset.
    */
   public int getDatasetSize();

   /**
    * Get the shapes painted for a value.
    */
   public Shape[] getShapes(int dataset, int idx);
}
