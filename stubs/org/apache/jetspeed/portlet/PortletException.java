/*
 * Stand-in for org.apache.jetspeed.portlet.PortletException of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

/**
 * A portlet failed.
 */
public class PortletException extends Exception {
   /**
    * Create an exception with a message.
    */
   public PortletException(String msg) {
      super(msg);
   }
}
