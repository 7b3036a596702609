/*
 * Stand-in for org.apache.jetspeed.services.security.JetspeedSecurityException of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.services.security;

/**
 * A security operation of the portal failed.
 */
public class JetspeedSecurityException extends Exception {
   /**
    * Create an exception with a message.
    */
   public JetspeedSecurityException(String msg) {
      super(msg);
   }

   /**
    * Create an exception with a message and its cause.
    */
   public JetspeedSecurityException(String msg, Throwable cause) {
      super(msg, cause);
   }
}
