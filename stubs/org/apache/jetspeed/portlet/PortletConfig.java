/*
 * Stand-in for org.apache.jetspeed.portlet.PortletConfig of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

import javax.servlet.ServletConfig;

/**
 * The configuration of a portlet: its init parameters.
 */
public interface PortletConfig extends ServletConfig {
}
