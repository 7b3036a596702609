/*
 * Serves a fixed set of report resource ops by passing each matching request to a DHTMLService,
 * always running the work through Tool.invokeThread on a ThreadGroup that carries the sree home
 * key and catalog getter. init must run first: it checks the JVM, resolves sree home, registers it
 * on the group and obtains the service inside that group. doGet binds the caller's principal to
 * the current thread, dispatches the request, and rethrows any recorded failure as a
 * ServletException; doPost simply forwards to doGet. getThreadGroup replaces the group with a
 * freshly keyed one if it has been destroyed.
 */
package fendato.sree.web.jsp;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.IOException;
import java.security.Principal;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ResourceServlet directly provides access to a
 * report/replet resource (HTML file, table, image).
 *
 * initParameters:
 * sree.home = the sree home directory
 */
public class ResourceServlet extends HttpServlet {
   /**
    * doGet.
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    */
   protected void doGet(final HttpServletRequest request,
			final HttpServletResponse response)
	throws IOException, ServletException {
      // set security principal
      Principal principal = SUtil.getPrincipal(request.getRemoteUser(),
	 request.getRemoteAddr(), request.getSession(true));
      // The principal is bound to the calling thread, not to threadG; getSession(true) above
      // creates a session if the request has none.
      KeyRing.setPrincipal(Thread.currentThread(), principal);

      // Save the parameter
      final String op = request.getParameter(STYLE_OP);

      // Ops match without regard to case, so "PDF" or "imagefile" pass; a missing op is null and
      // falls to the unsupported branch.
      if (op != null &&
	 (op.equalsIgnoreCase(OP_RESOURCE) ||
	  op.equalsIgnoreCase(OP_RESOURCEFILE) ||
	  op.equalsIgnoreCase(OP_IMAGEFILE) ||
	  op.equalsIgnoreCase(OP_EXPORT) ||
	  op.equalsIgnoreCase(OP_EXPORT_TEMPLATE) ||
	  op.equalsIgnoreCase(OP_PDF) ||
	  op.equalsIgnoreCase(OP_PDF2) ||
	  op.equalsIgnoreCase(OP_PREVIEWPRINT)))
      {
	 final HttpServletRequest capturedRequest = request;
	 final HttpServletResponse capturedResponse = response;
	 // A one-element array lets the anonymous Runnable hand an exception back, because the locals
	 // it captures must be final.
	 final Exception[] exc = new Exception[] { null };

	 Tool.invokeThread(getThreadGroup(), new Runnable() {
	    public void run() {
	       try {
		  HttpServiceRequest serviceRequest = new HttpServiceRequest(
		     capturedRequest);
		  HttpServiceResponse serviceResponse = new HttpServiceResponse(
		     capturedResponse);
		  service.processRequest(serviceRequest, serviceResponse);
	       }
	       catch(Exception e) {
		  // Aborts are detected only by message text: any exception whose message contains
		  // "ClientAbortException" is neither logged nor rethrown, and one with a null message is
		  // logged.
		  if(e.getMessage() != null &&
		     e.getMessage().indexOf("ClientAbortException") >= 0)
		  {
		     // the client aborted the request, ignore
		  }
		  else {
		     SreeLog.print(e, SreeLog.ERROR);
		     exc[0] = e;
		  }
	       }
	    }
	 });

	 // Read once invokeThread returns; an exception recorded by then is wrapped and rethrown to
	 // the container.
	 if(exc[0] != null) {
	    throw new ServletException(exc[0]);
	 }
      }
      else {
	 // not a support op
	 Tool.invokeThread(getThreadGroup(), new Runnable() {
	    public void run() {
	       SreeLog.print("Invalid request op sent to ResourceServlet: " + op,
		  SreeLog.ERROR);
	    }});

	 // An unsupported or missing op gets a 500 status with a short message, after the error is
	 // logged through the thread group.
	 response.sendError(response.SC_INTERNAL_SERVER_ERROR, "Unsupported request");
      }
   }

   /**
    * doPost.
    * @param request HttpServletRequest
    * @param response HttpServletResponse
    */
   protected void doPost(final HttpServletRequest request,
			final HttpServletResponse response)
	throws IOException, ServletException {
      doGet(request, response);
   }

   /**
    * init
    * @param config ServletConfig
    */
   public void init(ServletConfig config) throws ServletException {
      super.init(config);

      // The JVM check comes first so nothing is set up on an unsupported runtime.
      if(!Tool.passesMinimumSupportedJVM()) {
         throw new ServletException(Tool.getJVMUpgradeMessage());
      }

      SUtil.initSystemProperties(config);

      String sreeHome = SUtil.getSreeHome(config);

      if(sreeHome == null) {
	 throw new ServletException("Unable to determine sree.home");
      }

      // Stores sree home in the field and registers it on threadG in one step; getThreadGroup
      // reuses the field to key a replacement group.
      KeyRing.setKey(threadG, this.sreeHome = sreeHome);
      Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());

      final String sh = sreeHome;

      // The service is fetched inside threadG, so the lookup sees the key and catalog getter
      // registered just above.
      Tool.invokeThread(threadG, new Runnable() {
	 public void run() {
	    SreeEnv.setProperty("sree.home", sh);
	    service = DHTMLService.getDHTMLService();
	 }
      });
   }

   /**
    * Synchronized so that concurrent requests finding a destroyed group create and key only one
    * replacement.
    */
   private synchronized ThreadGroup getThreadGroup() {
      if(threadG.isDestroyed()) {
	 threadG = new ThreadGroup("ResourceServlet");

	 KeyRing.setKey(threadG, sreeHome);
	 Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      }

      return threadG;
   }

   private static final String STYLE_OP = "op";
   private static final String OP_RESOURCE = "resource";
   private static final String OP_RESOURCEFILE = "resourcefile";
   private static final String OP_IMAGEFILE = "ImageFile";
   private static final String OP_EXPORT = "export";
   private static final String OP_EXPORT_TEMPLATE = "export_template";
   private static final String OP_PDF = "pdf";
   private static final String OP_PDF2 = "pdf2";
   private static final String OP_PREVIEWPRINT = "previewprint";
   private DHTMLService service = null;
   private ThreadGroup threadG = new ThreadGroup("ResourceServlet");
   private String sreeHome;
}
