/*
 * Stand-in for org.apache.jetspeed.portal.PortletConfig of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedPortlet calls.
 */
package org.apache.jetspeed.portal;

/**
 * The configuration of a portlet: its init parameters from the registry.
 */
public interface PortletConfig {
   /**
    * Get an init parameter, null if it is not set.
    */
   String getInitParameter(String name);

   /**
    * Get an init parameter, or the default if it is not set.
    */
   String getInitParameter(String name, String defaultValue);
}
