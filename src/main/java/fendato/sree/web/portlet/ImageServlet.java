package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Principal;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ImageServlet acts as a proxy between html image tags and
 * the PortletService. Image files and resources are served
 * directly, other ops are forwarded as service requests.
 */
public class ImageServlet extends HttpServlet {
   /**
    * Init servlet.
    */
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      SUtil.initSystemProperties(config);

      // get sree home
      String sreeHome = config.getInitParameter("sree.home");

      if(sreeHome == null) {
	 sreeHome = config.getServletContext().getInitParameter("sree.home");
      }

      if(sreeHome == null) {
	 // Last fallback is the directory holding sree.properties on the classpath. For example,
	 // "file:/C:/sree/sree.properties" gives "C:/sree". The resource must exist, or url is null.
	 URL url = getClass().getResource("/sree.properties");
	 String urlStr = url.toExternalForm();
	 // strip the "file:/" prefix (but the leading slash without a drive letter) and the file name
	 int start = (urlStr.length() > 7 && urlStr.charAt(7) == ':') ? 6 : 5;
	 sreeHome = URLDecoder.decode(urlStr.substring(start,urlStr.lastIndexOf('/')));
      }

      threadG = new ThreadGroup("ReportPortlet");
      KeyRing.setKey(threadG, sreeHome);
      Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());

      final String sh = sreeHome;

      Tool.invokeThread(threadG, new Runnable() {
	 public void run() {
	    SreeEnv.setProperty("sree.home", sh);
	    SreeEnv.setProperty("html.directory", sh);
	    // Set inside threadG, like the service lookup below.
	    SreeEnv.setProperty("pdf.output.attachment", "true");

	    service = PortletService.getPortletService();
	 }
      });
   }

   /**
    * Dispatch a request to the PortletService.
    */
   public void doGet(final HttpServletRequest request,
		     final HttpServletResponse response)
      throws ServletException, IOException
   {
      // set security principal
      Principal principal = SUtil.getPrincipal(request.getRemoteUser(),
	 request.getRemoteAddr(), request.getSession(true));
      KeyRing.setPrincipal(Thread.currentThread(), principal);

      // All service work runs in threadG. Exceptions are logged, not rethrown, so the client keeps
      // whatever was written before the failure.
      Tool.invokeThread(threadG, new Runnable() {
	 public void run() {
	    try {
	       String op = request.getParameter("op");

	       // With no op, nothing is written to the response.
	       if(op == null) {
		  return;
	       }

	       // Image files and resources get the raw servlet objects. Every other op is wrapped as a
	       // service request.
	       if(op.equalsIgnoreCase("ImageFile") || // simple image file
		 op.equalsIgnoreCase("Resource")) {
		  service.processImage(request, response);
	       }
	       else {
		  service.processRequest(new HttpServiceRequest(request),
		     new HttpServiceResponse(response));
	       }
	    }
	    catch(Exception e) {
	       SreeLog.print(e, SreeLog.ERROR);
	    }
	 }
      });
   }

   /**
    * POST request.
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    * @exception ServletException
    * @exception IOException
    */
   public void doPost(HttpServletRequest request, HttpServletResponse response)
      throws ServletException,IOException
   {
      doGet(request,response);
   }

   private ThreadGroup threadG = null;
   private PortletService service = null;
}
