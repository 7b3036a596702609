/*
 * Stand-in for org.apache.jetspeed.om.profile.ProfileException of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedProfileHelper calls.
 */
package org.apache.jetspeed.om.profile;

/**
 * A profile could not be read or written.
 */
public class ProfileException extends Exception {
   /**
    * Create an exception with a message.
    */
   public ProfileException(String msg) {
      super(msg);
   }
}
