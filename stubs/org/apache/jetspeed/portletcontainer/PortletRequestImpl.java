/*
 * Stand-in for org.apache.jetspeed.portletcontainer.PortletRequestImpl of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portletcontainer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.jetspeed.portlet.Client;
import org.apache.jetspeed.portlet.PortletRequest;
import org.apache.jetspeed.portlet.PortletSettings;
import org.apache.jetspeed.portlet.User;

/**
 * The portal's request of a portlet, over the servlet request of the page.
 */
public class PortletRequestImpl extends HttpServletRequestWrapper implements PortletRequest {
   /**
    * Create the request of a portlet.
    */
   public PortletRequestImpl(HttpServletRequest request, PortletSettings settings,
                             User user, Client client)
   {
      super(request);
      this.settings = settings;
      this.user = user;
      this.client = client;
   }

   /**
    * Get the servlet request of the page.
    */
   public HttpServletRequest getProxiedHttpServletRequest() {
      return (HttpServletRequest) getRequest();
   }

   /**
    * Get the settings of the portlet on its page.
    */
   public PortletSettings getPortletSettings() {
      return settings;
   }

   /**
    * Get the user who logged in to the portal.
    */
   public User getUser() {
      return user;
   }

   /**
    * Get the client device of the request.
    */
   public Client getClient() {
      return client;
   }

   private PortletSettings settings;
   private User user;
   private Client client;
}
