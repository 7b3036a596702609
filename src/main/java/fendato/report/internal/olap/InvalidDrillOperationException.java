package fendato.report.internal.olap;

/**
 * Thrown when a drill up or down of an OLAP binding is not possible, such as
 * a drill below the lowest level of a dimension.
 */
public class InvalidDrillOperationException extends Exception {
   /**
    * Create the exception with the message shown to the user.
    */
   public InvalidDrillOperationException(String message) {
      super(message);
   }
}
