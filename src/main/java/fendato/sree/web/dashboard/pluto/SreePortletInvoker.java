package fendato.sree.web.dashboard.pluto;

import java.io.IOException;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.Portlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.pluto.invoker.PortletInvoker;

/**
 * Calls a portlet instance directly instead of going through a servlet dispatch.
 * SreePortletInvokerFactory creates it for portlets backed by DummyServlet or by no servlet at
 * all.
 */
public class SreePortletInvoker implements PortletInvoker {
   public SreePortletInvoker(Portlet portlet, PortletConfig config) {
      this.portlet = portlet;
      this.portletConfig = config;
   }

   /**
    * processes a portlet action.
    *
    * @param request  The PortletRequest as defined in JSR-168.
    * @param response The PortletResponse as defined in JSR-168.
    * @throws PortletException Thrown by underlying portlet application.
    * @throws IOException      Exception writing response or reading request.
    */
   public void action(ActionRequest request, ActionResponse response)
      throws PortletException, IOException {
      // Passed straight through. Exceptions from the portlet reach the caller unchanged.
      portlet.processAction(request, response);
   }

   /**
    * loads a portlet.
    *
    * @param request  The PortletRequest as defined in JSR-168.
    * @param response The PortletResponse as defined in JSR-168.
    * @throws PortletException Thrown by underlying portlet application.
    */
   public void load(PortletRequest request, RenderResponse response)
      throws PortletException {
      // Every load call runs init again on the same instance, using the config given to the
      // constructor. The request and response are not used.
      portlet.init(portletConfig);
   }

   /**
    * renders a portlet.
    *
    * @param request  The PortletRequest as defined in JSR-168.
    * @param response The PortletResponse as defined in JSR-168.
    * @throws PortletException Thrown by underlying portlet application.
    * @throws IOException      Exception writing response or reading request.
    */
   public void render(RenderRequest request, RenderResponse response)
      throws PortletException, IOException {
     // The portlet may be null if its class failed to load in the factory.
     portlet.render(request, response);
   }

   private Portlet portlet = null;
   private PortletConfig portletConfig = null;
}
