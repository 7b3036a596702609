package fendato.sree.internal;

import fendato.report.Hyperlink;
import fendato.sree.RepletRequest;

import java.util.Enumeration;

/**
 * This class extends RepletRequest to interpret the parameters in the
 * specified hyperlink reference.
 */
public class HyperlinkRequest extends RepletRequest {
   /**
    * Create a replet request based on the parameters of the hyperlink
    * reference.
    */
   public HyperlinkRequest(Hyperlink.Ref href){
      super("create");

      // A null hyperlink yields a plain "create" request with no parameters.
      if(href != null) {
	 addParameters(this, href);
      }
   }

   /**
    * Add the parameters of the hyperlink reference to the replet request.
    */
   public static void addParameters(RepletRequest req, Hyperlink.Ref href){
      Enumeration names = href.getParameterNames();

      while(names.hasMoreElements()) {
	 String key = (String) names.nextElement();

	 // A disableParameterSheet value on the hyperlink is never copied. The flag is set only from
	 // isDisablePrompting.
	 if(!"disableParameterSheet".equals(key)) {
	    req.setParameter(key, href.getParameter(key));
	 }
      }

      if(href.isDisablePrompting()) {
	 req.setParameter("disableParameterSheet", "true");
      }

      // remove service emulate parameters
      req.remove("__service_request__");
      // These removals run last, so the service keys are cleared whether they came from the
      // hyperlink or were already in req.
      req.remove("__service_response__");
   }
}
