/*
 * Stand-in for org.apache.jetspeed.services.security.LoginException of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.services.security;

/**
 * A user could not log in.
 */
public class LoginException extends JetspeedSecurityException {
   /**
    * Create an exception with a message.
    */
   public LoginException(String msg) {
      super(msg);
   }

   /**
    * Create an exception with a message and its cause.
    */
   public LoginException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
