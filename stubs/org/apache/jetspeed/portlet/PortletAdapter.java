/*
 * Stand-in for org.apache.jetspeed.portlet.PortletAdapter of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

/**
 * The base of the portlets: the portal calls init with the portlet's
 * configuration, login when a user's session starts, the do* methods of the
 * modes for each page, and logout when the session ends.
 */
public abstract class PortletAdapter {
   /**
    * Initialize the portlet.
    */
   public void init(PortletConfig config) throws UnavailableException {
      this.config = config;
   }

   /**
    * Get the configuration of the portlet.
    */
   public PortletConfig getPortletConfig() {
      return config;
   }

   /**
    * A user logged in.
    */
   public void login(PortletRequest request) throws PortletException {
   }

   /**
    * A user's session ends.
    */
   public void logout(PortletSession session) throws PortletException {
   }

   private PortletConfig config;
}
