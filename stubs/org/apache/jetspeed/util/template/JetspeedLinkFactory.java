/*
 * Stand-in for org.apache.jetspeed.util.template.JetspeedLinkFactory of Jetspeed 1 (the Apache portal built on Turbine),
 * which no Maven registry serves. Only what fendato.sree.web.portlet.SRJetspeedPortlet calls.
 */
package org.apache.jetspeed.util.template;

import javax.servlet.http.HttpServletRequest;

import org.apache.turbine.util.DynamicURI;
import org.apache.turbine.util.RunData;
import org.apache.turbine.util.ServerData;

/**
 * The links of the portal page of a request.
 */
public class JetspeedLinkFactory {
   /**
    * Get the link tool of a request.
    */
   public static JetspeedLinkFactory getInstance(RunData data) {
      return new JetspeedLinkFactory(data);
   }

   private JetspeedLinkFactory(RunData data) {
      this.data = data;
   }

   /**
    * Get the link to the portal page that targets a portlet: the portal's
    * servlet path followed by /js_peid/ and the portlet's id.
    */
   public DynamicURI getPortletById(String peid) {
      HttpServletRequest req = data.getRequest();
      return new DynamicURI(new ServerData(req.getServerName(), req.getServerPort(),
         req.getScheme(), req.getServletPath() + "/js_peid/" + peid, req.getContextPath()));
   }

   private RunData data;
}
