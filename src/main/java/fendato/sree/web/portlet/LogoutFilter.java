package fendato.sree.web.portlet;

import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Properties;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * LogoutFilter implements a filter for intercepting requests.
 *
 * initParameters:
 * sree.home = the sree home directory
 * parameters for controlling when the logout should occur
 */

public class LogoutFilter implements Filter {
   /**
    * doFilter
    */
   public void doFilter(ServletRequest request,
			ServletResponse response,
			FilterChain chain)
      throws IOException, ServletException
   {
      // Every init parameter except sree.home is a trigger. A request must carry each one with
      // exactly the same value. With no init parameters, every request triggers a logout.
      boolean trigger = true;

      // if any trigger parameter does not match, this is not a logout op
      for(Enumeration param = triggerParams.propertyNames();
	  param.hasMoreElements();)
      {
	 String key = (String)param.nextElement();
	 String value = request.getParameter(key);

	 if(value == null || !value.equals(triggerParams.getProperty(key))) {
	    trigger = false;
	    break;
	 }
      }

      if(trigger) {
	 final HttpServletRequest hrequest = (HttpServletRequest) request;
	 final HttpServletResponse hresponse = (HttpServletResponse) response;
	 // getSession() creates a session if there is none. A new session has no principal, so no
	 // logout is run.
	 final Principal principal = (Principal) hrequest.getSession().
	    getAttribute("sree.security.principal");

	 // Anonymous users, matched in any case, are never logged out.
	 if(principal != null &&
	    !principal.getName().equalsIgnoreCase("anonymous"))
	 {
	    KeyRing.setPrincipal(Thread.currentThread(), principal);

	    Tool.invokeThread(threadG, new Runnable() {
	       public void run() {
		  try {
		     HttpServiceRequest serviceRequest = new HttpServiceRequest(hrequest);
		     HttpServiceResponse serviceResponse = new HttpServiceResponse(hresponse);
		     service.logout(serviceRequest, serviceResponse, false);
		  }
		  catch(Exception e) {
		     // Logout failures are logged only, and the request still continues down the chain.
		     SreeLog.print(e);
		  }
	       }
	    });
	 }
      }

      // The chain continues whether or not a logout ran. Any logout completes its call before
      // downstream processing.
      chain.doFilter(request, response);
   }

   /**
    * init
    */
   public void init(FilterConfig config)
      throws ServletException
   {
      // find all parameters
      for(Enumeration param = config.getInitParameterNames();
	  param.hasMoreElements();)
      {
	 String key = (String) param.nextElement();
	 // Each init parameter other than sree.home becomes a trigger.
	 if(!"sree.home".equals(key)) {
	    triggerParams.setProperty(key, config.getInitParameter(key));
	 }
      }

      String sreeHome = config.getInitParameter("sree.home");

      if(sreeHome == null) {
	 sreeHome = config.getServletContext().getInitParameter("sree.home");
      }

      if(sreeHome == null) {
	 URL url = getClass().getResource("/sree.properties");
	 // Here the key is the decoded URL of sree.properties itself, file name included, e.g.
	 // "file:/C:/sree/sree.properties".
	 sreeHome = URLDecoder.decode(url.toExternalForm());
      }

      threadG = new ThreadGroup("LogoutFilter");
      KeyRing.setKey(threadG, sreeHome);
      Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());

      Tool.invokeThread(threadG, new Runnable() {
	 public void run() {
	    service = DHTMLService.getDHTMLService();
	 }
      });
   }

   /**
    * destroy
    */
   public void destroy() {
      // Drops references. A request arriving after this would fail on the null triggerParams.
      triggerParams = null;
      threadG = null;
      service = null;
   }

   Properties triggerParams = new Properties();
   ThreadGroup threadG = null;
   DHTMLService service = null;
}
