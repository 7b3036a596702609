/*
 * Serves dashboard HTTP requests on top of the Pluto portal. isDashboardRequest decides from the
 * URI whether a request belongs here, and processRequest parses the dashboard name and type from
 * the URI. processRequest then either hands a portlet action to the container or renders a portlet
 * dashboard or a viewsheet dashboard. init must run first: it stores the servlet config that
 * processRequest and destroy use, starts Pluto's ServiceManager, points the portal servlet paths
 * at the dashboard URI, sets up the logger and initializes the shared portlet container. destroy
 * shuts the container and services down again, but only if the container was initialized.
 */
package fendato.sree.web.dashboard.pluto;

import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.ViewsheetEntry;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.sree.web.RepletService;
import fendato.sree.web.dashboard.Dashboard;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.DashboardService;
import fendato.sree.web.dashboard.DashboardUtil;
import fendato.sree.web.dashboard.PortletDashboard;
import fendato.sree.web.dashboard.VSDashboard;
import fendato.uql.asset.AssetEntry;
import fendato.util.Tool;

import java.io.IOException;
import java.security.Principal;
import java.util.Properties;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.pluto.PortletContainer;
import org.apache.pluto.PortletContainerException;
import org.apache.pluto.om.window.PortletWindow;
import org.apache.pluto.portalImpl.aggregation.RootFragment;
import org.apache.pluto.portalImpl.core.PortalControlParameter;
import org.apache.pluto.portalImpl.core.PortalEnvironment;
import org.apache.pluto.portalImpl.core.PortalURL;
import org.apache.pluto.portalImpl.core.PortletContainerEnvironment;
import org.apache.pluto.portalImpl.core.PortletContainerFactory;
import org.apache.pluto.portalImpl.factory.FactoryAccess;
import org.apache.pluto.portalImpl.services.ServiceManager;
import org.apache.pluto.portalImpl.services.config.Config;
import org.apache.pluto.portalImpl.services.config.ConfigService;
import org.apache.pluto.portalImpl.services.config.ConfigServiceImpl;
import org.apache.pluto.portalImpl.services.factorymanager.FactoryManager;
import org.apache.pluto.portalImpl.services.log.Log;
import org.apache.pluto.portalImpl.servlet.ServletObjectAccess;
import org.apache.pluto.portalImpl.util.Parameters;
import org.apache.pluto.services.log.Logger;

/**
 * 
 * This is a dashboard service implementation that uses Pluto for the underlying
 * portal management.
 *
 */
public class PlutoDashboardService implements DashboardService {
   /**
    * @param request the HTTP request.
    * @return true if the request should be handled by this dashboard service.
    */
   public boolean isDashboardRequest(HttpServletRequest request) {
      // Any URI that starts with dashboard.uri followed by "/" matches, but for a resource
      // (op=Resource). With the default, "/sree/dashboard/x" matches but "/sree/dashboard" does
      // not.
      String dashboarduri = SreeEnv.getProperty("dashboard.uri", "/sree/dashboard") + "/";
      String uri = request.getRequestURI();
      // Pattern.matches needs the whole URI to match, so the prefix must start the URI; the
      // optional tail also lets the bare "/sree/dashboard/" match.
      String reg = dashboarduri + "(?:.*)?";
      boolean match = Pattern.matches(reg, uri);

      // the scripts and images a portlet's page loads from its own URI are the servlet's
      return match && !"resource".equalsIgnoreCase(request.getParameter("op"));
   }

