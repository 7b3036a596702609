package fendato.util;

/**
 * Thrown when an object is used after it was disposed.
 */
public class DisposedException extends RuntimeException {
   /**
    * Create an exception.
    */
   public DisposedException(String message) {
      super(message);
   }
}
