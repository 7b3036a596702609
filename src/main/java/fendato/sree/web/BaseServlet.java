/*
 * Serves GET and POST requests through a shared thread group "ReportServlet", after a background
 * startup has finished, and routes each request to a dashboard service, a few built-in operations
 * or a DHTMLService. init copies the servlet's init parameters into SreeEnv and starts a
 * GroupedThread that clears cache files, initializes components, may bind the asset monitor into
 * an RMI registry, and sets service before raising the volatile started flag. doGet runs process
 * inside threadG, and process polls until started is true before dispatching. destroy disposes
 * shared resources and unexports and unbinds the RMI asset monitor. Every request is wrapped so
 * reverse lookups of the client address go through a shared cache.
 */
package fendato.sree.web;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.ViewsheetService;
import fendato.report.ReportEnv;
import fendato.report.composition.AssetMonitor;
import fendato.report.internal.LicenseException;
import fendato.sree.AuditLog;
import fendato.sree.RepletException;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.HttpServletRequestWrapper;
import fendato.sree.internal.RMICallThread;
import fendato.sree.internal.SUtil;
import fendato.sree.schedule.ScheduleClient;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.dashboard.DashboardFactory;
import fendato.sree.web.dashboard.DashboardService;
import fendato.util.Catalog;
import fendato.util.DataCache;
import fendato.util.DataSpace;
import fendato.util.GroupedThread;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.db.DBConfig;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.SocketException;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;
import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpUtils;

class BaseServlet extends HttpServlet {
   /**
    * Each constructed instance overwrites the static field, so getServlet returns the last
    * instance the container created.
    */
   public BaseServlet() {
      super();
      servlet = this;
   }
   
   /**
    * Returns null until the first instance has been constructed.
    */
   public static Servlet getServlet() {
      return servlet;
   }
   