   /**
    * Process a dashboard request.
    */
   public void processRequest(HttpServletRequest request,
                              HttpServletResponse response)
         throws IOException, ServletException
   {
      // setup response content type
      String charset = SreeEnv.getProperty("html.character.encode", "utf-8");
      String type = CONTENT_TYPE;

      // An empty encoding property gives plain "text/html"; the default gives "text/html;
      // charset=utf-8".
      if(charset.length() > 0) {
         type += "; charset=" + charset;
      }

      response.setContentType(type);

      // setup portal environment
      PortalEnvironment env = new PortalEnvironment(request, response, config);
      HttpSession session = request.getSession(true);
      // The session is created if absent; the principal is null for a request with no logged-in
      // user, and that null is still passed on as the current user.
      Principal principal = (Principal) session.getAttribute("sree.security.principal");

      DashboardUtil.setCurrentUser(principal);

      String requestURI = request.getRequestURI();
      String resetDahboardParam="&resetdashboard=true";
      request.setAttribute("User-Agent", request.getHeader("User-Agent"));
      // The attribute is the string "true" only when the raw URI ends with "&resetdashboard=true";
      // it is stored as a String, not a Boolean.
      request.setAttribute("resetdashboard", ""+requestURI
                            .substring(requestURI.length() - resetDahboardParam.length())
                           .equals(resetDahboardParam));
      // Drops the dashboard URI and its slash, so "/sree/dashboard/xxxxxxSales&type=u/sub" becomes
      // "xxxxxxSales&type=u/sub"; the next step cuts it to "xxxxxxSales&type=u".
      String uri = requestURI.substring(
            SreeEnv.getProperty("dashboard.uri", "/sree/dashboard").length() + 1);

      // remove sub path if present
      int idx = -1;

      if((idx = uri.indexOf("/")) != -1) {
         uri = uri.substring(0, idx);
      }

      // parse dashboard name and type (user or admin)
      idx = uri.indexOf("&type=");
      // The type is the single character after "&type=", here "u". If "&type=" is missing, idx is
      // -1 and the name substring below throws outside any try block.
      String dtype = uri.substring(idx + 6, idx + 7);
      // The name is the text from index 6 up to "&type="; the %5B and %5D escapes are turned back
      // into brackets before byteDecode, giving "Sales".
      String dname = Tool.byteDecode(uri.substring(6, idx).replaceAll("%5B", "[").
                                     replaceAll("%5D", "]"));
      // The key joins name and type, as in "Sales:u", so a user dashboard and a global one with
      // the same name stay distinct.
      String dkey = dname + ":" + dtype;

      DashboardUtil.setCurrentDashboard(dkey);
      PortalURL purl = env.getRequestedPortalURL();
      PortalControlParameter param = new PortalControlParameter(purl);
      // A window here means the portal URL carries an action for one portlet, and that request is
      // handled as an action rather than rendered.
      PortletWindow window = param.getPortletWindowOfAction();

      // process portlet action request
      if(window != null) {
         try {
            HttpServletRequest servletRequest =
               ServletObjectAccess.getServletRequest(request, window);
            // The wrapped request carries the window id so the portlet side can tell which window
            // the action targets.
            servletRequest.setAttribute("windowId", window.getId());
            PortletContainer container =
               PortletContainerFactory.getPortletContainer();
            container.processPortletAction(
               window,
               servletRequest,
               ServletObjectAccess.getServletResponse(response));
         }
         catch(Exception ex) {
            // A broken pipe means the client went away, so it is logged only at debug level.
            if(!Tool.isBrokenPipeException(ex)) {
               log.error(ex);
            }
            else {
               log.debug(ex.toString());
            }
         }

         // Action requests end here and never fall through to the dashboard lookup and rendering
         // below.
         return;
      }

      try {
         // fetch the dashboard by name
         DashboardRegistry registry = null;
         Dashboard dash = null;

         // Type "u" reads the user's own registry; every other type reads the global registry.
         // Only the user path needs a principal.
         if(dtype.equals("u")) {
            // With type "u" and no principal, dash stays null and the error page below is shown.
            if(principal != null) {
               registry = DashboardRegistry.getRegistry(principal.getName());
               dash = registry.getDashboard(dname);
            }
         }
         else {
            registry = DashboardRegistry.getRegistry();
            dash = registry.getDashboard(dname);
         }

         if(dash == null) {
            // The name comes from the URI, so it is HTML-encoded before it goes into the error
            // page.
            HTMLUtil.showError("Dashboard is null, name: " + encodeHTML(dname),
                               response);
            return;
         }

         String dashtype = dash.getType();

         // render the portlet response
         if(dashtype.equals("portlet")) {
            // The cast relies on the "portlet" type string going with PortletDashboard, whose
            // getType returns exactly that.
            PortletDashboard pdash = (PortletDashboard) dash;
            RootFragment root = pdash.getRootFragment();

            request.setAttribute("dashboardname", dname);

            // The root is null when the dashboard's portal XML could not be built in parseXML, and
            // then nothing is rendered.
            if(root != null) {
               root.service(request, response);
            }
         }
         else if(dashtype.equals("vs")) {
            // fetch the viewsheet
            VSDashboard vsdash = (VSDashboard) dash;
            ViewsheetEntry vs = vsdash.getViewsheet();

            if(vs != null) {
               // Rebuilds the viewsheet as an asset entry so both its path and its encoded
               // identifier can be passed on.
               AssetEntry entry = AssetEntry.createAssetEntry(
                  vs.getIdentifier());
               String vsowner = vs.getOwner();
               PortalThemesManager mgr = PortalThemesManager.getManager();
               String theme = mgr.getColorScheme();

               HttpServiceRequest req =
                  new HttpServiceRequest(request);
               HttpServiceResponse resp =
                  new HttpServiceResponse(response);

               req.setParameter("op", "flashMovie");
               // The movie name carries the theme, so a color scheme "blue" asks for
               // ExploreView_blue.swf.
               req.setParameter("name", "/fendato/fl/gui/vs/ExploreView_" +
                  theme + ".swf");
               req.setParameter("path", entry.getPath());
               req.setParameter("isDashboard", "true");
               req.setParameter("identifier", Tool.byteEncode(entry.toIdentifier()));
               req.setParameter("theme", theme);
               req.setParameter("fontFamily", mgr.getFontFamily());

               if(vsowner != null) {
                  req.setParameter("owner", vsowner);
               }

               // The viewsheet is served by the replet service as a "flashMovie" request through
               // wrappers of the original request and response.
               RepletService.getRepletService().processRequest(req, resp);
            }
         }
      }
      catch(Throwable e) {
         // Any failure during lookup or rendering is only logged, so the client may get a partial
         // or empty page.
         log.error(e);
      }
   }

