/*
 * Stand-in for org.apache.jetspeed.portlet.PortletPageListener of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet;

import java.io.IOException;

/**
 * Told when the page that holds the portlet begins and ends.
 */
public interface PortletPageListener {
   /**
    * The page begins, before the portlets render.
    */
   void beginPage(PortletRequest request, PortletResponse response)
      throws PortletException, IOException;

   /**
    * The page ended.
    */
   void endPage(PortletRequest request, PortletResponse response)
      throws PortletException, IOException;
}
