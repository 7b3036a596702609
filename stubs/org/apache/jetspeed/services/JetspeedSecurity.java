/*
 * Stand-in for org.apache.jetspeed.services.JetspeedSecurity of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what the Jetspeed security plug-ins of fendato.sree.web.portlet (SRJetspeed*) calls.
 */
package org.apache.jetspeed.services;

/**
 * The portal's security service.
 */
public class JetspeedSecurity {
   /**
    * Convert a user name to the form the portal keeps (user names are case
    * sensitive here, so it is kept as it is).
    */
   public static String convertUserName(String name) {
      return name;
   }
}
