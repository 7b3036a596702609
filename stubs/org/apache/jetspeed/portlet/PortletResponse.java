/*
 * Stand-in for org.apache.jetspeed.portlet.PortletResponse of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

import javax.servlet.http.HttpServletResponse;

/**
 * The response a portlet renders into.
 */
public interface PortletResponse extends HttpServletResponse {
   /**
    * Get the URI that leads back to the portlet's page.
    */
   PortletURI createReturnURI();
}
