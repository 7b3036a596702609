/*
 * Stand-in for org.apache.jetspeed.portlet.PortletSession of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

import javax.servlet.http.HttpSession;

/**
 * The session of a user with the portlet.
 */
public interface PortletSession extends HttpSession {
}
