package fendato.uql.util.jtype;

/**
 * Thrown when the user cancels the resolution of a type.
 */
public class CancelException extends Exception {
   /**
    * Create the exception.
    */
   public CancelException() {
      super("Cancelled");
   }
}
