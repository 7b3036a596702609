package fendato.uql.erm;

/**
 * DataRefWrapper is a data ref made on a column of a table, such as a
 * dimension or an aggregate of a viewsheet: the column is its data ref.
 */
public interface DataRefWrapper {
   /**
    * Get the column the ref is made on, null if none is set.
    */
   public DataRef getDataRef();
}
