package fendato.graph.data;

/**
 * A filter that filters data in a base data set.
 */
public interface DataSetFilter extends DataSet {
   /**
    * Get the base data set.
    */
   DataSet getDataSet();

   /**
    * Get the root base data set.
    */
   DataSet getRootDataSet();

   /**
    * Get the index of the row in base data set.
    * @return index to the row in base, -1 if not exists.
    */
   int getBaseRow(int row);

   /**
    * Get the index of the row in the root data set.
    */
   int getRootRow(int row);

   /**
    * Get the index of the col in base data set.
    * @return index to the column in base, -1 if not exists.
    */
   int getBaseCol(int col);

   /**
    * Get the index of the col in the root data set.
    */
   int getRootCol(int col);
}
