/*
 * Stand-in for org.apache.jetspeed.portlet.event.WindowListener of the IBM portlet API of WebSphere Portal (the legacy portlet API, package org.apache.jetspeed.portlet),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRWebspherePortlet calls.
 */
package org.apache.jetspeed.portlet.event;

import org.apache.jetspeed.portlet.PortletException;

/**
 * Told of the changes of the portlet's window.
 */
public interface WindowListener {
   /**
    * The window was detached.
    */
   void windowDetached(WindowEvent event) throws PortletException;

   /**
    * The window was maximized.
    */
   void windowMaximized(WindowEvent event) throws PortletException;

   /**
    * The window was minimized.
    */
   void windowMinimized(WindowEvent event) throws PortletException;

   /**
    * The window is closing.
    */
   void windowClosing(WindowEvent event) throws PortletException;

   /**
    * The window was closed.
    */
   void windowClosed(WindowEvent event) throws PortletException;

   /**
    * The window was restored.
    */
   void windowRestored(WindowEvent event) throws PortletException;
}
