/*
 * Stand-in for org.apache.jetspeed.portlet.PortletRequest of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

import javax.servlet.http.HttpServletRequest;

/**
 * The request a portlet renders for.
 */
public interface PortletRequest extends HttpServletRequest {
   /**
    * Get the settings of the portlet on its page.
    */
   PortletSettings getPortletSettings();

   /**
    * Get the user who logged in to the portal.
    */
   User getUser();

   /**
    * Get the client device of the request.
    */
   Client getClient();
}
