/*
 * Stand-in for org.apache.jetspeed.portlet.User of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

/**
 * A user of the portal.
 */
public interface User {
   /**
    * Get the user's id.
    */
   String getUserID();
}
