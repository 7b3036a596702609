/*
 * Stand-in for org.apache.jetspeed.portlet.event.WindowEvent of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet.event;

/**
 * A change of the portlet's window.
 */
public interface WindowEvent {
}
