/*
 * Stand-in for org.apache.jetspeed.om.security.JetspeedUserFactory of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.om.security;

import org.apache.jetspeed.services.security.UserException;

/**
 * Makes user objects.
 */
public class JetspeedUserFactory {
   /**
    * Make a user object; a new user if isNew is true.
    */
   public static JetspeedUser getInstance(boolean isNew) throws UserException {
      return new JetspeedUser();
   }
}
