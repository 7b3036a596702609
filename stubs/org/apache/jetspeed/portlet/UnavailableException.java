/*
 * Stand-in for org.apache.jetspeed.portlet.UnavailableException of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

/**
 * A portlet can't be used.
 */
public class UnavailableException extends PortletException {
   /**
    * Create an exception with a message.
    */
   public UnavailableException(String msg) {
      super(msg);
   }
}
