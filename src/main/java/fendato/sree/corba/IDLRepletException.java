package fendato.sree.corba;

import org.omg.CORBA.UserException;

/**
 * The exception of the IDLRepletRepository operations: a replet failure
 * reported to a CORBA client, with its message.
 */
public final class IDLRepletException extends UserException {
   /**
    * The message of the failure.
    */
   public String message = null;

   /**
    * Create an exception with no message.
    */
   public IDLRepletException() {
      super(IDLRepletExceptionHelper.id());
   }

   /**
    * Create an exception with a message.
    */
   public IDLRepletException(String message) {
      super(IDLRepletExceptionHelper.id() + "  " + message);
      this.message = message;
   }
}
