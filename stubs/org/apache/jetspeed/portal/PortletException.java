/*
 * Stand-in for org.apache.jetspeed.portal.PortletException of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedPortlet calls.
 */
package org.apache.jetspeed.portal;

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
