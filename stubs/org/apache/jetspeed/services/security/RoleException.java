/*
 * Stand-in for org.apache.jetspeed.services.security.RoleException of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.services.security;

/**
 * A role could not be read or made.
 */
public class RoleException extends JetspeedSecurityException {
   /**
    * Create an exception with a message.
    */
   public RoleException(String msg) {
      super(msg);
   }

   /**
    * Create an exception with a message and its cause.
    */
   public RoleException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
