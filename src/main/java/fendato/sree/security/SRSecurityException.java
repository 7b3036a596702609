package fendato.sree.security;

/**
 * SRSecurityException is thrown when a security check fails, such as a
 * failed login or a missing permission.
 */
public class SRSecurityException extends Exception {
   /**
    * Create an exception without a message.
    */
   public SRSecurityException() {
      super();
   }

   /**
    * Create an exception with a message.
    * @param msg the message.
    */
   public SRSecurityException(String msg) {
      super(msg);
   }
}
