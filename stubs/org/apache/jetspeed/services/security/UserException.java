/*
 * Stand-in for org.apache.jetspeed.services.security.UserException of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.services.security;

/**
 * A user could not be read or made.
 */
public class UserException extends JetspeedSecurityException {
   /**
    * Create an exception with a message.
    */
   public UserException(String msg) {
      super(msg);
   }

   /**
    * Create an exception with a message and its cause.
    */
   public UserException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
