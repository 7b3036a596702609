/*
 * Serves the administrative web console: each GET or POST is wrapped and run on a dedicated thread
 * group bound to the home directory and message catalog, then dispatched on the "op" request
 * parameter. During init the servlet sets system and environment properties, builds a template
 * dictionary backed by the environment properties, and loads handler classes named in a bundled
 * XML file into a map keyed by name. In process, a missing op shows the login page, and editor
 * ops, resources, logos, login and logout are handled inline. Ops supported by the replet, portal
 * or explorer services run as administrative through processReplet, "server_" ops go to the server
 * handler, and other ops go to the handler registered for their prefix. Shared mutable state
 * includes the servlet URI, which is filled lazily from the first request when no init parameter
 * gives it, the cached service array, and the one-time dashboard flag.
 */
package fendato.sree.adm;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.internal.LicenseException;
import fendato.sree.AnalyticRepository;
import fendato.sree.AuditLog;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.AJAXHttpServletRequest;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.HttpServletRequestWrapper;
import fendato.sree.internal.SUtil;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.web.DHTMLPage;
import fendato.sree.web.EditorHandler;
import fendato.sree.web.ExplorerService;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.sree.web.PortalService;
import fendato.sree.web.RepletService;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.sree.web.WebService;
import fendato.sree.web.dashboard.DashboardFactory;
import fendato.sree.web.dashboard.DashboardService;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.GroupedThread;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Servlet for administrative tasks. It handles requests from browsers.
 * Administrative operations can be set using the <tt>op</tt> parameter.
 */
public class AdmServlet extends HttpServlet {
   public AdmServlet() {
   }

    /**
     * Initialize the servlet with the configuration params.
     * @param config servlet configuration.
     * @exception ServletException if failed to initialize.
     */
   public void init(final ServletConfig config) throws ServletException {
      // Must run first so that getServletConfig, which process later relies on for the dashboard
      // setup, returns this config.
      super.init(config);

      // An unsupported JVM fails servlet initialization outright instead of letting later requests
      // fail.
      if(!Tool.passesMinimumSupportedJVM()) {
         throw new ServletException(Tool.getJVMUpgradeMessage());
      }

      SUtil.initSystemProperties(config);
      String home = SUtil.getSreeHome(config);

      // Without a configured home, a "sreehome" directory under the working directory is used and
      // its absolute path is reported on the console.
      if(home == null) {
         home = new File("./sreehome").getAbsolutePath();
         System.out.println("A new sree home is created at " + home);
      }

      // set up the thread group now that sreehome is known
      KeyRing.setKey(threadG, sreehome = home);
      // Binds the catalog getter to the same thread group, so code run through invokeThread sees
      // both the key and the catalog.
      Catalog.setCatalogGetter(threadG, SreeEnv.getCatalogGetter());

      // Property setup runs on the keyed thread group, and any exception is only logged, so init
      // still completes and the scheduler checks below still run.
      Tool.invokeThread(threadG, new Runnable() {
         public void run() {
            try {
               SreeEnv.setProperty("sree.home", sreehome);
               encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
               initConfig(config);
            }
            catch(Exception e) {
               SreeLog.print(e, SreeLog.ERROR);
            }
         }
      });

      // The schedule listener is set up only when the license key property holds a non-empty
      // value.
      if(!"".equals(SreeEnv.getProperty("license.key", "")))
         SUtil.initScheduleListener();

      // start schedule
      if(SreeEnv.getProperty("schedule.auto.start", "true").equals("true") &&
         !"".equals(SreeEnv.getProperty("license.key", "")))
      {
         // The scheduler starts only when schedule.auto.start is "true" (its default) and a
         // license key is present, and it runs on the thread group.
         Tool.invokeThread(threadG, new Runnable() {
            public void run() {
               startScheduler();
            }
         });
      }
   }