   /**
    * Override super class method, cache the client ip dns information.
    */
   @Override
   public void service(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException 
   {
      // The wrapper only changes getRemoteHost; HttpServlet.service still picks doGet or doPost
      // from the request method.
      super.service(new DNSCachingRequest(req), res);
   }

   /**
    * Initialize the servlet.
    */
   @Override
   public void init(final ServletConfig config)
      throws ServletException, LicenseException
   {
      // Must come first: getInitParameter and getServletConfig, used later on this servlet, read
      // the config stored here.
      super.init(config);

      // Throwing from init makes the container refuse to put this servlet in service.
      if(!Tool.passesMinimumSupportedJVM()) {
         throw new ServletException(Tool.getJVMUpgradeMessage());
      }

      SUtil.initSystemProperties(config);

      // get and validate sree_home
      String sreeHome = SUtil.getSreeHome(config);

      if(sreeHome == null) {
         throw new ServletException("Unable to determine sree.home");
      }

      // The key and the catalog getter are registered against threadG, which is why work runs
      // inside that group and why doGet and destroy register them again whenever the group has to
      // be recreated.
      KeyRing.setKey(threadG, (this.sreeHome = sreeHome));
      Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      
      // sree.home is set before the init parameters, and the loop skips that key, so an init
      // parameter named sree.home cannot replace the value validated above.
      Tool.invokeThread(threadG, new Runnable() {
         @Override
         public void run() {
            SreeEnv.setProperty("sree.home", sreeHome);

            // set properties specified in the servlet init parameters
            for(Enumeration<?> keys=config.getInitParameterNames();keys.hasMoreElements();) {
               String key = (String) keys.nextElement();

               if(!key.equals("sree.home")) {
                  SreeEnv.setProperty(key, getInitParameter(key));
               }
            }

            // The slow startup work runs on its own thread so init can return; process blocks
            // requests until this thread sets started.
            new fendato.util.GroupedThread() {
               @Override
               public void run() {
               try {
                  // remove stale cache files
                  if("true".equals(SreeEnv.getProperty("replet.cache.clean", "true"))) {
                     Tool.clearCacheFiles();
                  }

                  try {
                     SUtil.initComponents();
                     // The RMI asset monitor is set up only when this component is available;
                     // otherwise nothing is bound and destroy has no name to unbind.
                     final String full = "DataWorksheet";

                     if(Tool.isComponentAvailable(full)) {
                        setupRMIAssetMonitor();
                     }
                  }
                  catch(LicenseException lex) {
                     SreeLog.print(lex, SreeLog.ERROR);
                     service = DHTMLService.getDHTMLService();
                     throw lex;
                  }

                  // Reached only when initComponents succeeded; if any other exception escapes,
                  // service stays null and defaultProcess answers with its license page.
                  service = DHTMLService.getDHTMLService();
               }
               catch(Throwable ex) {
                  SreeLog.print(ex, SreeLog.ERROR);
               }

               // Set after success and after failure alike, so requests are never held back
               // forever by a failed startup.
               started = true;
               }
            }.start();
         }
      });
      
      // Read once here; isFlashXMLOperation treats every request as HTTPS when this is true.
      sslEnabled = "true".equals(SreeEnv.getProperty("ssl.enabled", "false"));

      // Both the schedule listener and the auto-started scheduler need a non-empty license.key
      // property; the scheduler also needs schedule.auto.start to be "true" (its default).
      if(!"".equals(SreeEnv.getProperty("license.key", ""))) {
         SUtil.initScheduleListener();
      }

      if(SreeEnv.getProperty("schedule.auto.start", "true").equals("true") &&
         !"".equals(SreeEnv.getProperty("license.key", "")))
      {
         // auto start scheduler in a separate thread
         Tool.invokeThread(threadG, new Runnable() {
            public void run() {
               startScheduler();
            }
         });
      }
   }

   /**
    * Start schedule server.
    */
   private void startScheduler() {
      // A scheduler that fails to start is only logged as a warning, so servlet startup carries
      // on.
      try { SUtil.startScheduler(threadG); }
      catch(Exception ex) { SreeLog.print(ex, SreeLog.WARNING); }
   }

   /**
    * HttpServlet get method.
    */
   @Override
   public void doGet(final HttpServletRequest req,
      final HttpServletResponse res) throws IOException, ServletException
   {
      // A destroyed group cannot take new threads, so a fresh one with the same name is made and
      // given the key and catalog getter again, the same steps destroy uses.
      if(threadG.isDestroyed()) {
         threadG = new ThreadGroup("ReportServlet");
         KeyRing.setKey(threadG, sreeHome);
         Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      }

      // Any Exception from process, including ones thrown by admin checks or restart, is logged
      // and turned into a small HTML page that shows the HTML-encoded exception message.
      Tool.invokeThread(threadG, new Runnable() {
         public void run() {
            try {
               process(req, res);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);

               try {
                  res.setContentType("text/html");

                  PrintWriter out = null;

                  // getWriter throws IllegalStateException once the output stream has been taken,
                  // so the page is then written through a PrintWriter on that stream.
                  try {
                     out = res.getWriter();
                  }
                  catch(IllegalStateException exc) {
                     out = new PrintWriter(res.getOutputStream());
                  }

                  // Stylesheet links point at the replet.adm.servlet property, or this request's
                  // URI when unset, and fetch the theme CSS through op=resource.
                  String servletName = new String(SreeEnv.getProperty(
                     "replet.adm.servlet", req.getRequestURI()));

                  out.println("<html><head>");
                  out.println("<META content=\"text/html; charset=" +
                     SreeEnv.getProperty("html.character.encode", "UTF-8") +
                     "\" http-equiv=\"Content-Type\">");
                  out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                     "?op=resource&name=theme%2Ecss&type=portal\">");
                  out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                              "?op=resource" +
                              "&name=theme%2Ecss&type=portal&style=true" +
                              "&theme=true\">");
                  out.println("</head><body>");
                  out.println("<b>" + Tool.encodeHTML(ex.getMessage()) + "</b>");
                  out.println("</body></html>");
                  out.flush();
                  out.close();
               }
               catch(IOException exc) {
                  SreeLog.print(exc, SreeLog.ERROR);
               }
            }
         }
      });
   }

   /**
    * HttpServlet post method.
    */
   @Override
   public void doPost(HttpServletRequest req, HttpServletResponse res)
      throws ServletException, IOException
   {
      // POST goes through exactly the same path as GET.
      doGet(req, res);
   }

   /**
    * Process parameters.
    */
   protected void process(HttpServletRequest req, HttpServletResponse res)
      throws Exception
   {
   	// Polls every 50 ms until the startup thread sets started; an interrupt is swallowed, so the
   	// wait continues regardless.
   	try {
	      // do not process http request until initialization is complete
	      while(!started) {
	         try {
	         	// waits 50 mills
					Thread.sleep(50);
	         }
 	         catch(InterruptedException ex) {
	         }
	      }

   	   // Returns here on success; only a SocketException is looked at below, every other exception
   	   // goes up to doGet's error page.
   	   defaultProcess(req, res);
			return;
		}
		catch(SocketException ex) {
			// this can occur when the client closes the connection before
			// the service has finished writing its output.
			// if this message matches, return normally, otherwise throw it
			// again
			if(ex.getMessage() != null &&
				ex.getMessage().startsWith("Connection reset by peer: socket write error")) {
				// A client that closed the connection mid-write is treated as normal completion;
				// any other socket error is rethrown.
				return;
			}
			else {
				throw ex;
			}
		}
   }

   /**
    * Called when the Servlet is finished with.
    */
   @Override
   public void destroy() {
      // A first round of disposal runs on the container's thread; a second, which also cancels
      // grouped threads and removes the RMI binding, runs inside threadG below.
      try {
         if(dashboardService != null && dashboardInitialized) {
            dashboardService.destroy();
         }

         DataSpace.getDataSpace().dispose();
         SUtil.stopScheduler(SreeEnv.getProperty("schedule.auto.down", "true").equals("true"));
         SreeLog.dispose();
         AuditLog.dispose();
      }
      catch(Throwable ex) {
         ex.printStackTrace();
      }

      // Same recreation as in doGet, so invokeThread is handed a group that can still start
      // threads.
      if(threadG.isDestroyed()) {
         threadG = new ThreadGroup("ReportServlet");
         KeyRing.setKey(threadG, sreeHome);
         Catalog.setCatalogGetter(threadG, UserEnv.getCatalogGetter());
      }

      Tool.invokeThread(threadG, new Runnable() {
         public void run() {
            try {
               if(dashboardService != null && dashboardInitialized) {
                  dashboardService.destroy();
               }

               DataSpace.getDataSpace().dispose();
               SUtil.stopScheduler(SreeEnv.getProperty(
                  "schedule.auto.down", "true").equals("true"));
               GroupedThread.cancelAll();
               SreeLog.dispose();
               AuditLog.dispose();
            }
            catch(Exception ex) {
               ex.printStackTrace();
            }

            // asset monitor bound to remote registry?
            ViewsheetService engine = ViewsheetEngine.getViewsheetEngine();

            // Only an engine that is an AssetMonitor may have been exported; unexportObject with
            // true forces removal even if remote calls are in progress.
            if(engine instanceof AssetMonitor) {
               try {
                  UnicastRemoteObject.unexportObject((AssetMonitor) engine, true);

                  // Has root asset server already been bound?
                  if(assetMonitorBound) {
                     // Builds the same port and name as setupRMIAssetMonitor, so the name bound
                     // there is the one unbound here; this is skipped when no bind ever succeeded.
                     int rmiPort = Integer.parseInt(
                       SreeEnv.getProperty("dataChange.rmi.port", "1099"));
                     String url = "//localhost:" + rmiPort + "/DataChangeServer";

                     // is there a RMI registry at specified location?
                     RMICallThread rmiCallThread = new RMICallThread();
                     Registry registry = null;
                     registry = rmiCallThread.getRegistry("localhost", rmiPort, 15000);

                     if(registry != null) {
                        rmiCallThread.unbind(url, 15000);
                     }
                  }
               }
               catch(Exception ex) {
                  ex.printStackTrace();
               }
            }
         }
      });
   }

   /**
    * ServiceSelector processing requests.
    */
   public void defaultProcess(HttpServletRequest req, HttpServletResponse res)
      throws IOException, ServletException
   {
      // getDashboardService initializes the dashboard once, on the first request; dashboard
      // requests are served only if that succeeded, else they get a page with the
      // dashboard.init.error catalog text.
      DashboardService dashboardService = getDashboardService(req);

      if(dashboardService != null && dashboardService.isDashboardRequest(req)) {
         if(dashboardInitialized) {
            try {
               dashboardService.processRequest(req, res);
            }
            catch(Error ex) {
               SreeLog.print(ex, SreeLog.ERROR);
               throw ex;
            }
         }
         else {
            try {
               res.setContentType("text/html");

               PrintWriter out = null;

               try {
                  out = res.getWriter();
               }
               catch(IllegalStateException exc) {
                  out = new PrintWriter(res.getOutputStream());
               }

               String servletName = new String(SreeEnv.getProperty(
                  "replet.adm.servlet", req.getRequestURI()));

               out.println("<html><head>");
               out.println("<META content=\"text/html; charset=" +
                  SreeEnv.getProperty("html.character.encode", "UTF-8") +
                  "\" http-equiv=\"Content-Type\">");
               out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                  "?op=resource&name=theme%2Ecss&type=portal\">");
               out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                           "?op=resource" +
                           "&name=theme%2Ecss&type=portal&style=true" +
                           "&theme=true\">");
               out.println("</head><body>");
               out.println(Catalog.getCatalog().getString("dashboard.init.error"));
               out.println("</body></html>");
               out.flush();
               out.close();
            }
            catch(IOException exc) {
               SreeLog.print(exc, SreeLog.ERROR);
            }
         }
      }
      else {
         // Everything that is not a dashboard request is wrapped in the service request and
         // response types and handled by the four-argument process.
         process(req, res, new HttpServiceRequest(req),
            new HttpServiceResponse(res));
      }
   }

   /**
    * True only when the request counts as HTTPS (ssl.enabled, an https URL, or __https__=true),
    * the browser is IE per HTMLUtil.isIE, and op is one of the listed values; adhoc and olap
    * ignore case, the rest must match exactly, so op=Viewsheet over HTTPS from IE gives false.
    */
   protected boolean isFlashXMLOperation(String op, HttpServiceRequest req) {
      String action = req.getParameter("operation");
      HttpServletRequest hreq = req.getRequest();
      String requestURL = HttpUtils.getRequestURL(hreq).toString();
      boolean isHttps = sslEnabled || 
         requestURL.toLowerCase().startsWith("https:") || 
         "true".equals(req.getParameter("__https__"));
      boolean isIE = HTMLUtil.isIE(hreq);
      boolean xml = isHttps && isIE && 
         ("adhoc".equalsIgnoreCase(op) || "olap".equalsIgnoreCase(op) ||
         "asset".equals(op) || "flash".equals(op) ||
         "viewsheet".equals(op) || "movie".equals(op) ||
          "viewsheetweb".equals(op));

      return xml;
   }

   /**
    * ServiceSelector processing requests.
    */
   protected void process(HttpServletRequest request,
      HttpServletResponse response, HttpServiceRequest req,
      HttpServiceResponse res) throws IOException, ServletException
   {
      // The principal is tied to the current thread before any work, so code running later on this
      // thread can look it up through KeyRing.
      String op = req.getParameter("op");
      String output_type = req.getParameter("outtype");

      // Listed operations and exported output skip the no-cache headers; outtype counts as
      // exported when it is non-empty and not "REPORT"; op must be non-null, so op missing with
      // outtype=PDF still gets the no-cache headers.
      KeyRing.setPrincipal(Thread.currentThread(), req.getPrincipal());

      // don't emit no cache headers on download and other resource operations
      if(op != null && (op.equals("Resource") || op.indexOf("PDF") >= 0 ||
         op.equals("Export") || op.equalsIgnoreCase("ImageFile") ||
         isFlashXMLOperation(op, req) ||
         op.equals("Report") || op.equals("resetcluster") ||
         // check if it is an exported report
         (output_type != null && !output_type.equals("REPORT") &&
         output_type.length() != 0)))
      {
         // resetcluster requires an administrator, since checkAdmin throws IOException otherwise;
         // it then overwrites and saves the database configuration from request parameters, clears
         // the DataSpace and returns without calling the service.
         if(op.equals("resetcluster")) {
            checkAdmin(request, req.getPrincipal());
            DBConfig dbConfig = DBConfig.getDBConfig();
            dbConfig.setRequiresLogin(request.getParameter("login"));
            dbConfig.setUser(Tool.byteDecode(request.getParameter("user")));
            dbConfig.setPassword(Tool.byteDecode(request.getParameter("pw")));
            dbConfig.setDatabase(request.getParameter("database"));
            dbConfig.setURL(Tool.byteDecode(request.getParameter("url")));
            dbConfig.setIsolationLevel(request.getParameter("ilevel"));
            dbConfig.setDriver(request.getParameter("driver"));
            dbConfig.set("dataspace.class", request.getParameter("class"));
            dbConfig.set("dataspace.type", request.getParameter("type"));
            dbConfig.save();
            DataSpace.clear();
            return;
         }
      }
      else {
         // Expires set to 0 together with the two no-cache headers keeps browsers from reusing
         // interactive pages.
         response.setHeader("Cache-Control", "no-cache");
         response.setHeader("Pragma", "no-cache");
         response.setDateHeader("Expires", 0);
      }

      // Built-in operations are tried before the service; they return true once they have written
      // the whole response.
      if(processBuiltinOps(request, response, req, res, op)) {
         return;
      }

      defaultProcess(request, response, req, res);
      // Drops the page reference once defaultProcess has written it.
      res.setDHTMLPage(null);
   }

   public void defaultProcess(HttpServletRequest request,
      HttpServletResponse response, ServiceRequest req, ServiceResponse res)
      throws IOException, ServletException
   {
      try {
         KeyRing.setPrincipal(Thread.currentThread(), req.getPrincipal());

         // service is still null when startup never obtained the DHTMLService; a fixed page about
         // an invalid license key is written instead of processing.
         if(service == null) {
            response.setContentType("text/html");

            PrintWriter out = new PrintWriter(new
               OutputStreamWriter(response.getOutputStream(), "UTF8"));

            String servletName = new String(
               SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI()));
            out.println("<html><head><title>report</title>");
            out.println("<META content=\"text/html; charset=" +
               SreeEnv.getProperty("html.character.encode", "UTF-8") +
               "\" http-equiv=\"Content-Type\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
               "?op=resource&name=theme%2Ecss&type=portal\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                        "?op=resource" +
                        "&name=theme%2Ecss&type=portal&style=true" +
                        "&theme=true\">");
            out.println("</head><body>");

            out.println("The license key is invalid or expired.<br>" +
               "Please obtain a valid license key from Example Corp, " +
               "and update the server using Enterprise Manager.");
            out.println("</body></html>");
            out.flush();
            out.close();
            return;
         }

         // Return codes: 1 or 2 mean a DHTML page to write, 3 means the service already wrote its
         // own output, anything else gives an error page showing the code.
         int retval = service.processRequest(req, res);

         if(retval == 1 || retval == 2) {
            res.setContentType("text/html");
            DHTMLPage page = res.getDHTMLPage();
            String op = req.getParameter("op");

            // An olap request that produced no page gets no body at all.
            if(op != null && op.equals("olap") && page == null) {
               return;
            }

            PrintWriter out = new PrintWriter(new
               OutputStreamWriter(response.getOutputStream(), "UTF8"), true);

            if(page != null) {
               // Requests whose action or __action__ is creationRepletParameters use the
               // three-argument writePage with true and false; others use the default writePage.
               if("creationRepletParameters".equals(req.getParameter("action")) ||
                  "creationRepletParameters".equals(req.getParameter("__action__")))
               {
                  page.writePage(out, true, false);
               }
               else {
                  page.writePage(out);
               }
            }

            out.flush();
            out.close();
         }
         else if(retval == 3) {
            // nothing more to write
         }
         else {
            response.setContentType("text/html");

            PrintWriter out = new PrintWriter(new
               OutputStreamWriter(response.getOutputStream(), "UTF8"));

            String servletName = new String(
               SreeEnv.getProperty("replet.adm.servlet", request.getRequestURI()));

            out.println("<html><head><title>report</title>");
            out.println("<META content=\"text/html; charset=" +
               SreeEnv.getProperty("html.character.encode", "UTF-8") +
               "\" http-equiv=\"Content-Type\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
               "?op=resource&name=theme%2Ecss&type=portal\">");
            out.println("<LINK rel=\"stylesheet\" href=\"" + servletName +
                        "?op=resource" +
                        "&name=theme%2Ecss&type=portal&style=true" +
                        "&theme=true\">");
            out.println("</head><body>");
            out.println("Error, unknown response code: " + retval);
            out.println("</body></html>");
            out.flush();
            out.close();
         }
      }
      catch(RepletException ex) {
         // RepletException is wrapped so callers only see the servlet exception types in the
         // signature.
         throw new ServletException(ex);
      }
   }

   private boolean processBuiltinOps(HttpServletRequest request,
      HttpServletResponse response, ServiceRequest req, ServiceResponse res,
      String op) throws IOException
   {
        // While a restart is in progress, every request, whatever its op, gets a page that reloads
        // itself; html.retry.interval is floored at 500, so "200" gives 500 and the default "2000"
        // stays 2000; a non-numeric value throws NumberFormatException.
        if(restarting) {
           String period = SreeEnv.getProperty("html.retry.interval", "2000");
           int delay = Math.max(Integer.parseInt(period), 500);
           // The restart message is looked up in the catalog for the request's principal.
           Catalog catalog = Catalog.getCatalog(req.getPrincipal());

           PrintWriter out = new PrintWriter(new
              OutputStreamWriter(response.getOutputStream(), "UTF8"));
           out.println("<html><head></head>");
           out.println("<script language='javascript'>");
           out.println("window.setTimeout(\"window.location.reload();\", " +
              delay + ");\n");
           out.println("</script>");
           out.println("<body>");
           out.println("<I>" + catalog.getString("viewer.dhtmlService.reportServerRestart") +
              "</I>");
           out.println("</body></html>");
           out.flush();
           out.close();
           return true;
        }

        // a simple way to test the report servlet. following approach
        // does not access any session specific variable (events,
        // session objects, etc.) in order to keep it simple and efficient.
         else if(op != null && op.equals("ping")) {
            // ping writes "ok" and nothing else, so it checks that the servlet answers without
            // touching session state.
            PrintWriter out = new PrintWriter(new
               OutputStreamWriter(response.getOutputStream(), "UTF8"));
            out.println("ok");
            out.close();

            return true;
         }
         else if(op != null && op.equals("load")) {
            PrintWriter out = new PrintWriter(new
               OutputStreamWriter(response.getOutputStream(), "UTF8"));
            // load runs 1000 log and sqrt calls and writes the elapsed milliseconds followed by
            // "f", for example "3f".
            long start = System.currentTimeMillis();

            for(int i = 0; i < 1000; i++) {
               // intentionally waste some cycles
               Math.log(Math.sqrt(12334.23434));
            }

            long elapsed = System.currentTimeMillis() - start;
            out.println(elapsed + "f");
            out.close();

            return true;
         }
         else if("restart".equalsIgnoreCase(op)) {
            // restart requires an administrator; the IOException from checkAdmin reaches doGet's
            // error page.
            checkAdmin(request, req.getPrincipal());
            return processRestart(request, response);
         }

      // false tells process to hand the request to defaultProcess.
      return false;
   }

   /**
    * Check that a request comes from an administrator: its principal is one,
    * or it carries the login of one as the Enterprise Manager sends it (the
    * adminv and passwdv parameters of its login page, byte encoded).
    * @throws IOException if not, with the text the sender shows.
    */
   static void checkAdmin(HttpServletRequest request, Principal principal)
      throws IOException
   {
      // SUtil.isAdmin is tried first, so the adminv and passwdv values only matter when the
      // principal is not an administrator.
      String user = Tool.byteDecode(request.getParameter("adminv"));

      if(!SUtil.isAdmin(principal) && !SecurityEngine.authenticateAdmin(user,
         new DefaultTicket(user, Tool.byteDecode(request.getParameter("passwdv")))))
      {
         throw new IOException("Permission denied");
      }
   }

   /**
    * Process restart of the report server.
    */
   private boolean processRestart(HttpServletRequest request,
      HttpServletResponse response) throws IOException
   {
      // sree.home and the properties of the servlet's init parameters must
      // not be lost when clearing, so we read them and set them back
      restarting = true;

      // restarting is true from here until the finally block, so concurrent requests get the
      // reload page from processBuiltinOps instead of reaching a half-cleared environment.
      try {
         String sreeHome = SreeEnv.getProperty("sree.home");

         // SreeEnv.clear wipes every property; sree.home is set back through ReportEnv, and the
         // init parameters are applied again the same way as in init.
         SreeEnv.clear();
         ReportEnv.setProperty("sree.home", sreeHome);

         for(Enumeration<?> keys = getInitParameterNames(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();

            if(!key.equals("sree.home")) {
               SreeEnv.setProperty(key, getInitParameter(key));
            }
         }

         try {
            SUtil.initComponents();
         }
         catch(LicenseException lex) {
            SreeLog.print(lex, SreeLog.ERROR);
            // As in startup, a license failure still refreshes and restarts the service before
            // rethrowing.
            service = DHTMLService.getDHTMLService();
            service.restart();
            throw lex;
          }

         // Refetches the DHTMLService and restarts it, so later requests run against the reloaded
         // properties.
         service = DHTMLService.getDHTMLService();
         service.restart();
      }
      catch(Exception ex) {
         // Every failure, license or not, is turned into an IOException carrying the exception's
         // toString text.
         throw new IOException(ex.toString());
      }
      finally {
         // Clears the flag whether or not the restart succeeded, so requests stop getting the
         // reload page.
         restarting = false;
      }

      PrintWriter out = new PrintWriter(new
         OutputStreamWriter(response.getOutputStream(), "UTF8"));
      out.println("ok");
      out.close();
      return true;
   }

   /**
    * Get the dashboard service. If the dashboard service is not initialized,
    * do so here.
    */
   private synchronized DashboardService getDashboardService(
      HttpServletRequest req) {
      // Three states: null with initialized true means no dashboard (never rechecked), a service
      // with initialized true means ready, and a service with initialized false means init failed
      // and is not retried; synchronized so only one request runs the initialization.
      if(dashboardService == null && !dashboardInitialized) {
         // The context path of the first request is stored in the servlet context before the
         // dashboard is checked, so it is recorded even when no dashboard is used.
         getServletConfig().getServletContext()
            .setAttribute("context.path", req.getContextPath());

         // The dashboard is used only when the Dashboard extension is registered and
         // dashboard.enabled is exactly "true".
         if(WebExtManager.getWebExtManager().isRegistered("Dashboard") &&
            "true".equals(SreeEnv.getProperty("dashboard.enabled")))
         {
            getServletConfig().getServletContext()
               .setAttribute("context.path", req.getContextPath());
            dashboardService = DashboardFactory.getDashboardService();

            try {
               dashboardService.init(getServletConfig());
               dashboardInitialized = true;
            }
            catch(Throwable ex) {
               SreeLog.print(Catalog.getCatalog().getString("dashboard.init.error"), SreeLog.ERROR);
               SreeLog.print(ex, SreeLog.ERROR);
               dashboardInitialized = false;
            }
         }
         else {
            dashboardService = null;
            dashboardInitialized = true;
         }
      }

      return dashboardService;
   }

   /**
    * Start asset monitor as RMI server.
    * This method is called when report server is started.
    */
   private void setupRMIAssetMonitor() {
      // Only an engine that is an AssetMonitor can be served over RMI; otherwise nothing is bound
      // and assetMonitorBound stays false.
      ViewsheetService engine = ViewsheetEngine.getViewsheetEngine();

      if(!(engine instanceof AssetMonitor)) {
         return;
      }

      AssetMonitor am = (AssetMonitor) engine;

      SreeLog.print("Initializing dataChange server...", SreeLog.INFO);
      // dataChange.rmi.port defaults to 1099; the name is bound as
      // //localhost:<port>/DataChangeServer, for example //localhost:1099/DataChangeServer.
      int rmiPort = Integer.parseInt(
         SreeEnv.getProperty("dataChange.rmi.port", "1099"));
      String url = "//localhost:" + rmiPort + "/DataChangeServer";

      // is there a RMI registry at specified location?
      try {
         // A missing registry is only logged here; the rebind below starts one if binding fails.
         RMICallThread rmiCallThread = new RMICallThread();
         Registry registry =
            rmiCallThread.getRegistry("localhost", rmiPort, 15000);
         SreeLog.print("Init RMI Call thread.", SreeLog.TRACE);

         if(registry == null) {
            throw new Exception();
         }
      }
      catch(Exception exc) {
         SreeLog.print("Unable to locate RMI registry.", SreeLog.ERROR);
      }

      // check whether another instance is already bound
      try {
         // A monitor already found under the name means another instance owns it, so this one does
         // not bind; a failed lookup is taken to mean nothing is bound.
         AssetMonitor server = (AssetMonitor) new RMICallThread().lookup(url, 1500);
         SreeLog.print("Look up RMI Call thread.", SreeLog.TRACE);

         if(server != null) {
            SreeLog.print("DataChange Server is already running. Aborting.", SreeLog.ERROR);
            return;
         }
      }
      catch (Exception exc) {
         // ignore, assume nothing is bound yet
      }

      try {
         int retry = 0;
         // The first rebind assumes a registry is running; on failure one is started on the port
         // and the rebind is tried once more, and a second failure lands in the catch.
         boolean binded = new RMICallThread().rebind(url, am, 30000);
         SreeLog.print("Rebind RMI Call thread:" + binded, SreeLog.TRACE);

         if(!binded) {
            RMICallThread rmiCallThread = new RMICallThread();
            SreeLog.print("Start RMI registry at:" + rmiPort, SreeLog.TRACE);
            rmiCallThread.startRegistry("localhost", rmiPort, 30000);

            SreeLog.print("Rebind RMI Call thread.", SreeLog.TRACE);

            if(!new RMICallThread().rebind(url, am, 30000)) {
               throw new Exception();
            }
         }

         // Recorded so destroy knows the name is this instance's and unbinds it.
         assetMonitorBound = true;
         SreeLog.print("DataChange server bound in RMI registry.", SreeLog.INFO);
      }
      catch(Exception exc) {
         SreeLog.print("Unable to bind DataChange server to RMI registry.", SreeLog.ERROR);
         SreeLog.print(exc, SreeLog.ERROR);
      }
   }

   /**
    * Static, so it is shared across instances and holds the last one constructed.
    */
   protected static Servlet servlet = null;
   /**
    * Set by the startup thread and by processRestart; null means defaultProcess answers with the
    * license page.
    */
   protected DHTMLService service = null;
   /**
    * Replaced by doGet and destroy when the group has been destroyed.
    */
   ThreadGroup threadG = new ThreadGroup("ReportServlet");
   private String sreeHome;
   private ScheduleClient client = ScheduleClient.getScheduleClient();
   /**
    * Volatile so the polling loop in process sees the startup thread's write.
    */
   private volatile boolean started = false;
   /**
    * Set and cleared by processRestart, read by processBuiltinOps on other request threads.
    */
   private boolean restarting = false;
   private DashboardService dashboardService = null;
   private boolean dashboardInitialized = false;
   private boolean sslEnabled = false;
   private boolean assetMonitorBound = false ;

   private static final class DNSCachingRequest extends HttpServletRequestWrapper {
      public DNSCachingRequest(HttpServletRequest req) {
         super(req);
      }

      @Override
      public String getRemoteHost() {
         // The address is the key; on a miss the container's host lookup runs while the lock is
         // held, so concurrent misses resolve one after another and later calls for that address
         // reuse the stored name.
         String addr = getRemoteAddr();
         String rc;

         synchronized(cache) {
            rc = (String) cache.get(addr);

            if(rc == null) {
               cache.put(addr, rc = super.getRemoteHost());
            }
         }

         return rc;
      }

      /**
       * Static, so one cache serves every request; getRemoteHost synchronizes on it because
       * requests arrive on many threads.
       */
      private static final DataCache cache = new DataCache(500, 10 * 60 * 1000L);
   }
}
