package fendato.uql.viewsheet;

/**
 * ColumnNotFoundException is thrown when a column a viewsheet assembly is
 * bound to is not among the columns of its data.
 */
public class ColumnNotFoundException extends RuntimeException {
   /**
    * Create an exception.
    * @param msg the message, naming the column.
    */
   public ColumnNotFoundException(String msg) {
      super(msg);
   }
}
