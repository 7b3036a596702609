/*
 * Stand-in for com.ibm.wps.puma.User of the WebSphere Portal user management (puma) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WebsphereAuthenticationProvider
 * (run inside WebSphere Portal) calls.
 */
package com.ibm.wps.puma;

/**
 * A user of the portal.
 */
public interface User {
   /**
    * Get the user ID.
    */
   String getId();

   /**
    * Get the user's e-mail address.
    */
   String getMail();
}
