package fendato.uql.asset;

import fendato.util.MessageException;

/**
 * InvalidDependencyException is thrown when an asset or a report would
 * depend on an asset it may not reach, such as a global report on an asset
 * of user scope.
 */
public class InvalidDependencyException extends MessageException {
   /**
    * Create the exception.
    * @param message the message shown to the user.
    */
   public InvalidDependencyException(String message) {
      super(message);
   }
}