   /**
    * Initialize the dashboard service.
    */
   public synchronized void init(ServletConfig config)
         throws ServletException
   {
      if(initialized) {
         return;
      }

      // The flag is set before any work, so a failed init is not run again on a later call;
      // synchronized keeps two callers from both passing the check.
      initialized = true;

      this.config = config;
      // This static field hands the same config to DashboardRegistry.
      DashboardRegistry.servletConfig = config;

      // initialize Pluto portal
      try {
         ServletContext context = config.getServletContext();

         // Missing config or data directories are logged but do not stop initialization.
         if(context.getResource("/WEB-INF/config") == null) {
            SreeLog.print("The WEB-INF/config directory is missing. The dashboard"
                         + " component will not function without these files.",
                         SreeLog.ERROR);
         }

         if(context.getResource("/WEB-INF/data") == null) {
            SreeLog.print("The WEB-INF/data directory is missing. The dashboard"
                         + " component will not function without these files.",
                         SreeLog.ERROR);
         }

         ServiceManager.init(config);
      }
      catch(Throwable t) {
         t.printStackTrace();
         throw new ServletException(t);
      }

      try {
         // postInit runs only after ServiceManager.init succeeded, because the first failure is
         // rethrown as a ServletException.
         ServiceManager.postInit(config);
      }
      catch(Throwable t) {
         throw new ServletException(t);
      }

      ConfigServiceImpl imp = (ConfigServiceImpl)
           ServiceManager.getService(ConfigService.class);
      String surl = SreeEnv.getProperty("dashboard.uri", "/sree/dashboard");
      String scontext = SreeEnv.getProperty("dashboard.context", "/sree");
      // Makes the servlet path relative to the context, as SreeConfigService does. For example,
      // "/sree/dashboard" with "/sree" gives "/dashboard"; a uri outside the context (the web
      // app at the root) is kept.
      if(surl.startsWith(scontext)) {
         surl = surl.substring(scontext.length());
      }

      if(imp == null) {
         // Without a config service the method returns before the servlet paths, the logger and
         // the container are set up.
         return;
      }

      // point the portal servlet paths at the dashboard uri
      Parameters params = imp.getParameters();

      if(params != null) {
         // Both the insecure and the secure servlet paths get the same context-relative dashboard
         // path.
         params.setString("servlet.insecure", surl);
         params.setString("servlet.secure", surl);
      }

      // setup log
      log = Log.getService().getLogger(getClass());

      // The container comes from a factory and is shared, so if it is already initialized the
      // setup below is skipped.
      if(PortletContainerFactory.getPortletContainer().isInitialized()) {
         return;
      }

      // The container name falls back to "pluto" when the portal config does not set it.
      String containerUniqueName =
         Config.getParameters().getString("portletcontainer.uniquename", "pluto");

      // Prepare PortletContainerEnvironment
      PortletContainerEnvironment env = new PortletContainerEnvironment();

      // Set up the Container Services
      env.addContainerService(Log.getService());
      env.addContainerService(FactoryManager.getService());
      env.addContainerService(
         FactoryAccess.getInformationProviderContainerService());
      env.addContainerService(
         FactoryAccess.getDynamicTitleContainerService());

      // Check for buffer
      boolean supportsBuffering =
         "yes".equalsIgnoreCase(
            Config.getParameters()
               .getString(CONTAINER_SUPPORTS_BUFFERING));
      Properties properties = new Properties();
      properties.put(
         CONTAINER_SUPPORTS_BUFFERING,
         new Boolean(supportsBuffering));

      // Initialize Portlet Container
      try {
         PortletContainerFactory.getPortletContainer().init(
            containerUniqueName,
            config,
            env,
            properties);
      }
      catch(PortletContainerException exc) {
         throw new ServletException(exc);
      }
   }

