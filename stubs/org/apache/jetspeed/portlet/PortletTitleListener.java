/*
 * Stand-in for org.apache.jetspeed.portlet.PortletTitleListener of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

import java.io.IOException;

/**
 * Writes the title of the portlet.
 */
public interface PortletTitleListener {
   /**
    * Write the title of the portlet.
    */
   void doTitle(PortletRequest request, PortletResponse response)
      throws PortletException, IOException;
}
