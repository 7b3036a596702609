package fendato.graph.coord;

import fendato.graph.data.DataSet;
import fendato.graph.scale.Scale;

/**
 * Coordinate places the values of a data set in a plot area through its
 * scales.
 */
public abstract class Coordinate extends AbstractCoord {
   /**
    * Get the data set plotted in the coordinate.
    */
   public DataSet getDataSet() {
      return data;
   }

   /**
    * Set the data set plotted in the coordinate, and work out the ranges of
    * the scales from it.
    */
   public void setDataSet(DataSet data) {
      this.data = data;
      Scale[] scales = getScales();

      for(int i = 0; i < scales.length; i++) {
         scales[i].init(data);
      }
   }

   /**
    * Get the scales of the coordinate, one per dimension.
    */
   public abstract Scale[] getScales();

   private DataSet data;
}
