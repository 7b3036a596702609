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
    * Get a value of a dataset.
    * @param dataset the dataset index.
    * @param idx the value index in the dataset.
    * @return the value, null if there is none.
    */
   public Object getData(int dataset, int idx);

   /**
    * Get the shapes painted for a value.
    */
   public Shape[] getShapes(int dataset, int idx);
}
