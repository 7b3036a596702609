/*
 * Stand-in for com.ibm.wps.puma.Group of the WebSphere Portal user management (puma) API, which no Maven
 * registry serves. Only what fendato.sree.web.portlet.WebsphereAuthenticationProvider
 * (run inside WebSphere Portal) calls.
 */
package com.ibm.wps.puma;

import java.util.Vector;

/**
 * A group of portal users.
 */
public interface Group {
   /**
    * Get the group ID.
    */
   String getId();

   /**
    * Get the users of the group.
    */
   Vector getUsers();
}
