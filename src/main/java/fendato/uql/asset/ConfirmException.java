package fendato.uql.asset;

/**
 * ConfirmException stops an action that needs the user's confirmation
 * first; its message is the question put to the user.
 */
public class ConfirmException extends Exception {
   /**
    * Create an exception.
    * @param msg the question put to the user.
    */
   public ConfirmException(String msg) {
      super(msg);
   }
}
