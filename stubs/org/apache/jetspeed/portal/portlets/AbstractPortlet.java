/*
 * Stand-in for org.apache.jetspeed.portal.portlets.AbstractPortlet of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedPortlet calls.
 */
package org.apache.jetspeed.portal.portlets;

import java.util.Hashtable;

import org.apache.ecs.ConcreteElement;
import org.apache.jetspeed.portal.PortletConfig;
import org.apache.jetspeed.portal.PortletException;
import org.apache.turbine.util.RunData;

/**
 * The base of the portlets: the portal gives a portlet its id and
 * configuration, calls init, then getContent for each page it shows.
 */
public abstract class AbstractPortlet {
   /**
    * Initialize the portlet, after its configuration is set.
    */
   public void init() throws PortletException {
   }

   /**
    * Get the content of the portlet for a request.
    */
   public abstract ConcreteElement getContent(RunData data);

   /**
    * Get the configuration of the portlet.
    */
   public PortletConfig getPortletConfig() {
      return config;
   }

   /**
    * Set the configuration of the portlet.
    */
   public void setPortletConfig(PortletConfig config) {
      this.config = config;
   }

   /**
    * Get the id of the portlet on its page.
    */
   public String getID() {
      return id;
   }

   /**
    * Set the id of the portlet on its page.
    */
   public void setID(String id) {
      this.id = id;
   }

   /**
    * Get an attribute the user's page keeps for this portlet, or the default.
    */
   public String getAttribute(String name, String defaultValue, RunData data) {
      String value = (String) attributes.get(name);
      return value == null ? defaultValue : value;
   }

   /**
    * Set an attribute of this portlet on the user's page.
    */
   public void setAttribute(String name, String value, RunData data) {
      attributes.put(name, value);
   }

   private PortletConfig config;
   private String id;
   private Hashtable attributes = new Hashtable();
}
