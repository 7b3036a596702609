package fendato.sree.web.portlet;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.HttpServiceResponse;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.IOException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.apache.jetspeed.portlet.PortletAdapter;
import org.apache.jetspeed.portlet.PortletConfig;
import org.apache.jetspeed.portlet.PortletException;
import org.apache.jetspeed.portlet.PortletPageListener;
import org.apache.jetspeed.portlet.PortletRequest;
import org.apache.jetspeed.portlet.PortletResponse;
import org.apache.jetspeed.portlet.PortletSession;
import org.apache.jetspeed.portlet.PortletSettings;
import org.apache.jetspeed.portlet.PortletTitleListener;
import org.apache.jetspeed.portlet.UnavailableException;
import org.apache.jetspeed.portlet.event.WindowEvent;
import org.apache.jetspeed.portlet.event.WindowListener;
import org.apache.jetspeed.portletcontainer.PortletRequestImpl;

/**
 * SRWebspherePortlet provides support for embedding SRPortlet
 * in a Websphere Portal page.
 *
 */
public class SRWebspherePortlet extends PortletAdapter
   implements WindowListener, PortletPageListener, PortletTitleListener
{
   /**
    * Initialize the concrete portlet.
    *
    * @param config portlet configuration.
    * @throws UnavailableException if any error occurs.
    */
   public void init(PortletConfig config) throws UnavailableException {
      super.init(config);
      String home = config.getInitParameter("sree.home");

      // With no init parameter, the home is the directory on the classpath that holds
      // sree.properties.
      if(null == home) {
         // If sree.properties is not on the classpath, getResource returns null and the next line
         // throws.
         URL sreePropUrl = getClass().getResource("/sree.properties");
         String url = sreePropUrl.toExternalForm();
         // Index 6 skips "file:/" when a drive letter follows, else index 5 keeps the leading
         // slash. For example, "file:/C:/sree/sree.properties" gives "C:/sree",
         // and URL escapes such as %20 are decoded.
         int start = (url.length() > 7 && url.charAt(7) == ':') ? 6 : 5;
         home = URLDecoder.decode(
            url.substring(start, url.lastIndexOf('/')));
      }

      // Every later use of the home, both as the key and as a property, gets this value as
      // given. It is final so the runnable can capture it.
      final String fsreeHome = home;

      threadG = new ThreadGroup("ReportPortlet");
      KeyRing.setKey(threadG, fsreeHome);
      Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      // The properties are set and the service is obtained inside threadG, so they run under the
      // key registered for that group.
      Tool.invokeThread(threadG, new Runnable() {
         public void run() {
            SreeEnv.setProperty("sree.home", fsreeHome);
            SreeEnv.setProperty("html.directory", fsreeHome);
            SreeEnv.setProperty("pdf.output.attachment", "true");
            SreeEnv.setProperty("sree.find.backward", "true");

            // login, logout and doView all use this service.
            service = PortletService.getPortletService();
         }
      });
   }

  /**
   *  Initialize the concrete portlet.
   *
   *  @param settings portlet settings.
   *  @throws UnavailableException if any error occurs.
   */
   public void initConcrete(PortletSettings settings)
      throws UnavailableException
   {
   }

   /**
    * Log in the user and do pre-rendering actions.
    *
    * @param req the portlet request.
    * @throws PortletException if any error occurs.
    */
   public void login(PortletRequest req)
      throws PortletException
   {
      super.login(req);

      try {
	 // Only the first remote host seen in a session is kept.
	 if (req.getSession().getAttribute("ip.address") == null) {
	    req.getSession().setAttribute("ip.address", req.getRemoteHost());
	 }

	 // Any failure is logged and rethrown as a PortletException that carries only the message
	 // text.
	 service.login(req.getSession(), req.getUser().getUserID());
      }
      catch(Exception ex) {
	 SreeLog.print(ex);
	 throw new PortletException(ex.toString());
      }
   }

  /**
   * Before the portlet page is rendered, and after the action phase is
   * complete, the portlet pager calls this method to allow the portlet to
   * get ready for rendering. Used for setting up actions and properties
   * which only take effect during the rendering phase.
   *
   * @param request Portlet request
   * @param response Portlet response
   */
   public final void beginPage(PortletRequest request,
      PortletResponse response) throws PortletException, IOException
   {
   }

   /**
    * Request to end the page, the response has been written.
    *
    * @param request Portlet request
    * @param response Portlet response
    */
   public final void endPage(PortletRequest request, PortletResponse response)
      throws PortletException, IOException
   {
   }

    /**
     * Log out the user.
     *
     * @param session the portlet session.
     */
   public void logout(PortletSession session) throws PortletException {
      // The service session is ended before the adapter's own logout.
      service.logout(session);
      super.logout(session);
   }

   /**
    * Destroy the portlet action.
    *
    *  @param settings portlet settings.
    */
   public void destroyConcrete(PortletSettings settings) {
   }

   /**
    * Request the portlet to create markup fragment for view mode.
    *
    * @param req the portlet request.
    * @param res the portlet response.
    * @throws PortletException if any error occurs.
    * @throws IOException if failed to get or redirect to a document.
    */
   public void doView(final PortletRequest req, final PortletResponse res)
      throws PortletException, IOException
   {
      Principal principal = SUtil.getPrincipal(req.getRemoteUser(), req.getRemoteAddr(), req.getSession(true));
      // The principal is bound to the calling thread before the view work is handed to threadG.
      KeyRing.setPrincipal(Thread.currentThread(), principal);

      Tool.invokeThread(threadG, new Runnable() {
	 public void run() {
	    // if no image uri is set, build it from the image page,
	    // which defaults to /ImageServlet
	    if (SreeEnv.getProperty("portlet.image.uri") == null) {
	       String imageUri = SreeEnv.getProperty("portlet.image.page", "/ImageServlet");
	       if (!imageUri.startsWith("/")) {
		  imageUri = "/" + imageUri;
	       }
	       imageUri = res.encodeURL(imageUri);
	       SreeEnv.setProperty("portlet.image.uri", imageUri);
	    }

	    PortletServiceRequest sreq = new PortletServiceRequest(req);
	    // The cast needs the container's own request class. Only the first value of each parameter
	    // is copied.
	    HttpServletRequest fieldReq = ((PortletRequestImpl)req).getProxiedHttpServletRequest();
	    Enumeration parameters = fieldReq.getParameterNames();
	    while (parameters.hasMoreElements()) {
	       String name = (String)parameters.nextElement();
	       sreq.setParameter(name, fieldReq.getParameter(name));
	    }

	    String linkuri = res.createReturnURI().toString();
	    // remove the anchor from the returned uri
	    if(linkuri.indexOf("#") != -1) {
	       linkuri = linkuri.substring(0, linkuri.indexOf("#"));
	    }

	    sreq.setLinkURI(linkuri);
	    String op = req.getParameter("op");
	    // save search parameters
	    if(op != null && op.equals("Find")) {
	       // The values value0, value1, … are copied to valuea0, valuea1, … until the first
	       // missing index. Given value0, value1 and value3, only two are copied.
	       String paramName = "value";
	       int i = 0;
	       String value = req.getParameter(paramName + i);
	       while(value != null) {
		  sreq.setParameter("valuea" + i++, value);
		  value = req.getParameter(paramName + i);
	       }
	    }

	    try {
	       // The replet to show comes from the portlet settings attribute under
	       // PortletService.REPLET_NAME.
	       service.doView(sreq, new HttpServiceResponse(res),
		  req.getPortletSettings().getAttribute(PortletService.REPLET_NAME));
	   } catch(SRPortletException ex) {
	       SreeLog.print(ex);
	       try {
		   throw new PortletException(ex.toString());
	       }
	       catch(Throwable ex2) {
		   SreeLog.print(ex2);
	       }
	   }
	 }
      });
   }

  /**
   * Request the portlet to create markup fragment for edit mode.
   *
   * @param req the portlet request.
   * @param res the portlet response.
   * @throws PortletException if any error occurs.
   * @throws IOException if failed to get or redirect to a document.
   */
   public void doEdit(PortletRequest req, PortletResponse res)
      throws PortletException, IOException
   {
      res.getWriter().println("Edit...");
   }

   /**
    * Request the portlet to create markup fragment for configure mode.
    *
    * @param req the portlet request.
    * @param res the portlet response.
    * @throws PortletException if any error occurs.
    * @throws IOException if failed to get or redirect to a document.
    */
   public void doConfigure(PortletRequest req, PortletResponse res)
      throws PortletException, IOException
   {
      res.getWriter().println("Configure...");
   }

   /**
    * Request the portlet to create markup fragment for help mode.
    *
    * @param req the portlet request.
    * @param res the portlet response.
    * @throws PortletException if any error occurs.
    * @throws IOException if failed to get or redirect to a document.
    */
   public void doHelp(PortletRequest req, PortletResponse res)
      throws PortletException, IOException
   {
      res.getWriter().println("Help...");
   }

   /**
    * Update portlet contents after portlet is detached.
    *
    * @param evt portlet window event.
    * @throws PortletException if any error occurs.
    */
   public void windowDetached(WindowEvent evt) throws PortletException {
   }

   /**
    * Update portlet contents after portlet is maximized.
    *
    * @param evt portlet window event.
    * @throws PortletException if any error occurs.
    */
   public void windowMaximized(WindowEvent evt) throws PortletException {
   }

   /**
    * Update portlet contents after portlet is minimized.
    *
    * @param evt portlet window event.
    * @throws PortletException if any error occurs.
    */
   public void windowMinimized(WindowEvent evt) throws PortletException {
   }

   /**
    * Update portlet contents after window is going to close.
    *
    * @param evt portlet window event.
    * @throws PortletException if any error occurs.
    */
   public void windowClosing(WindowEvent evt) throws PortletException {
   }

   /**
    * Update portlet contents after window is closed.
    *
    * @param evt portlet window event.
    * @throws PortletException if any error occurs.
    */
   public void windowClosed(WindowEvent evt) throws PortletException {
   }

   /**
    * Update portlet contents after window is restored.
    *
    * @param evt portlet window event.
    * @throws PortletException if any error occurs.
    */
   public void windowRestored(WindowEvent evt) throws PortletException {
   }

   /**
    * Request the portlet to update its own title according to the current locale.
    *
    * @param req the portlet request.
    * @param res the portlet response.
    * @throws PortletException if any error occurs.
    * @throws IOException if failed to get or redirect to a document.
    */
   public void doTitle(PortletRequest req, PortletResponse res)
      throws PortletException, IOException
   {
      // The title comes from the portlet settings for the request's locale and client.
      res.getWriter().print(req.getPortletSettings().getTitle(req.getLocale(),
	req.getClient()));
   }

   private PortletService service = null;
   private ThreadGroup threadG = null;
}
