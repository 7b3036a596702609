/*
 * Stand-in for org.apache.jetspeed.portlet.Client of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

/**
 * The client device of a request.
 */
public interface Client {
}
