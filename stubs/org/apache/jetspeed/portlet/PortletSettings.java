/*
 * Stand-in for org.apache.jetspeed.portlet.PortletSettings of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

import java.util.Locale;

/**
 * The settings of a portlet on its page.
 */
public interface PortletSettings {
   /**
    * Get a setting, null if it is not set.
    */
   String getAttribute(String name);

   /**
    * Get the title of the portlet for a locale and client.
    */
   String getTitle(Locale locale, Client client);
}
