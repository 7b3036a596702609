package fendato.sree.web.portlet;

import fendato.sree.RepletRequest;
import fendato.sree.web.ServiceRequest;

/**
 * This class searches the parameter list of the service request for
 * the parameter values.
 */
class PortletRepletRequest extends RepletRequest {
   /**
    * Create a portlet replet request.
    * @param name replet name.
    */
   public PortletRepletRequest(String name) {
      // No service request, so getString consults only the replet's own parameters.
      this(name, null);
   }

   /**
    * Create a portlet replet request.
    * @param name replet name.
    * @param request service request.
    */
   public PortletRepletRequest(String name, ServiceRequest request) {
      super(name);
      this.request = request;
   }

   /**
    * Get a string parameter.
    * @param name parameter name.
    */
   public String getString(String name) {
      // The replet's own parameter wins. The service request is consulted only when it is missing.
      // When both are absent the result is "", never null.
      Object val = getParameter(name);

      if(val == null && request != null) {
         val = request.getParameter(name);
      }

      return val == null ? "" : val.toString();
   }

   private ServiceRequest request = null;
}