   /**
    * Release resources used by this object.
    */
   public void destroy() {
      try {
         // If the container was never initialized, there is nothing to shut down and services are
         // left alone.
         if(!PortletContainerFactory.getPortletContainer()
            .isInitialized())
         {
            return;
         }

         // The container is shut down before the services it was given in init are destroyed.
         PortletContainerFactory.getPortletContainer().shutdown();

         ServiceManager.destroy(config);

         System.gc();
      }
      catch(Throwable t) {
         // Shutdown errors are printed and not rethrown, so destroy always returns normally.
         t.printStackTrace();
      }
   }

   /**
    * Encode plain text for inclusion in an HTML page.
    */
   private static String encodeHTML(String text) {
      // A null name gives null; otherwise "<a&b>" becomes "&lt;a&amp;b&gt;".
      if(text == null) {
         return null;
      }

      StringBuilder sb = new StringBuilder(text.length());

      for(int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);

         switch(c) {
         case '<': sb.append("&lt;"); break;
         case '>': sb.append("&gt;"); break;
         case '&': sb.append("&amp;"); break;
         case '"': sb.append("&quot;"); break;
         case '\'': sb.append("&#39;"); break;
         default: sb.append(c);
         }
      }

      return sb.toString();
   }

   /**
    * Base content type; processRequest adds the charset to it.
    */
   private static String CONTENT_TYPE = "text/html";
   private static String CONTAINER_SUPPORTS_BUFFERING =
      "portletcontainer.supportsBuffering";

   /**
    * Set by init and used by processRequest for the portal environment and by destroy.
    */
   private ServletConfig config = null;
   private Logger log = null;
   private boolean initialized = false;
}
