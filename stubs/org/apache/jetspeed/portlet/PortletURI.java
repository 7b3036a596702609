/*
 * Stand-in for org.apache.jetspeed.portlet.PortletURI of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

/**
 * A URI of the portal; toString gives its text.
 */
public interface PortletURI {
}
