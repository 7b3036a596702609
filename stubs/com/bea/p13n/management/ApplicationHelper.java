/*
 * Stand-in for com.bea.p13n.management.ApplicationHelper of the WebLogic Portal personalization (p13n) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WeblogicAuthenticationProvider
 * (run inside WebLogic Portal) calls.
 */
package com.bea.p13n.management;

/**
 * Names the enterprise application the portal runs in.
 */
public class ApplicationHelper {
   /**
    * Get the name of the application; outside the portal server there is none.
    */
   public static String getApplicationName() {
      throw new IllegalStateException("not running inside WebLogic Portal");
   }
}