   /**
    * Any failure to start the scheduler is logged as a warning and otherwise ignored, so init does
    * not fail because of it.
    */
   private void startScheduler() {
      try {
         SUtil.startScheduler(threadG);
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.WARNING);
      }
   }

   /**
    * Init configuration context.
    * @param config servlet configuration.
    */
   private void initConfig(ServletConfig config) throws Exception {
      // Defaults init.home to the current directory only when no value is already set.
      if(SreeEnv.getProperty("init.home") == null) {
         SreeEnv.setProperty("init.home", ".");
      }

      // The console title comes from the servlet init parameter and falls back to a fixed product
      // title when that parameter is absent.
      String emTitle = config.getInitParameter("report.em.title");

      if(emTitle == null) {
         ReportEnv.setProperty("report.em.title",
                               "Style Report Enterprise Manager");
      }
      else {
         ReportEnv.setProperty("report.em.title", emTitle);
      }

      // When this init parameter is missing, uri stays null and process later sets it from the
      // first request URI.
      uri = config.getInitParameter("replet.adm.servlet");

      if(uri != null) {
         SreeEnv.setProperty("replet.adm.servlet", uri);
      }

      try {
         // The template dictionary falls back to the environment properties for keys it does not
         // hold, and any failure to build it turns into a ServletException.
         dict = new NestedHashtable(SreeEnv.getProperties());
      }
      catch(Throwable exc) {
         SreeLog.print(exc, SreeLog.ERROR);
         throw new ServletException(exc.toString());
      }

      // read handlers file
      initMap();
   }

  /**
    * Handles the Get method
    */
   public void doGet(final HttpServletRequest req,
                     final HttpServletResponse response)
      throws IOException, ServletException
   {
      // the thread group may have been destroyed, recreate it
      if(threadG.isDestroyed()) {
         // Rebuilds the thread group with the same home key and catalog getter that init bound, so
         // later work keeps seeing both.
         this.threadG = new ThreadGroup("ReportServlet");
         KeyRing.setKey(threadG, sreehome);
         Catalog.setCatalogGetter(threadG, SreeEnv.getCatalogGetter());
      }

      // Wraps the request for AJAX handling and runs process on the thread group with the
      // admin-servlet flag set; exceptions are logged, not propagated to the container.
      final AJAXHttpServletRequest req2 = new AJAXHttpServletRequest(req);
      Tool.invokeThread(threadG, new Runnable() {
         public void run() {
            try {
               SUtil.setAdminServlet(true);
               process(req2, response);
            }
            catch(Exception e) {
               SreeLog.print(e, SreeLog.ERROR);
            }
         }
      });
   }

   // intercept report related operations and let the web services handle
   // them, running against the system report repository
   private synchronized WebService[] getAdministrativeServices()
      throws Exception
   {
      // Synchronized and cached, so the services are built once and shared by every request.
      if(services != null) {
         return services;
      }

      // The caller's administrative flag is saved and restored in finally, so building the
      // services as administrative does not leak the flag even on failure.
      boolean oadmin = GroupedThread.isThreadAdministrative();

      try {
         GroupedThread.setThreadAdministrative(true);
         AnalyticRepository aengine = SUtil.getRepletRepository();
         RepletService rservice = RepletService.getRepletService();
         // Order matters: processReplet takes the first service that supports an op, so the replet
         // service wins over the portal and explorer services.
         services = new WebService[] {
            rservice,
            new PortalService(aengine),
            new ExplorerService(aengine, rservice)
         };
      }
      finally {
         GroupedThread.setThreadAdministrative(oadmin);
      }

      return services;
   }

   private boolean isAdministrativeOp(String op) throws Exception {
      // skip scheduler ops, they are not run as administrative
      if(op != null && op.startsWith("scheduler")) {
         return false;
      }

      // Returns true as soon as any cached service supports the op, and false for an op that none
      // of them supports.
      WebService[] services = getAdministrativeServices();

      for(int i = 0; i < services.length; i++) {
         if(services[i].supportsOperation(op)) {
            return true;
         }
      }

      return false;
   }

   protected void process(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException
   {
      // Dashboard setup is tried only on the first request, because initDashboard is set below
      // whether or not the dashboard is available or its init succeeds.
      if(!initDashboard && Tool.isComponentAvailable("Dashboard") &&
         "true".equals(SreeEnv.getProperty("dashboard.enabled")))
      {
         ServletContext context = this.getServletConfig().getServletContext();
         context.setAttribute("context.path", req.getContextPath());

         DashboardService dashboardService = DashboardFactory.getDashboardService();
         // A trailing slash or backslash is stripped, so for example "/apps/sree/" becomes
         // "/apps/sree" before it is compared with the stored config path.
         String realPath = context.getRealPath("");

         if(realPath != null && (realPath.endsWith("/") || realPath.endsWith("\\"))) {
            realPath = realPath.substring(0, realPath.length() - 1);
         }

         // The properties are saved only when the stored path differs, which avoids a write on
         // every restart with an unchanged path.
         if(!SreeEnv.getProperty("dashboard.configpath", "").equals(realPath)) {
            SreeEnv.setProperty("dashboard.configpath", realPath);
            SreeEnv.save();
         }

         try {
            // Errors from dashboard init are logged with a catalog message, and the request
            // carries on.
            dashboardService.init(this.getServletConfig());
         }
         catch(Throwable ex) {
            SreeLog.print(Catalog.getCatalog().getString("dashboard.init.error"), SreeLog.ERROR);
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      initDashboard = true;

      // Uses the encoding read during init, so pages are written with the configured
      // html.character.encode value.
      PrintWriter out = new PrintWriter(new OutputStreamWriter(
          response.getOutputStream(), encode));
      String sessionID = HTMLUtil.getSessionID(req);

      // Remembers the first request URI as the servlet address and publishes it as
      // replet.adm.servlet for links built later.
      if(uri == null) {
         uri = req.getRequestURI();
         SreeEnv.setProperty("replet.adm.servlet", uri);
      }

      // each request fills a copy of its own, as requests run at the same time
      Hashtable dict = (Hashtable) this.dict.clone();
      // The clone taken just above is still a NestedHashtable sharing the same properties, so
      // per-request keys stay private while lookups still fall back to the environment.
      dict.put("SERVLET", uri);
      // SERVLET_PREF is the URI plus the separator returned by getConcat, ready for templates to
      // append further query parameters.
      dict.put("SERVLET_PREF", uri + SUtil.getConcat(uri));
      dict.put("sessionID", sessionID);
      dict.put("html.character.encode",
               SreeEnv.getProperty("html.character.encode", "UTF-8"));

      String enc = SreeEnv.getProperty("html.character.encode", "UTF-8");
      // An empty encoding gives an empty suffix and a plain "text/html" content type, while
      // "UTF-8" gives "text/html; charset=UTF-8".
      String ctype = enc.length() == 0 ? enc : "; charset=" + enc;
      String op = req.getParameter("op");
      String lastOP = null;
      boolean oadmin = false;

      // check whether the op is run as administrative user
      try {
         // Any failure while checking is treated as non-administrative.
         oadmin = isAdministrativeOp(op);
      }
      catch(Exception ex) {
         // ignore error
      }

      // Administrative ops leave the content type and caching headers to the web service that
      // writes their response.
      if(!oadmin) {
         response.setContentType("text/html" + ctype);
         response.setHeader("Cache-Control", "no-cache");
         response.setHeader("Pragma", "no-cache");
      }

      // An Expires date of zero marks every response as already expired.
      response.setDateHeader("Expires", 0);

      // no login page is offered for a non file security provider
      String provider = SreeEnv.getProperty("security.provider");

      if(provider == null ||
         !provider.equals("fendato.sree.security.FileSecurityProvider"))
      {
         dict.put("replet.nosec", "disabled");
      }

      // first time to open.
      if(op == null) {
         // The timestamp is sent with the login form so that login can later measure how long ago
         // the page was served.
         dict.put("lastAction", System.currentTimeMillis() + "");
         HTMLUtil.copyTemplate("/fendato/sree/adm/markup/" + "login.html",
                               out, dict);
         return;
      }

      try {
         // Editor operations are checked before any other op name, so the editor handler claims
         // its ops first.
         if(editorHandler.supportsOperation(op)) {
            editorHandler.process(req, response);
            return;
         }

         // "Deploy" and "Login" match exactly, while "Resource" and "get_logo" match in any letter
         // case.
         if(op.equals("Deploy")) {
            out.println(Catalog.getCatalog().getString("em.adm.wrongURL"));
            out.flush();
            out.close();
            return;
         }
         else if(op.equalsIgnoreCase("Resource")) {
            handlesResource(req, response, dict);
            return;
         }
         else if(op.equalsIgnoreCase("get_logo")) {
            HTMLUtil.getLogo(req, response);
            return;
         }
         else if(op.equals("Login")) {
            // A false result means login has already written the login page again, so nothing more
            // is written here.
            if(!login(req, dict, op, out)) {
               return;
            }

            // A non-empty lastOP replays the operation that was pending when the session timed
            // out, instead of showing the index page.
            lastOP = req.getParameter("lastOP");

            // if the last operation before session timeout is available,
            // goto that operation.
            if(lastOP != null && !lastOP.equals("")) {
               op = lastOP;
            }
            else {
               // These flags and reportEnabled decide which sections the index template shows,
               // based on which components are available.
               if(Tool.isComponentAvailable("Alert")) {
                  dict.put("ALERT_ENABLED", Boolean.TRUE);
               }
               else {
                  dict.remove("ALERT_ENABLED");
               }

               if(Tool.isComponentAvailable("Report") ||
                  Tool.isComponentAvailable("DataWorksheet"))
               {
                  dict.put("SCHEDULE_ENABLED", Boolean.TRUE);
               }
               else {
                  dict.remove("SCHEDULE_ENABLED");
               }

               dict.put("reportEnabled", "" + Tool.isComponentAvailable("Report"));
               HTMLUtil.copyTemplate("/fendato/sree/adm/markup/index.html",out,dict);
            }
         }

         // Reached directly or through a replayed lastOP; the ticket is removed and then the whole
         // session is invalidated before the login page is shown.
         if(op.equals("Logout")) {
            req.getSession(true).removeAttribute("admin.security.ticket");
            req.getSession(true).invalidate();
            dict.put("lastAction", System.currentTimeMillis() + "");
            HTMLUtil.copyTemplate("/fendato/sree/adm/markup/" + "login.html",
                                  out, dict);
            return;
         }

         // The administrative flag is set on the current thread before dispatch, so handlers see
         // whether this op counts as administrative.
         GroupedThread.setThreadAdministrative(oadmin);

         if(!op.equals("Resource") && !HTMLUtil.isValidRequest(req)) {
            invalidRequest(req, response, dict, out, op);
            return;
         }
         else if(oadmin) {
            // op may have been swapped for lastOP, so a final copy is captured; the wrapped
            // request reports the admin principal and that op for the "op" parameter.
            final String op0 = op;

            processReplet(req, response, new HttpServiceRequest(req) {
               public Principal getPrincipal() {
                  return SUtil.getAdminPrincipal(req);
               }

               public String getParameter(String name) {
                  if(name.equals("op")) {
                     return op0;
                  }

                  return super.getParameter(name);
               }
            }, new HttpServiceResponse(response), op);
         }
         else if(op.equals("title")) {
            // Passes the current console title from the report environment to the title template.
            dict.put("report.em.title", ReportEnv.getProperty("report.em.title"));
            HTMLUtil.copyTemplate("/fendato/sree/adm/markup/title.html",out,dict);
         }
         else if(op.startsWith("server_")) {
            // Every op beginning with "server_" goes to the handler chosen by the configured
            // server type.
            serverHandler(req, response, out, op, lastOP);
         }
         else if(op.equalsIgnoreCase("blankPage")) {
            HTMLUtil.copyTemplate("/fendato/sree/adm/markup/blank_page.html",
                                  out, dict);
            return;
         }
         // others
         else {
            // Any remaining op is routed by the prefix before its first underscore.
            otherHandlers(req, response, out, op, lastOP, dict);
         }
      }
      catch(Throwable e) {
         // Although trying to load the repository may fail, the normal functions
         // should be still available.
         SreeLog.print(e, SreeLog.ERROR);

         // A LicenseException is only logged, while other errors are also reported to the client,
         // as an AJAX result or as an HTML error line.
         if(!(e instanceof LicenseException)) {
            SreeLog.print(e, SreeLog.ERROR);

            if(HTMLUtil.isAJAXRequest(req)) {
               HTMLUtil.writeAJAXResult(e, response);
            }
            else {
               error(out, e.toString());
            }
         }
      }

      // Flushes whatever this request wrote through the page writer.
      out.flush();
   }

   /**
    *  Handle resource files.
    */
   private void handlesResource(HttpServletRequest req,
      HttpServletResponse response, Hashtable dict) throws Exception
   {
      // A decoded name with any ".." path segment gets a 404 before any resource is looked up.
      String name = Tool.byteDecode(req.getParameter("name"));

      if(name != null && containsParentSegment(name)) {
         response.sendError(HttpServletResponse.SC_NOT_FOUND);
         return;
      }

      String resName = name;
      boolean isText = false;
      boolean isImage = false;

      String fontFamily = PortalThemesManager.getManager().getFontFamily();
      dict.put("font-family", fontFamily);

      // The content type follows the extension in any letter case: known image types are sent as
      // binary, and scripts, styles and anything else are expanded as text templates.
      if(resName.toLowerCase().endsWith(".gif")) {
         response.setContentType("image/gif");
         isImage = true;
      }
      else if(resName.toLowerCase().endsWith(".jpg")) {
         response.setContentType("image/jpeg");
         isImage = true;
      }
      else if(resName.toLowerCase().endsWith(".png")) {
         response.setContentType("image/png");
         isImage = true;
      }
      else if(resName.toLowerCase().endsWith(".bmp")) {
         response.setContentType("image/bmp");
         isImage = true;
      }
      else if(resName.toLowerCase().endsWith(".js")) {
         response.setContentType("application/x-javascript");
         isText = true;
      }
      else if(resName.toLowerCase().endsWith(".css")) {
         isText = true;
         response.setContentType("text/css");
      }
      else {
         response.setContentType("text/html");
         isText = true;
      }

      if(isImage) {
         // Images are cached privately for html.cache.time seconds, 3600 by default; a non-numeric
         // value makes parseInt throw.
         int htmlCacheTime = Integer.parseInt(
            SreeEnv.getProperty("html.cache.time", "3600"));
         response.setHeader("Cache-Control", "private, max-age=" + htmlCacheTime);
      }

      String type = req.getParameter("type");

      // process portal resource
      if("portal".equals(type)) {
         // Portal resources are processed entirely by HTMLUtil with the request and response
         // wrapped as service objects.
         HTMLUtil.processPortalResource(
            name, dict, new HttpServiceRequest(req),
            new HttpServiceResponse(response));
         return;
      }

      // Text resources go through the writer as templates filled from dict, while binary resources
      // are copied raw to the output stream.
      PrintWriter out = HTMLUtil.getWriter(response);

      try {
         OutputStream out1 = response.getOutputStream();

         if(isText) {
            if(name.indexOf("liveEditorMenu.js") >= 0) {
               // NOCUBE is set only when the editor menu script is requested.
               dict.put("NOCUBE", "true");
            }

            if(name.indexOf("isii_JSTree.js") >= 0 && uri.startsWith("/") &&
               req.getRequestURL().toString().startsWith("https:"))
            {
               String url = req.getRequestURL().toString();
               int index = url.indexOf('/', 8);
               dict.put("SERVLET", url.substring(0, index) + uri);
            }

            HTMLUtil.copyTemplate(name, out, dict);
            out.flush();
         }
         else {
            HTMLUtil.copyResource(name, out1);
         }

         out1.close();
      }
      catch(Throwable exc) {
         // Failures while copying are handed to SUtil along with the resource name.
         SUtil.handleResourceException(exc, name);
      }
   }

   /**
    * Check if a resource name refers to a parent directory.
    */
   private boolean containsParentSegment(String name) {
      // Splits on both separators, so "a/../b" and "a\..\b" each yield a ".." part, while "a..b"
      // stays one part and passes.
      String[] parts = name.split("[/\\\\]");

      for(int i = 0; i < parts.length; i++) {
         if("..".equals(parts[i])) {
            return true;
         }
      }

      return false;
   }

   /**
    * Runs an op through the first administrative service that supports it and renders the result
    * according to the returned code.
    */
   private void processReplet(HttpServletRequest req,
                              HttpServletResponse response,
                              ServiceRequest request,
                              ServiceResponse response2,
                              String op)
   {
      try {
         WebService rservice = null;
         WebService[] services = getAdministrativeServices();

         for(int i = 0; i < services.length; i++) {
            if(services[i].supportsOperation(op)) {
               rservice = services[i];
               break;
            }
         }

         // The returned code decides what is written next, as described by the comment below.
         int val = rservice.processRequest(request, response2);

         // 1 and 2 write the page, 3 means the response is complete
         if(val == 1 || val == 2) {
            response2.setContentType("text/html");
            DHTMLPage root = response2.getDHTMLPage();
            PrintWriter out = HTMLUtil.getWriter(response);

            if(root != null) {
               root.writePage(out);
            }

            out.flush();
            out.close();
         }
         else if(val == 3) {
         }
         else {
            // Any other code gets a themed error page naming the code, written in UTF-8.
            response.setContentType("text/html");
            PrintWriter out = new PrintWriter(new OutputStreamWriter(
                response.getOutputStream(), "UTF8"));

            if(uri == null) {
               uri = req.getRequestURI();
               SreeEnv.setProperty("replet.adm.servlet", uri);
            }

            out.println("<html><head><title>report</title>");
            out.println("<META content=\"text/html; charset=" +
                        SreeEnv.getProperty("html.character.encode", "UTF-8") +
                        "\" http-equiv=\"Content-Type\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + uri +
                        "?op=resource" +
                        "&name=theme%2Ecss&type=portal\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + uri +
                        "?op=resource" +
                        "&name=theme%2Ecss&type=portal&style=true&theme=true\">");
            out.println("</head><body>");
            out.println("Error, unknown response code: " + val);
            out.println("</body></html>");
            out.flush();
            out.close();
         }
      }
      catch(Exception ex) {
         // On failure, getWriter is tried first, and the raw output stream is used instead when
         // getWriter throws IllegalStateException because the stream was already taken.
         SreeLog.print(ex, SreeLog.ERROR);

         try {
            response.setContentType("text/html");
            PrintWriter out = null;

            try {
               out = response.getWriter();
            }
            catch(IllegalStateException exc) {
               out = new PrintWriter(response.getOutputStream());
            }

            if(uri == null) {
               uri = req.getRequestURI();
               SreeEnv.setProperty("replet.adm.servlet", uri);
            }

            out.println("<html><head>");
            out.println("<META content=\"text/html; charset=" +
                        SreeEnv.getProperty("html.character.encode", "UTF-8") +
                        "\" http-equiv=\"Content-Type\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + uri +
                        "?op=resource" +
                        "&name=theme%2Ecss&type=portal\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + uri +
                        "?op=resource" +
                        "&name=theme%2Ecss&type=portal&style=true&theme=true\">");
            out.println("</head><body>");
            // The exception message is HTML-encoded before it goes into the page.
            out.println("<b>" + Tool.encodeHTML(ex.getMessage()) + "</b>");
            out.println("</body></html>");
            out.flush();
            out.close();
         }
         catch(IOException ex2) {
            SreeLog.print(ex2, SreeLog.ERROR);
         }
      }
   }

   // login
   private boolean login(HttpServletRequest req, Hashtable dict,
                         String op, PrintWriter out) throws Exception {
      // The trimmed, decoded name and password are joined as "name:password" and stored as the
      // session ticket before the request is checked; Logout removes this same attribute.
      String admName = Tool.byteDecode(req.getParameter("adminv").trim());
      String passwd = Tool.byteDecode(req.getParameter("passwdv").trim());
      String key = admName + ':' + passwd;
      HttpSession session = req.getSession(true);
      session.setAttribute("admin.security.ticket", key);
      boolean sessionTimeout = false;

      // Timeout if last action time is 5 minutes ago
      String lastActionTime = req.getParameter("lastAction");

      // lastAction holds the millisecond time at which the login page was served.
      if(lastActionTime != null) {
         lastActionTime = lastActionTime.trim();
      }

      if(lastActionTime != null && lastActionTime.length() > 0) {
         // For example, a lastAction of 1,000,000 with the current time at 1,400,000 gives 400,000
         // ms, which exceeds the 300,000 ms limit and counts as a timeout.
         long lastActionTimeLong = Long.parseLong(lastActionTime);
         sessionTimeout = System.currentTimeMillis() - lastActionTimeLong >
            5 * 60 * 1000;
      }

      // Succeeds only when the request is valid and has not timed out; otherwise the login page is
      // written again and false is returned.
      if(HTMLUtil.isValidRequest(req) && !sessionTimeout) {
         return true;
      }

      // session expired or in-valid session. back to login page again.
      dict.put("Login.admin", Tool.byteEncode(admName));
      // The entered name and password are put back in byte-encoded form so the re-shown form is
      // already filled in.
      dict.put("Login.passwd", Tool.byteEncode(passwd));
      String msg;

      if(sessionTimeout) {
         msg = Catalog.getCatalog().getString("em.adm.loginTimeOut");
      }
      else {
         msg = Catalog.getCatalog().getString("em.adm.invalidAdmNameOrPwd");
      }

      // The catalog message is shown in a browser alert, with the text chosen by whether the
      // failure was a timeout or invalid credentials.
      dict.put("ERROR", "<script>alert(\"" + msg + "\")</script>");
      StringBuffer b = new StringBuffer();
      Enumeration plist = req.getParameterNames();

      // Every other parameter is carried forward as a hidden field, while a posted lastOP replaces
      // op, so the original pending op survives repeated failed logins.
      while(plist.hasMoreElements()) {
         String key2 = (String) plist.nextElement();
         String value = req.getParameter(key2);

         if(key2.equals("admin") || key2.equals("passwd") ||
            key2.equals("op") || key2.equals("adminv") ||
            key2.equals("passwdv"))
         {
            continue;
         }
         // if get into fs again,lastOP should be original one,so delete last lastOP
         else if(key2.equals("lastOP")) {
            op = value;
            continue;
         }

         // Names and values are cut at their first double quote by getHiddenValue before being
         // placed inside the quoted attributes.
         b.append("<input type=hidden name=\"" +
                  getHiddenValue(key2) + "\" value=\"" +
                  getHiddenValue(value) + "\">");
      }

      // The op to resume after the next login, which is the original lastOP when one was posted.
      dict.put("lastOP", getHiddenValue(op));
      dict.put("lastParam", b);
      lastActionTime = "" + System.currentTimeMillis();
      dict.put("lastAction", lastActionTime);
      HTMLUtil.copyTemplate("/fendato/sree/adm/markup/login.html",out,dict);
      return false;
   }

   /**
    * Returns the text before the first double quote, so 'ab"cd' becomes "ab"; null and strings
    * without a quote come back unchanged.
    */
   private String getHiddenValue(String str) {
      if(str == null) {
         return str;
      }

      int index1 = str.indexOf("\"");
      return index1 < 0 ? str : str.substring(0, index1);
   }

   // re-login
   private void invalidRequest(HttpServletRequest req,
                               HttpServletResponse response, Hashtable dict,
                               PrintWriter out, String op) throws Exception {
      // AJAX callers get the session-timeout message as their result instead of a login page.
      if(HTMLUtil.isAJAXRequest(req)) {
         String msg = Catalog.getCatalog().getString("em.servlet.sessionTimeout");
         HTMLUtil.writeAJAXResult(msg, response);
         return;
      }

      // back to login page.
      dict.put("lastOP", getHiddenValue(op));
      StringBuffer temp = new StringBuffer();
      Enumeration plist = req.getParameterNames();

      // Credentials and the op parameter are left out, and meeting op=Logout stops the loop, so
      // parameters after it are not carried.
      while(plist.hasMoreElements()) {
         String key = (String) plist.nextElement();
         String value = req.getParameter(key);

         if(key.equals("admin") || key.equals("passwd")) {
            continue;
         }
         else if(key.equals("op") && value.equals("Logout")) {
            break;
         }
         else if(!key.equals("op")) {
            temp.append("<input type=hidden name=\"" +
                        getHiddenValue(key) + "\" value=\"" +
                        getHiddenValue(value) + "\">");
         }
      }

      // The collected fields let the login page resubmit the interrupted request after the user
      // logs in again.
      dict.put("lastParam", temp);
      dict.put("lastAction", System.currentTimeMillis() + "");
      String tag = "/fendato/sree/adm/markup/" + "login.html";
      HTMLUtil.copyTemplate(tag, out, dict);
      out.flush();
      out.close();
   }

   // for distributed/cluster server
   private void serverHandler(HttpServletRequest req,
                              HttpServletResponse response, PrintWriter out,
                              String op, String lastOP) throws Exception {
      // An unset, empty or "servlet" server type uses the "servlet" handler, and any other type
      // uses the "server" handler.
      String type = SreeEnv.getProperty("server.type");
      AdmHandler handler;

      // an empty or servlet type uses the servlet handler
      if((type == null) || type.equals("") || type.equals("servlet")) {
         handler = (AdmHandler) map.get("servlet");
      }
      else {
         handler = (AdmHandler) map.get("server");

         // With a non-servlet type, server_config is refused unless the type is exactly
         // "server_cluster", and the browser is sent back to "server_".
         if(op.equals("server_config") && !type.equals("server_cluster")){
            HTMLUtil.showError("The server type is not servlet.", response);
            out.print("<SCRIPT>location.href=\"" + uri + "?op=server_\"</SCRIPT>");
            out.flush();
            out.close();
            return;
         }
      }

      // A handler name that is not in the map, for example because its class failed to load, ends
      // in an exception that process reports.
      if(handler == null)
         throw new Exception("No such handler: server_" + type);

      // if the last operation before session timeout is available,
      // goto that operation.
      if(lastOP != null && !lastOP.equals("")) {
         // Replays the pending op by presenting lastOP as the op parameter to the handler.
         handler.process(new ChangeOPWrapper(req, lastOP), response);
      }
      else {
         handler.process(req, response);
      }
   }

   private void otherHandlers(HttpServletRequest req,
                              HttpServletResponse response, PrintWriter out,
                              String op, String lastOP, Hashtable dict)
      throws Exception
   {
      // The prefix before the first underscore picks the handler, so "schedule_list" uses
      // "schedule"; an op with no underscore, or starting with one, gets a blank page.
      int index1 = op.indexOf('_');

      if(index1 > 0) {
         String key = op.substring(0, index1);

         // Cluster ops are refused with an error page unless server.type contains "cluster".
         if(key.equals("cluster") &&
            SreeEnv.getProperty("server.type", "").indexOf("cluster") < 0)
         {
            dict.put("em.error.page", Catalog.getCatalog().
               getString("em.admServlet.serverTypeError"));
            HTMLUtil.copyTemplate("/fendato/sree/adm/markup/error_page.html",out, dict);
            return;
         }

         AdmHandler handler = (AdmHandler) map.get(key);

         if(handler != null) {
            // if the last operation before session timeout is available,
            // goto that operation.
            if(lastOP != null && !lastOP.equals("")) {
               // Marks the request so the handler can tell that it is replaying an op after login.
               req.setAttribute("redirectFlag", "true");
               handler.process(new ChangeOPWrapper(req, lastOP), response);
            }
            else {
               handler.process(req, response);
            }
         }
         else {
            // An unknown prefix is logged, and the user gets a themed "Internal error." page.
            SreeLog.print("ERROR: Handler is not available: " + key +
                      ", op is " + op + ".", SreeLog.ERROR);

            if(uri == null) {
               uri = req.getRequestURI();
               SreeEnv.setProperty("replet.adm.servlet", uri);
            }

            out.println("<HTML><head>");
            out.println("<META content=\"text/html; charset=" +
                        SreeEnv.getProperty("html.character.encode", "UTF-8") +
                        "\" http-equiv=\"Content-Type\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + uri +
                        "?op=resource" + "&name=theme%2Ecss&type=portal\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + uri +
                        "?op=resource" +
                        "&name=theme%2Ecss&type=portal&style=true&theme=true\">");
            out.println("</head><BODY>Internal error.</BODY></HTML>");
         }
      }
      else {
         out.println("<HTML><BODY>&nbsp;</BODY></HTML>");
      }
   }

  /**
    * Handles the Post method
    */
   public void doPost(HttpServletRequest req, HttpServletResponse response)
      throws ServletException, IOException
   {
      // POST requests take exactly the same path as GET.
      doGet(req, response);
   }

   private void error(PrintWriter out, String msg) {
      // The message is HTML-encoded before it is written.
      out.println("<h2>Error: " + Tool.encodeHTML(msg) + "</h2>");
   }

   /**
    * Initialize the handlers
    */
   private void initMap()  {
      // The handler definitions are read from the classpath; when the file is missing, map keeps
      // its empty initial table and only an error is logged.
      InputStream input =
         AdmServlet.class.getResourceAsStream(
            "/fendato/sree/adm/handlers.xml");

      if(input == null) {
         ReportLog.print("Handlers file not found", ReportLog.ERROR);
         return;
      }

      SAXParserFactory factory = SAXParserFactory.newInstance();

      try {
         SAXParser saxParser = factory.newSAXParser();
         Handler handler = new Handler();
         saxParser.parse(input, handler);
         // The map is replaced only when the whole file parses; on a parse error it keeps its
         // previous contents.
         map = handler.getHandlers();
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }
   }

   /**
    * Shutdown disposes the data space, stops the scheduler (passing whether schedule.auto.down is
    * "true"), then closes the logs; any exception is only printed.
    */
   public void destroy() {
      try {
         DataSpace.getDataSpace().dispose();
         SUtil.stopScheduler(
            SreeEnv.getProperty("schedule.auto.down", "true").equals("true"));
         SreeLog.dispose();
         AuditLog.dispose();
      } // end try
      catch(Exception exc) {
         exc.printStackTrace();
      }
   }
   /**
    * Hashtable that falls back to the given properties for missing keys.
    */
   class NestedHashtable extends Hashtable {
      /**
       * The properties are read only when a key is missing from the table itself.
       */
      public NestedHashtable(Properties prop) {
         this.prop = prop;
      }

      public Object put(Object key, Object val) {
         // Hashtable rejects null values, so a null is stored as an empty string and templates get
         // "" for it.
         return super.put(key, val == null ? "" : val);
      }

      public Object get(Object key) {
         // Own entries come first, so request-specific keys override environment properties of the
         // same name.
         Object val = super.get(key);

         if(val == null && key instanceof String) {
            val = prop.getProperty((String) key);
         }

         return val;
      }

      Properties prop;
   }

   /**
    * Replace the request op value with actual operation.
    */
   class ChangeOPWrapper extends HttpServletRequestWrapper {
      /**
       * Used to replay a saved op after login, while every other parameter passes through
       * unchanged.
       */
      public ChangeOPWrapper(HttpServletRequest request, String realOP)
         throws IOException {
         super(request);

         this.realOP = realOP;
      }

      public String getParameter(String name) {
         // Only getParameter("op") is replaced; all other names are read from the wrapped request.
         if("op".equals(name)) {
            return realOP;
         }

         return super.getParameter(name);
      }

      String realOP = null;
   }

   // reads the handler definitions from the handlers XML file
   class Handler extends DefaultHandler {
      /**
       * Each "handler" or "controller" element registers a new instance of its class under its
       * name, made with the no-argument constructor; a later entry with the same name replaces an
       * earlier one.
       */
      public void startElement(String namespaceURI, String lName,
                               String qName, Attributes attrs) throws SAXException
      {
         if(qName.equals("handler") || qName.equals("controller")) {
            String key = attrs.getValue("name");
            String className = attrs.getValue("class");

            try {
               Class require = Class.forName(className);
               // A class that fails to load or instantiate is skipped without logging, so its name
               // is simply absent from the map.
               HandlersMap.put(key, require.newInstance());
            } // end try
            catch(Exception exc) {
            } // end catch
         }
      }

      public Hashtable getHandlers() {
         return HandlersMap;
      }

      /**
       * Filled as elements are parsed and handed to the servlet only after the whole document is
       * read.
       */
      private Hashtable HandlersMap = new Hashtable();
   }

   /**
    * Maps handler names, such as "servlet", "server" and op prefixes, to AdmHandler instances
    * loaded from handlers.xml.
    */
   private Hashtable map = new Hashtable();
   /**
    * Servlet URI used in links and templates, from the init parameter or else from the first
    * request that needs it.
    */
   private String uri = null;
   /**
    * Base template dictionary built during init and cloned for each request.
    */
   private Hashtable dict;
   /**
    * Thread group that all request and startup work runs on, recreated in doGet when it has been
    * destroyed.
    */
   private ThreadGroup threadG = new ThreadGroup("ReportServlet");
   private String sreehome;
   /**
    * Character encoding for page writers, read once during init.
    */
   private String encode;
   private EditorHandler editorHandler = new EditorHandler();
   /**
    * Set after the first request so dashboard setup is attempted only once.
    */
   private boolean initDashboard;
   /**
    * Lazily built administrative web services, shared by every request.
    */
   private WebService[] services;
}
