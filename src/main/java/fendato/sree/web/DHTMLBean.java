/*
 * Turns servlet requests into report viewer, repository, composer and export responses. doRequest
 * waits for the engine, resolves the user and dispatches on the "op" parameter to one processX
 * method. Most of these return a Hashtable of template values such as sree.header, sree.onload and
 * sree.body, which doRequest merges into the tagged page; those that write the response themselves
 * set resUsed instead. idmap records each report id's last access, so checkTimeout, run before and
 * after every request, can destroy idle reports. While an id is in pendingmap, generate runs its
 * first event in a worker thread and showPage answers with a self-reloading page.
 */
package fendato.sree.web;

import fendato.report.Common;
import fendato.report.Paintable;
import fendato.report.StylePage;
import fendato.report.XSessionManager;
import fendato.report.event.SectionSelectionEvent;
import fendato.report.event.SelectionEvent;
import fendato.report.internal.FieldPainter;
import fendato.report.internal.PainterPaintable;
import fendato.report.io.HTMLGenerator;
import fendato.report.pdf.PDF3Generator;
import fendato.report.pdf.PDF3Printer;
import fendato.sree.PageLocation;
import fendato.sree.RepletCommand;
import fendato.sree.RepletContext;
import fendato.sree.RepletEngine;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SearchCond;
import fendato.sree.SearchCondition;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.adm.TaskController;
import fendato.sree.composer.ChartHandler;
import fendato.sree.composer.ComposerHandler;
import fendato.sree.composer.ElementHandler;
import fendato.sree.composer.SectionHandler;
import fendato.sree.composer.TableHandler;
import fendato.sree.composer.TextBoxHandler;
import fendato.sree.composer.TextHandler;
import fendato.sree.event.RepletMenuEvent;
import fendato.sree.event.RequestEvent;
import fendato.sree.internal.ArchiveReportComparer;
import fendato.sree.internal.HTMLComponentHandler;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.RepletPages;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.sree.store.VersionInfo;
import fendato.sree.web.portal.PortalSkin;
import fendato.sree.web.portal.PortalStyle;
import fendato.uql.corba.CorbaHandler;
import fendato.util.Catalog;
import fendato.util.Tool;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.security.Principal;
import java.text.Format;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.servlet.ServletConfig;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * DHTMLBean connects HttpServlet with the DHTML presentation engine.
 * The servlet only needs to forward http requests to this bean, which will
 * write out corresponding responses.
 */
public class DHTMLBean
{
   /**
    * Create a DHTML bean.
    * @param config servlet config.
    * @param servlet the HttpServlet that uses this bean.
    */
   public DHTMLBean(ServletConfig config, HttpServlet servlet) {
      // The server key is settled first because every SreeEnv lookup here and in initEnv is scoped
      // by it. Then all init parameters are copied into that scope, CorbaHandler is set up if any
      // parameter starts with ORB, initEnv builds the engine and initMap registers the composer
      // handlers. doRequest blocks until the engine field is non-null, so requests that arrive
      // during construction wait rather than fail.
      this.servlet = servlet;
      // With a sree.home init parameter, that directory becomes a JVM-wide system property and
      // supplies the server key.
      String home = config.getInitParameter("sree.home");

      if(home != null) {
         System.getProperties().put("sree.home", home);
         key = SreeEnv.getServerKey(home);
      }

      // sree.properties is checked second, so when both parameters are given the key comes from
      // the directory holding the properties file, replacing the key derived from sree.home.
      home = config.getInitParameter("sree.properties");

      if(home != null) {
         System.getProperties().put("sree.properties", home);
         File file = new File(home);
         key = SreeEnv.getServerKey(file.getParentFile().getAbsolutePath());
      }

      // With neither parameter the current directory supplies the key, and sree.home is recorded
      // as "." under it so later lookups of sree.home find a value.
      if(key == null) {
         key = SreeEnv.getServerKey(".");
         SreeEnv.setProperty(key, "sree.home", ".");
      }

      // if newwindow is true, pages should open in a new browser window
      newwindow = SreeEnv.getProperty(key, "html.page.window", "false").
         equalsIgnoreCase("true");

      // save orb init parameters
      Enumeration pnames = config.getInitParameterNames();
      // Set when at least one init parameter name begins with "ORB"; only then is CorbaHandler
      // initialized, and only then does processRestart reinitialize it.
      boolean initOrb = false;

      while(pnames.hasMoreElements()) {
         String pname = (String) pnames.nextElement();

         if(pname.startsWith("ORB")) {
            initOrb = true;
            // ORB parameters are kept as "name=value" strings so processRestart can split them at
            // the first '=' and reapply them after SreeEnv has been reloaded from file.
            orbInitParameters.addElement(pname + "=" +
               config.getInitParameter(pname));
         }

         // Every init parameter, ORB or not, becomes a SreeEnv property under the server key, so
         // all later getProperty calls made with key see the servlet's settings.
         SreeEnv.setProperty(key, pname, config.getInitParameter(pname));
      }

      // for corba handler, all the properties must be set before the
      // handler is initialized
      if(initOrb) {
         CorbaHandler.init(null, SreeEnv.getProperties(key));
      }

      // set env property

      initEnv();

      // set mapping property

      initMap();

   }

   /**
    * Initialize the default environment.
    */
   public void initEnv() {
      // Reads every runtime setting from SreeEnv under the server key; processRestart calls this
      // again after reloading properties. servletName may be null here, in which case the first
      // request in doRequest fills it from the request URI.
      servletName = SreeEnv.getProperty(key, "replet.repository.servlet");
      htmlDir = SreeEnv.getProperty(key, "html.directory", ".");
      bg = SreeEnv.getProperty(key, "html.background", "#FFFFFF");
      // Idle limit for report ids in milliseconds; the default 12000000 is 200 minutes.
      // checkTimeout destroys ids idle longer than this and caps image age at the smaller of this
      // and two minutes. A non-numeric value throws NumberFormatException out of initEnv and so
      // out of the constructor or processRestart.
      timeout = Integer.parseInt(
         SreeEnv.getProperty(key, "html.session.timeout", "12000000"));
      // Lowercased once here so getPageGenerator can compare it with "table", "css2" and "auto"
      // using plain equals.
      layout = SreeEnv.getProperty(key, "html.layout", "auto").
         toLowerCase();
      // True only for "Ascending" in any letter case; any other value passes false to the replet
      // and archive sorts.
      repositorySort = SreeEnv.getProperty(key, "repository.tree.sort",
         "Ascending").equalsIgnoreCase("Ascending");
      usecookie = SreeEnv.getProperty(key, "security.use.cookie", "false").
         equalsIgnoreCase("true");
      // Milliseconds the generated request dialog waits after submitting its form before closing
      // its own popup window.
      delaySubmit = Integer.parseInt(SreeEnv.getProperty(key,
         "html.submit.delay", "200"));
      utf8 = SreeEnv.getProperty(key, "html.encoding.utf8", "true").
         equalsIgnoreCase("true");
      encode = SreeEnv.getProperty(key, "html.character.encode", "UTF-8");

      // A charset other than UTF-8 turns utf8 off, so doRequest writes with the JVM default
      // charset and getRepletID uses the two-argument decoding; e.g.
      // html.character.encode=ISO-8859-1 forces utf8 false even when html.encoding.utf8 is true.
      if(encode != null && !encode.equals("UTF-8")) {
         utf8 = false;
      }

      // One property drives two flags: "true" gives pdfattach true and pdfembed false, "embed"
      // gives pdfattach false and pdfembed true, and any other value such as "false" clears both.
      // processExport may later rewrite pdfattach for agents containing MSIE.
      String attach = SreeEnv.getProperty(key, "pdf.output.attachment",
                                          "true");
      pdfattach = attach.equalsIgnoreCase("true");
      pdfembed = attach.equalsIgnoreCase("embed");
      // Delay for the self-reloading "Loading" pages and composer reloads; values under 500 are
      // raised to 500, so a setting of 100 still waits 500 ms between retries.
      retryInterval = Integer.parseInt(
         SreeEnv.getProperty(key, "html.retry.interval", "2000"));
      retryInterval = Math.max(retryInterval, 500);

      // read the page templates from blank2.html and main.html

      StringBuffer strbuffer = new StringBuffer(300);
      StringBuffer strbuf2 = new StringBuffer(300);

      // The blank tagged page backs op=Request and the composer page backs op=edit. Both reads
      // share one try block, so if the first fails the second is never attempted; the error is
      // only logged and the fields stay null.
      try {
         copyResource("/fendato/sree/web/blank2.html", strbuffer);
         blankTagPage = strbuffer.toString();
         copyResource("/fendato/sree/composer/markup/main.html", strbuf2);
         composeMainPage = strbuf2.toString();
      }
      catch(IOException exc) {
         SreeLog.print("copy blank template error: " + exc);
      }

      // initialize presentation engine

      synchronized(this) {
         // The engine is assigned while holding this object's monitor and notifyAll follows inside
         // the same block, so threads parked in doRequest's wait loop wake up and find the new
         // engine. Opening the repository may fail with any Throwable; the bean then falls back to
         // a local RepletEngine, which needs init() before use.
         try {
            engine = new SmartRepository(SUtil.getRepletRepository(key));
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
            SreeLog.print("Repository initialization error,\n" +
               "using local engine!");
            engine = new RepletEngine(key);
            ((RepletEngine) engine).init();
         }

         // wake up all pending threads only after engine is created
         notifyAll();
      }
   }

   /**
    * Release the resources allocated for this bean.
    */
   protected void finalize() {
      // Destroys each report id still listed in idmap; a failure on one id is logged and the loop
      // continues with the rest. processRestart calls this directly, before it drops the engine,
      // and idmap itself is not cleared here.
      for(Enumeration e = idmap.keys(); e.hasMoreElements();) {
         try {
            engine.destroy((String) e.nextElement(), 2000);
         }
         catch(Throwable exc) {
            SreeLog.print(exc);
         }
      }
   }
   
   static final String defsecurity = "fendato.sree.security.FileSecurityProvider";

   // failure flag
   boolean fail = false;
   // root url
   String rootUrl;
   // properties
   Properties props;
   // unique server key for properties
   Object key;
   // presentation engine
   protected RepletRepository engine;
   // job manager
   TaskController scheduler = null;
   // the servlet that uses this bean
   HttpServlet servlet;
   // blank page template
   String blankTagPage;
   // composer main page template
   String composeMainPage;
   // repository servlet name
   protected String servletName;
   // current html directory
   String htmlDir;
   // current background
   protected String bg;
   // utf8
   protected boolean utf8 = true;
   // charset
   protected String encode = "UTF-8";
   // repository sort
   boolean repositorySort = true;
   // pdf output attachment
   boolean pdfattach = true;
   // pdf output embed
   boolean pdfembed = true;
   // newwindow property
   boolean newwindow = false;
   // timeout limit in millis
   int timeout = 12000000;
   // delay after submit
   int delaySubmit = 200;
   // id map for each instance of this servlet
   Hashtable idmap = new Hashtable();
   // pending id map for each instance of this servlet
   Hashtable pendingmap = new Hashtable();
   // image map for each instance of this servlet
   Hashtable imagemap = new Hashtable();
   // image age map for each instance of this servlet
   Hashtable imageage = new Hashtable();
   // netscape cache for each instance of this servlet
   Hashtable netscapeCache = new Hashtable();
   // page layout
   protected String layout = "auto";
   // whether to use cookie for security
   boolean usecookie = false;
   // shared images index
   int imgIdx = 1;
   // retry interval for waiting pages
   protected int retryInterval = 1000;
   // servlet's thread indicating the servlet is waiting for the engine
   // to initialize
   protected boolean isInitializing = false;
   // True if it's the first one to come up
   boolean first = true;
   // orb init parameters
   Vector orbInitParameters = new Vector();

   // used to save last search string
   Hashtable lastSearchMap = new Hashtable();
   // used to save last html condition page
   Hashtable lastCondMap = new Hashtable();
   /**
    * SearchCond built by processFind per report id; it is stored and removed together with
    * lastCondMap and lastSearchMap, and returned by getLastSearchCond.
    */
   Hashtable lastFindCond = new Hashtable();

   /**
    * Maps an op prefix, the text before the first '_', to the ComposerHandler that serves it;
    * filled by initMap and consulted by doRequest's final branch.
    */
   Hashtable handlerMap = new Hashtable();

   // used to save the archive page in order to resubmit
   SaveInArchivePage archivePage = null;
   // record detail information about each locale
   Hashtable localeMap = new Hashtable();

   /**
    * Labels for archive version types shown by processDelete and processReport; a version type
    * missing from this table yields a null label in those lists.
    */
   static Hashtable typemap = new Hashtable();

   static {
      typemap.put("xgm", "Generated Report");
      typemap.put("xsr", "XML");
      typemap.put("pdf", "PDF");
      typemap.put("xls", "Excel");
      typemap.put("rtf", "RTF");
      typemap.put("html", "HTML");
   }

   /**
    * Mode values travel as an int, including through the "mode" request parameter that several
    * handlers parse back. EDIT selects the composer page generator, HTML makes getPageGenerator
    * shrink the page height to its content, and PREVIEW is the value 2 written into preview links.
    */
   static int NORMAL = 0;
   static int EDIT = 1;
   static int PREVIEW = 2;
   static int HTML = 3;

   /**
    * Comparison codes for SearchCondition.compare, chosen by the operator index posted as oper0,
    * oper1 and so on in processFind; an index outside 0 to 10 throws
    * ArrayIndexOutOfBoundsException, which doRequest reports as an internal error.
    */
   static final int[] comp_opts = {
      1031, 1032, 11, 9, 10, 514, 516, 257, 259, 261, 262 };

   /**
    * Process a servlet request.
    * @param req the HttpServletRequest object
    * @param res the HttpServletResponse object
    * @param taggedPage the tagged template page
    * @param uPID pageID, not all servers has such parms
    */

   public void doRequest(HttpServletRequest req,
      HttpServletResponse res, String taggedPage, String uPID)
      throws IOException
   {
      // wait until engine to be initialized set up
      synchronized(this) {
         // A loop rather than a single wait, because wait can return without a notify and because
         // processRestart sets engine to null before initEnv assigns a new one; interrupts are
         // swallowed and the condition is tested again.
         while(engine == null) {
            try {
               wait();
            }
            catch(Exception ex) {
            }
         }
      }

      // processRestart holds this flag while it tears down and rebuilds; requests arriving in that
      // window get a 500 response instead of using a half-built engine.
      if(isInitializing) {
         res.sendError(res.SC_INTERNAL_SERVER_ERROR,
         "Servlet is restarting, try again later.");

         return;
      }
      // check timeout before handling the request
      try {
         // Expiry runs before the request so stale reports are released even on servers with
         // little traffic, and runs again in the finally block after the request.
         checkTimeout();
      }
      catch(Exception ex) {
      }

      // create the repository request
      RepletRequest repReq = createRequest("dhtmlbean", req, res, true);

      // set user specified parameters
      Hashtable userParms = getUserParms(taggedPage);
      // Each <!--sreeparm name=value--> tag in the tagged page is set on repReq after the HTTP
      // parameters were copied in, so page-defined values are available to every handler.
      Enumeration pnames = userParms.keys();

      while(pnames.hasMoreElements()) {
         Object key = pnames.nextElement();
         String name = (String) key;
         repReq.setParameter(name, userParms.get(key));
      }

      String op = req.getParameter("op");
      // The HTTP op parameter wins; without it the page's sreeparm "sree.op" is used, and an empty
      // string leads to the default listing page.
      op = (op == null) ? (String) repReq.getParameter("sree.op", "") : op;

      // no-cache headers for html responses only
      if(!op.equals("Resource") && op.indexOf("PDF") < 0 && !op.equals("Export")
	 && !op.equals("ImageFile")) {
	 // Only text responses get the HTML type and no-cache headers here; binary ops set their own
	 // content type. The indexOf test covers PDF, PDF2, PDFResource and RepletPDF.
	 res.setContentType("text/html");
         res.setHeader("Cache-Control", "no-cache");
         res.setHeader("Pragma", "no-cache");
         res.setDateHeader ("Expires", 0);
      }

      // process log out
      if(op.equalsIgnoreCase("Logout")) {
	 // Logout clears the session principal and cookie; resetting op makes the rest of this request
	 // behave like a fresh visit, which with a security provider ends at the login page.
	 processLogout(req, res);
	 // go back to login page
	 op = "";
      }

      PrintWriter writer = null;
      java.io.OutputStream output = res.getOutputStream();

      // With utf8 the writer always emits UTF-8; otherwise the JVM default charset is used
      // regardless of html.character.encode, which only goes into the template.
      if(utf8) {
          writer = new PrintWriter(new OutputStreamWriter(output, "UTF8"));
      }
      else {
         writer = new PrintWriter(new OutputStreamWriter(output));
      }

      // Fallback result for a branch that throws before assigning map; each handler normally
      // replaces it with its own table.
      Hashtable map = new Hashtable();
      map.put("html.character.encode", encode);

      try {
	 // Suffix appended to generated links so the portal page id survives navigation, e.g. uPID
	 // "p7" gives "&uPageID=p7"; a null or empty uPID gives no suffix.
	 String uPageID = (uPID != null && uPID != "") ?
	    "&uPageID=" + uPID : "";
	 String uri = new String(req.getRequestURI());
	 // props is a field shared by all requests and is rebuilt here; it carries the User-Agent for
	 // the browser tests and collects the onLoad and script inserts that page generators emit.
	 props = new Properties();

	 // pass client agent
         String agent = req.getHeader("User-Agent");
         if(agent != null) {
            props.put("User-Agent", agent);
         }

	 // Runs once per bean: decides the servlet name used in all generated URLs from the configured
	 // property and this request's URI, then clears first.
	 if(first) {
	    // use the request uri as servlet name if it's not set
	    if(SreeEnv.getProperty(key, "security.provider") == null ||
               SreeEnv.getProperty(key, "security.provider") == "" ||
               (servletName == null || servletName.length() == 0) && uri != null) {
	       // With no security provider, or with no configured servlet name, the request URI is
	       // used directly, so every op link points back to the path the browser used.
	       servletName = uri;
	    }
	    else if(servletName != null && uri != null &&
		    servletName.indexOf(uri) < 0) {
	       SreeLog.print(Catalog.getString("Warning: Servlet URI property is different from URI from HTTP request. Check property setting if there are problems accessing the servlet") + ": " + 
                          servletName + " " + Catalog.getString("and") + " " + uri);

	       // When the configured name does not contain this URI, a warning is logged and
	       // SUtil.isServletRunning decides whether the configured name still answers; if not, the
	       // URI replaces it.
	       if(!SUtil.isServletRunning(servletName, req)) {
		  servletName = uri;
	       }
	    }

	    first = false;
	 }

	 // Initial content of the page frame: repository.root.url if set, otherwise this servlet's
	 // blank page carrying the portal page id.
	 rootUrl = SreeEnv.getProperty(key, "repository.root.url");

	 if(rootUrl == null) {
	    rootUrl = servletName + "?op=Blank" + uPageID;
	 }

	 // first time if no principal has been set in session
         boolean first_time = (req.getSession(false) == null ||
                               req.getSession(false).getValue("sree.security.principal") == null);

	 // first_time, computed just above from the session, is true while no principal is stored;
	 // processRepletList uses it to open the first dashboard once. userid and password arrive
	 // together from the login form.
	 String userid = req.getParameter("userid");
	 String passwd = req.getParameter("password");
	 String locale = req.getParameter("locales_list");

	 // Both fields present means a login form post; otherwise authentication is left to
	 // getPrincipal and the stored session principal.
	 if(userid != null && passwd != null) {
	    String password = passwd;
	    SreeEnv.getProperty(key, "security.provider");
            // store current locale settings
            if(locale != null && !locale.equals("default locale")) {
               // The display name chosen in the login list is mapped back to a locale string
               // through localeMap, which processLogin filled, and saved as user property
               // locale.<userid>.
               String prop = "locale." + userid;
               UserEnv.setProperty(prop, (String)localeMap.get(locale));
            }

	    // Authenticate user
	    Principal principal = engine.authenticate(userid,
		  new DefaultTicket(userid, password));

	    // A null principal means the credentials were rejected; the login template is re-sent with
	    // an alert and nothing else runs for this request.
	    if(principal == null) {
	       String err = "<script>alert(\"Invalid user name or password," +
		  " try it again... \")</script>";
	       Hashtable dict = new Hashtable();
	       dict.put("ERROR", err);
	       dict.put("html.character.encode", encode);
	       HTMLUtil.copyTemplate(
		  "/fendato/sree/web/login.html", writer, dict);
	       return;
	    }

	    // set user-ip
	    if(principal instanceof SRPrincipal) {
	      ((SRPrincipal) principal).setProperty("client.ip.address",
	         req.getRemoteAddr());

	      // get user's locale setting
              String loc = UserEnv.getProperty("locale." +
                                               principal.getName());
              ((SRPrincipal) principal).setProperty("locale", loc);
	    }

	    // Save the principal in the user session
	    req.getSession(true).putValue("sree.security.principal", principal);

	    // add cookie for authentication
	    if(usecookie) {
	       // The cookie holds userid:password; getPrincipal splits it at ':' to authenticate again
	       // when the session has no principal. Its secure flag follows whether this request
	       // itself arrived over a secure connection.
	       javax.servlet.http.Cookie cookie =
		  new javax.servlet.http.Cookie("sree.security.principal",
		     userid + ":" + password);

	       cookie.setSecure(req.isSecure());
	       res.addCookie(cookie);
	    }
	 }

	 // If the user has not authenticated, prompt for authentication
	 // before any report processing. If the engine does not call for a
	 // security provider then this code is skipped
	 if((getPrincipal(req).getName().equals("") ||
	     getPrincipal(req).getName().equals("anonymous")) &&
	    SreeEnv.getProperty(key, "security.provider") != null &&
	    !op.equalsIgnoreCase("Restart") && !op.equalsIgnoreCase("Resource")) {
	    // Anonymous or nameless users see the login page when a security provider is configured.
	    // Restart and Resource are exempt so the login page's own images and scripts load, and
	    // Restart runs its own admin check.
	    map = processLogin(req, writer);
	 }
	 else if(op == "" || op.equals("RepletList") || op.equals("RepletTree")
		 || op.equals("ArchiveAdm") || op.equals("Delete") ||
	     op.equals("Report") || op.equals("PrototypeList")) {
	    // PrototypeList exposes composer prototypes, so it needs read permission on
	    // __fendato_composer; the other list ops have no check at this point.
	    if(op.equals("PrototypeList")) {
	       Principal principal = getPrincipal(req);

	       if(!engine.checkPermission(principal, "__fendato_composer", 'r'))
	       {
		   String err = "<script>alert(\"User does not have permission, " +
		      "contact administrator.\")</script>";
		   Hashtable dict = new Hashtable();
		   dict.put("ERROR", err);
		   dict.put("html.character.encode", encode);
		   HTMLUtil.copyTemplate(
		      "/fendato/sree/web/login.html", writer, dict);
		   return;
	       }
	    }

	    // The listing, archive and report ops share one dispatcher, which also refuses listing
	    // pages on servlets that are not a ServletRepository.
	    map = getFunctionUnsupported(op, repReq, req, res, writer, uPageID,
               first_time);
	 }
	 else if(op.equals("SaveInArchive")) {
            // The archive page object lives in the session. A request without an "action"
            // parameter starts a fresh one, while form posts reuse the stored object and the state
            // it collected.
            HttpSession session = req.getSession(true);
            SaveInArchivePage archivePage =
               (SaveInArchivePage) session.getValue("sree.archive.page");

            if(archivePage == null || req.getParameter("action") == null) {
               archivePage = new SaveInArchivePage(key, engine,
                  getPrincipal(req), getRepletID(req));
               session.putValue("sree.archive.page", archivePage);
            }

	    archivePage.process(req,res);
	    return;
	 }
	 else if(op.startsWith("scheduler_") || op.startsWith("calender")) {
	    // check 'Schedule' permission
	    if(!op.equals("calender")
	       && !engine.checkPermission(getPrincipal(req),
					  "__fendato_schedule", 'r')) {
	       String err = "<script>alert(\"The user has not enough " +
		  "permission, try another... \")</script>";
	       Hashtable dict = new Hashtable();
	       dict.put("ERROR", err);
	       dict.put("html.character.encode", encode);
	       HTMLUtil.copyTemplate(
		  "/fendato/sree/web/login.html", writer, dict);
	       return;
	    }

	    // Scheduler pages need read permission on __fendato_schedule, except plain "calender",
	    // which passes without a check; the TaskController writes the response itself, so no
	    // template follows.
	    processScheduleTasks(req, res, uPageID);
	    return;
	 }
	 // The Replet is requested for format REPORT: DHTML, PDF, etc.
	 else if(op.equals("Replet") || op.equals("RepletPDF")) {
	    // RepletPDF forces PDF output; otherwise an outtype posted with the request is kept and an
	    // empty one becomes REPORT.
	    if(op.endsWith("PDF")) {
	      repReq.setParameter("outtype", "PDF");
	    }
	    else if(repReq.getString("outtype") == "") {
	       repReq.setParameter("outtype", "REPORT");
	    }

	    map = processReplet(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("edit")) {
	     // check 'Composer' permission
	     if(!engine.checkPermission(getPrincipal(req),
				       "__fendato_composer", 'r')) {
		 String err = "<script>alert(\"The user has not enough " +
		     "permission, try another... \")</script>";
		 Hashtable dict = new Hashtable();
		 dict.put("ERROR", err);
		 dict.put("html.character.encode", encode);
		 HTMLUtil.copyTemplate(
		    "/fendato/sree/web/login.html", writer, dict);
		 return;
	     }

	     res.setHeader("Cache-Control", "no-cache");
	     res.setHeader("Pragma", "no-cache");
	     res.setDateHeader("Expires", 0);
	     map = processEdit(repReq, req, res, writer, uPageID);
	     // The composer has its own frame layout, so the composer main page replaces the caller's
	     // tagged page for this response.
	     taggedPage = composeMainPage;
	 }
	 else if(op.equals("preview")) {
	     map = processPreview(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("save")) {
	     processSave(req, res, writer);
	     return;
	 }
	 else if(op.equals("saveas")) {
	     processSaveAs(req, res, writer);
	     return;
	 }
	 // shows the help html file
	 else if(op.equals("help")) {
	     processHelp(req, res, writer);
	     return;
	 }
	 // The Replet is requested
	 else if(op.equals("Request")) {
	    if(repReq.getString("outtype") == "") {
	       repReq.setParameter("outtype", "REPORT");
	    }

	    // Request dialogs are rendered into the blank tagged page rather than the caller's layout.
	    taggedPage = blankTagPage;
	    map = processRequest(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is generated
	 else if(op.equals("Generate")) {
	    if(repReq.getString("outtype") == "") {
	       repReq.setParameter("outtype", "REPORT");
	    }

	    map = processGenerate(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is refreshing
	 else if(op.equals("Refresh")) {
	    map = processRefresh(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for Resource files
	 else if(op.equalsIgnoreCase("Resource")) {
	    map = processResource(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for report image files such as chart image
	 else if(op.equals("ImageFile")) {
	    map = processImage(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for PAGE (pagination view)
	 else if(op.equals("Page")) {
	     map = processPage(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("Toc")) {
	     map = processTOC(repReq, req, res, writer, uPageID);
	 }
	 // blank page
	 else if(op.equals("Blank")) {
	    map = processBlank(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is exported
	 else if(op.equals("PDF") || op.equals("PDF2") || op.equals("Export")) {
            // The op name fixes the format for PDF and PDF2; Export keeps a posted format and
            // defaults to RTF when none was given.
            if(op.equals("PDF")) {
               repReq.setParameter("format", "PDF");
            }
            else if(op.equals("PDF2")) {
               repReq.setParameter("format", "PDF2");
            }
            else if(repReq.getString("format") == "") {
	       repReq.setParameter("format", "RTF");
	    }

	    map = processExport(repReq, req, res, writer, uPageID);
	 }
	 // The Replet is requested for PDF resources
	 else if(op.equals("PDFResource")) {
	    map = processPDFResource(repReq, req, res, writer, uPageID);
	 }
	 // Menu events
	 else if(op.equals("MenuEvent")) {
	    map = processMenuEvent(repReq, req, res, writer, uPageID);
	 }
	 // Selection events
	 else if(op.equals("SelectionEvent")) {
	    map = processSelectionEvent(repReq, req, res, writer, uPageID);
	 }
	 // Find a string in the report
	 else if(op.equals("Find")) {
	    map = processFind(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equals("FindNext")) {
	    map = processFindNext(repReq, req, res, writer, uPageID);
	 }
	 // Mail a report to a user
	 else if(op.equals("Mail")) {
	    map = processMail(repReq, req, res, writer, uPageID);
	 }
	 // Print a report
	 else if(op.equals("Print")) {
	    map = processPrint(repReq, req, res, writer, uPageID);
	 }
	 // Restart the servlet (reinitialize)
	 else if(op.equalsIgnoreCase("Restart")) {
	    // Restart rebuilds the whole engine, so BaseServlet.checkAdmin is given the principal
	    // before processRestart runs.
	    BaseServlet.checkAdmin(req, getPrincipal(req));
	    map = processRestart(repReq, req, res, writer, uPageID);
	 }
	 // change password page
	 else if(op.equalsIgnoreCase("Password")) {
	    map = processChangePassword(repReq, req, res, writer, uPageID);
	 }
	 else if(op.equalsIgnoreCase("DashBoard")) {
	    map = processDashboard(repReq, req, res, writer, uPageID);
	 }
         else if(op.startsWith("component_")) {
            // component_ ops go to the HTMLComponentHandler for this server key, which writes its
            // own response; resUsed stops the template.
            HTMLComponentHandler handler = HTMLComponentHandler.
               getHTMLComponentHandler(key);            
            handler.process(req, res, servletName);
            map.put("resUsed", "true");
         }
         else {
            // Remaining ops of the form prefix_action are routed by prefix, e.g. "table_format"
            // goes to the TableHandler registered under "table". The handler receives the full
            // request, writer and engine and writes the reply.
            int underline = op.indexOf('_');

            if(underline > 0) {
               op = op.substring(0, underline);
               ComposerHandler handler = (ComposerHandler) handlerMap.get(op);

               if(handler != null) {
                  res.setHeader("Cache-Control", "no-cache");
                  res.setHeader("Pragma", "no-cache");
                  res.setDateHeader("Expires", 0);
                  handler.process(req, res, writer, engine, servletName);
                  map.put("resUsed", "true");
               }
            }

            // This body is set on every path of the final branch, but when a handler ran, resUsed
            // is true and doRequest never renders it.
            map.put("sree.body", error("Unknown operation: " + op));
         }
      }
      catch(Throwable exc) {
	 // The translated license-limit message gets the configurable page from handleExceedSessions;
	 // any other failure shows its toString in the page body.
	 SreeLog.print(exc);
	 String msg = exc.getMessage();

	 if(msg != null &&
	    msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
	    StringBuffer sbuff = new StringBuffer();
	    handleExceedSessions(sbuff, exc);
	    map.put("sree.body", sbuff.toString());
	 }
	 else {
	    map.put("sree.body",
		    error("Internal Error: " + exc.toString()));
	 }
      } finally {
        // check timeout after each request
        checkTimeout();
      }

      // Unless a handler wrote the response itself, the tagged page is filled with the collected
      // values, with defaults for the report title and SERVLET keys and the configured encoding.
      String resUsed = (String) map.get("resUsed");

      if(resUsed == null || !resUsed.equalsIgnoreCase("true")) {
         java.io.InputStream s = new java.io.StringBufferInputStream(
            taggedPage);

         if(map.get("report.title") == null ) {
            map.put("report.title", "Style Report Viewer");
         }

	 if(map.get("SERVLET") == null) {
	    map.put("SERVLET", servletName);
	 }

         map.put("html.character.encode", encode);
         HTMLUtil.copyTemplate(s, writer, map);
      }

      writer.flush();
   }	

	/**
	 * Scans the tagged page for <!--sreeparm name=value--> comments and returns the pairs trimmed.
	 * Matching uses a lowercased copy but text is cut from the original, so names and values keep
	 * their case; e.g. "<!--SreeParm Title = My Report-->" gives Title mapped to "My Report".
	 */
	public Hashtable getUserParms(String tagpage) 
	{
		String str = tagpage.toLowerCase();
		Hashtable userParms = new Hashtable();
		
		int pos1 = 0;
		int pos2 = 0;
		
		// while we find a userparm tag ...
		while ((pos1 = str.indexOf("<!--sreeparm",pos2)) > -1) {
			// is there an end after this tag?
			pos2 = str.indexOf("-->",pos1);
			// 12 is the length of "<!--sreeparm", so the pair text starts right after the tag
			// word; the next search resumes at this tag's "-->".
			if (pos2 > -1) {
				// gives us a (name = value) pair (that we hope for ...)
				String pairStr = tagpage.substring(pos1+12,pos2);
				// is there an equals sign?
				int p = pairStr.indexOf("=");
				// A tag without '=' is skipped; only the first '=' splits, so "a=b=c" yields name
				// "a" and value "b=c". A later tag with the same name replaces the earlier value.
				if (p > -1) {
					// then get the name and value
					String key = pairStr.substring(0, p);
					String value = pairStr.substring(p+1);
					key=key.trim();
					value=value.trim();
					// put in the hash table
					userParms.put(key, value);
				}
			}
			else {
				// unterminated tag, nothing more to read
				break;
			}
		}
		return userParms;
	}

	/**
	 * Delete and Report work on any servlet. The tree, list, archive and prototype pages need a
	 * ServletRepository; other servlets get a Function Unsupported body for them.
	 */
	private Hashtable getFunctionUnsupported(String oper, RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID,boolean first_time) throws Exception {
	    Hashtable map = new Hashtable();
		
		if (oper.equals("Delete")) {
			map=processDelete(repReq, req, res, writer, uPageID);
		} 
		else if (oper.equals("Report")) {
			map=processReport(repReq, req, res, writer, uPageID);
		} 
		else if (servlet instanceof ServletRepository) {
		    if ((oper == "") || oper.equals("RepletList")) {
				map = processRepletList(repReq, req, res, writer, uPageID,first_time);
			}
			else if (oper.equals("RepletTree")) {
				map=processRepletTree(repReq, req, res, writer, uPageID);
			}
			else if (oper.equals("ArchiveAdm")) {
				map=processArchiveAdm(repReq, req, res, writer, uPageID);
			}
			else if (oper.equals("PrototypeList")) {
				map=processPrototypeList(repReq, req, res, writer, uPageID);
			}
		}
		else {
		    map.put("sree.body",error(Catalog.getString("Function Unsupported")));
		}
		return map;
	}
	
	/**
	 * Order matters: the flag turns new requests away, finalize destroys open reports while the
	 * old engine still exists, and engine becomes null so doRequest callers wait. Properties and
	 * ORB settings are reloaded before initEnv creates the new engine and wakes those callers.
	 */
	private Hashtable processRestart(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID) throws IOException, RepletException {
		Hashtable returnMap = new Hashtable();
		isInitializing = true;
		finalize();
		engine = null;
		
		XSessionManager.restart(key);

		// re-set properties
		String prop = SreeEnv.getProperty(key, "sree.home");
		
		// sree.home is republished as a system property from the current SreeEnv value before the
		// properties file is located.
		if(prop != null) {
			System.getProperties().put("sree.home", prop);
		}
		
		// Lookup order for the properties file: the sree.properties setting, then sree.properties
		// under sree.home if that file exists, then each class path entry, checking
		// dir/sree.properties and then dir/fendato/sree/sree.properties.
		prop = SreeEnv.getProperty(key, "sree.properties");
		
		if(prop == null || prop.equals("")) {
			prop = SreeEnv.getProperty(key, "sree.home");
			
			if(prop != null) {
				prop += File.separator + "sree.properties";
				File file = new File(prop);
			
				if(!file.exists()) {
					prop = null;
				}
			}
		}
		
		// Class path scan: the first entry holding either file wins. If no entry has one, prop
		// keeps the last path tried rather than null.
		if(prop == null) {
			String cpath = System.getProperty("java.class.path");
			String sep = System.getProperty("path.separator");
			StringTokenizer tok = new StringTokenizer(cpath, sep);
			
			while(tok.hasMoreTokens()) {
				String dir = tok.nextToken();
				prop = dir + File.separator + "sree.properties";
				File file = new File(prop);
				
				if(file.exists()) {
					break;
				}
				
				prop = dir + File.separator + 
					"fendato/sree/sree.properties";
				file = new File(prop);
				
				if(file.exists()) {
					break;
				}
			}
		}
		
		if(prop != null) {
			System.getProperties().put("sree.properties", prop);
		}
		
		// SreeEnv is reloaded from the chosen file under the same server key that all other code
		// in this bean uses.
		SreeEnv.setProperty(key, "sree.properties", prop);
		SreeEnv.init(key, prop);
		
		// re-init ORB with the stored init parameters
		if(orbInitParameters.size() > 0) {
			// Stored ORB parameters are reapplied after the reload so the servlet's values take
			// effect again, e.g. "ORBInitialPort=1050" sets ORBInitialPort to "1050"; CorbaHandler
			// then sees the full property set.
			Enumeration enumeration = orbInitParameters.elements();
			
			while(enumeration.hasMoreElements()) {
				String param = (String) enumeration.nextElement();
				SreeEnv.setProperty(key, 
					param.substring(0, param.indexOf("=")),
					param.substring(param.indexOf("=") + 1));
			}
			
			CorbaHandler.init(null, SreeEnv.getProperties(key));
		}
		
		// initEnv creates the new engine and releases waiting requests; initMap replaces the
		// composer handlers with new ones bound to the same key.
		initEnv();
		initMap();
		// send a reply 
		res.setContentType("text/html");
		// The reply is a bare "ok" in text/html, and resUsed keeps doRequest from adding the
		// template.
		writer.println("ok");
		isInitializing = false;
		returnMap.put("resUsed", "true");
		return returnMap;
	}
	
	/**
	 * Builds the JavaScript tree data for the repository frame: a root node, folder and link nodes
	 * for the replet names, then archived reports under an "Archive" folder. Each name is compared
	 * with the previous one, so shared leading folders are emitted once and only the new levels
	 * are added.
	 */
	private Hashtable processRepletTree(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID) throws IOException, RepletException {
		Hashtable returnMap = new Hashtable();
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();
		int i;
		int cnt = 1;

		Principal principal = getPrincipal(req);
		// Only names the principal may see are listed; they are sorted first because the
		// comparison below only looks at the previous name.
		String[] paths = engine.getRepletNames(principal);
		SUtil.sortReplets(paths, repositorySort);

		copyResource("/fendato/sree/web/tree1.html", sreeHeader);
		sreeHeader.append("function loadData() {\n");
		sreeHeader.append("treeData = new Collection();\n");
		sreeHeader.append("treeData.add(new RootNode('root','Report Repository','" + rootUrl + "','',''));\n");
		String[] path = new String[0];

		// cnt numbers the target windows, so each replet link opens in its own window such as
		// RepletWindow3.
		for(i = 0; i < paths.length; i++, cnt++) {
			String[] pa = Tool.split(paths[i], "/");
			int k = 0;

			// Leading empty segments, produced by a name that starts with '/', are skipped; start
			// records the level where the real name begins.
			for(int t = 0; t < pa.length; t++) {
				if(!pa[t].equals(""))
					break;

				k++;
			}

			int start = k;

			// k becomes the first level at which this name differs from the previous one; e.g.
			// after "Sales/East/Q1", the name "Sales/West/Q2" differs at level 1, so only the
			// Sales_West folder and the Q2 link are added.
			for(int j = k; j < Math.min(pa.length, path.length); j++) {
				if(!pa[j].equals(path[j])) {
					k = j;
					break;
				}
			}

			for(int j = k; j < pa.length; j++) {
				// Node ids join the segments up to a level with '_', so the parent of Q2 in
				// "Sales/West/Q2" is "Sales_West"; the top level hangs off "root".
				String parent = j > start ? 
					getTreeNodeID(pa, j - 1) : "root";
				// Spaces become &nbsp; in both the parent ID and the label.
				parent = Tool.replaceAll(parent, " ", "&nbsp;");

				// The last segment becomes a link to op=Replet with outtype REPORT; spaces in
				// labels and ids become &nbsp; to match the ids the tree script builds.
				if(j == pa.length - 1) {
					sreeHeader.append("treeData.add(new LinkNode('" + parent +
						"','" + Tool.replaceAll(pa[j], " ", "&nbsp;") + "','"  + 
						servletName + "?" + "op=Replet" + uPageID + "&name=" + 
						HTMLUtil.encode(paths[i]) + "&outtype=REPORT" +
						"','RepletWindow" +  cnt + "',''));\n");
				}
				else
					sreeHeader.append("treeData.add(new FolderNode('" + 
						Tool.replaceAll(getTreeNodeID(pa, j), " ", "&nbsp;") +
						"','" + parent + "','" + Tool.replaceAll(pa[j], " ", "&nbsp;") +
						"','','','',''));\n");
			}

			// This name becomes the comparison base for the next one, including for the first
			// archive name below.
			path = pa;
		}

		// Archived reports follow in the same tree, prefixed with "Archive/" and linking to
		// op=Report with an icon chosen from the version type.
		String[] folders = engine.getArchiveFolders(principal);

		for(i = 0; i < folders.length; i++) {
			String[][] reports = engine.getArchiveReports(
	    		folders[i], principal);
			// Reports inside each folder are sorted with ArchiveReportComparer in the configured
			// direction.
			Tool.qsort(reports, 0, reports.length-1, repositorySort, 
				new ArchiveReportComparer());

			for(int j = 0; j < reports.length; j++, cnt++) {
				String name = "Archive/" + reports[j][0];
				String[] pa = Tool.split(name, "/");
				int k = 0;

				// Unlike the replet loop, no leading empty segments are skipped and the comparison
				// starts at level 0; the first archive name is compared with the last replet path.
				for(int t = 0; t < Math.min(pa.length, path.length); t++) {
					if(!pa[t].equals(path[t])) {
						k = t;
						break;
					}
				}

				for(int t = k; t < pa.length; t++) {
					String parent = t > 0 ? 
						getTreeNodeID(pa, t - 1) : "root";
					parent = Tool.replaceAll(parent, " ", "&nbsp;");

					if(t == pa.length - 1) {
						// The icon name comes from the type in the second column of the report
						// row.
						String icon = SUtil.getTypeIconName(reports[j][1]);

						sreeHeader.append("treeData.add(new LinkNode('" + parent + 
							"','" + Tool.replaceAll(pa[t], " ", "&nbsp;") + "','"  + 
							servletName + "?" + "op=Report" + uPageID + "&name=" + 
							HTMLUtil.encode(reports[j][0]) + 
							"','RepletWindow" + cnt + "','" + icon + "'));\n");
					}
					else
						sreeHeader.append("treeData.add(new FolderNode('" + getTreeNodeID(pa, t) +
							"','" + parent + "','" + Tool.replaceAll(pa[t], " ", "&nbsp;") +
							"','','','',''));\n");
				}

				path = pa;
			}
		}

		// Tree images are served through this servlet's Resource op from the web/images folder.
		sreeHeader.append("defaultImageURL = '" + servletName + "?op=Resource&name=web%2fimages%2f';\n");

		// Header and footer HTML are read without the server key; a <br> separates them from the
		// tree unless they already end or start with one, tested case-insensitively after
		// trimming.
		String header = SreeEnv.getProperty("html.repository.header", "");
		String footer = SreeEnv.getProperty("html.repository.footer", "");
		String headerOut = header;
		String footerOut = footer;
		header = header.toLowerCase();
		footer = footer.toLowerCase();

		if(!header.trim().endsWith("<br>") && header.length() != 0)
			headerOut += "<br>";
		if(!footer.trim().startsWith("<br>") && footer.length() != 0)
			footerOut = "<br>" + footerOut;

		sreeHeader.append("prefixHTML = '" + headerOut + "';\n");
		sreeHeader.append("suffixHTML = '" + footerOut + "';\n");
		sreeHeader.append("winOptions = '");
		sreeHeader.append("';\n");
		sreeHeader.append("trailingHTML = '");
		sreeHeader.append("';\n");

		// With html.viewer.frameset the tree sits in a 180 pixel column beside a page frame that
		// starts at rootUrl; otherwise links target html.page.frame, or no named frame when pages
		// open in new windows.
		boolean frames = SreeEnv.getProperty(key, 
			"html.viewer.frameset", "false").equalsIgnoreCase("true");

		if(frames) {
			sreeHeader.append("pageTarget='pageFrame';\n");
		}
		else if(!newwindow) {
			sreeHeader.append("pageTarget='" +
				SreeEnv.getProperty(key, "html.page.frame", "") + "';\n");
		}
		else {
			sreeHeader.append("pageTarget='';\n");
		}

		copyResource("/fendato/sree/web/tree2.html", sreeHeader);

		if(frames) {
			sreeOnload.append("<FRAMESET COLS=\"180,*\" onLoad=\"start()\">");
			sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" + servletName + 
				"?op=Blank" + uPageID + "\" MARGINWIDTH=2 MARGINHEIGHT=2 " + 
				"SCROLLING=Auto>");
			sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" + rootUrl +
				"\" MARGINWIDTH=8 MARGINHEIGHT=4 " + "SCROLLING=Auto>");
		}
		else {
			// Without frames the tree frame takes the whole width and the page frame has zero
			// width, holding only the blank page.
			sreeOnload.append("<FRAMESET COLS=\"*,0\" border=0 onLoad=\"start()\">");
			sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" + servletName +
				"?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
				"SCROLLING=Auto FRAMEBORDER=0 noresize>");
			sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" + servletName +
				"?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
				"FRAMEBORDER=0 SCROLLING=no noresize>");
		}

		returnMap.put("sree.header" , sreeHeader);
		returnMap.put("sree.onload" , sreeOnload);
		returnMap.put("sree.body" , sreeBody);
		return returnMap;
	}
	
	/**
	 * Builds the portal frameset from the user's PortalRegistry style: an optional title row, a
	 * menu or toolbar row, tree and list frames, and an optional footer row. The frameset text and
	 * the style flags go into the map for the portal template.
	 */
	private Hashtable processRepletList(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res, PrintWriter writer,String uPageID,boolean first_time) throws IOException, RepletException {			
		Hashtable returnMap = new Hashtable();
		returnMap.put("html.character.encode", getCharacterEncode());
		
		try {
			Principal principal = getPrincipal(req);
			String user = principal.getName();
			
			// An empty user name sends the browser to the repository tree instead, through
			// HTMLUtil.transferLink, and nothing else is built.
			if(user == null || user.equals("")) {
				//if nobody log on, show the report tree
				returnMap.put("op","RepletTree");
				HTMLUtil.transferLink(writer, servletName, returnMap);
				return returnMap;
			}
		
			// replet list
			returnMap.put("SERVLET" , servletName);
		
			PortalRegistry registry = PortalRegistry.getRegistry(key, 
				user);
			String[] dnames = registry.getDashBoardNames();
			
			PortalStyle style = registry.getPortalStyle();
			PortalSkin skin = style.getPortalSkin();
			
			// On the first request of a session with at least one dashboard, start.command opens
			// the first dashboard through the top window's winLocation script.
			if(first_time && dnames.length > 0) {
				returnMap.put("start.command", "self.top.winLocation('" + servletName +
				"?op=DashBoard&name=" + dnames[0] + "',false); ");
			}
				
			returnMap.put("report.title" , style.getBrowserTitle());
			
			// use fixed heights
			int titleHeight = 80;
			// The title, menu or toolbar, and footer heights are fixed pixel sizes used in the row
			// lists below; the footer height drops to 0 when the footer is hidden.
			int menuToolbarHeight = 18;
			int footerHeight = 20;
			
			returnMap.put("toolbar.height" , String.valueOf(menuToolbarHeight));
			// Command type 1 selects the menu layout; the toolbar flag is set outside menu mode,
			// and in menu mode only with dashboard type 2.
			boolean isMenu = style.getCommandType() == 1;
			if (isMenu) {
				returnMap.put("MENU" , "true");
			}
			boolean isToolbar = !isMenu || style.getDashboardType() == 2;
			if (isToolbar) {
				returnMap.put("TOOLBAR" , "true");
			}
			
			boolean isTree = style.isTree();
			returnMap.put("isTree" , new Boolean(isTree));
			// isLeft is true outside menu mode and in menu mode only with dashboard type 3.
			boolean isLeft = !isMenu || style.getDashboardType() == 3;
			returnMap.put("isLeft" , new Boolean(isLeft));

			if(style.isFooterVisible()) {
				returnMap.put("FOOTER" , "true");
				returnMap.put("footer.align" , Tool.getAlignmentString(style.getFooterAlign()));
				returnMap.put("footer.background" , "#" + HTMLUtil.colorToHTMLString(skin.getFooterBackground()));
				returnMap.put("footer.foreground" , "#" + HTMLUtil.colorToHTMLString(skin.getFooterForeground()));
				returnMap.put("footer.data" , style.getFooterData());

				returnMap.put("footer.fontname" , skin.getFooterFont().getFamily() );
				returnMap.put("footer.fontstyle" , skin.getFooterFont().getStyle() + "");
				returnMap.put("footer.fontsize" , skin.getFooterFont().getSize() + "");
			}
			else {
				footerHeight = 0;
			}
			
			returnMap.put("footer.height" , String.valueOf(footerHeight));
				
			StringBuffer frameset = new StringBuffer();
			String blankPage = servletName + "?op=Blank";
			String titlePage = servletName + "?op=dashboard_portalTitle";
			String toolbarPage = servletName + "?op=dashboard_portalToolbar";
			String treePage = servletName + "?op=dashboard_portalTree";
			String listPage = servletName + "?op=dashboard_portalList";
			String welcomePage = servletName + "?op=dashboard_portalWelcome";

				// title
			if(style.isTitleVisible() || style.isFooterVisible()) {
				// The outer rows only exist when a title or footer is shown, e.g. both visible
				// give rows '80,*,20' and only the title gives '80,*'; the matching close tag is
				// added at the end under the same test.
				frameset.append("<frameset rows='" +
					(style.isTitleVisible() ? titleHeight + "," : "") + "*" +
					(style.isFooterVisible() ? "," + footerHeight : "") + 
					"' " +
					" frameborder='no' border='0' framespacing='0'>\n");
			}

			if(style.isTitleVisible()) {
				frameset.append("<frame name='titleFrame' scrolling='no' noresize src='" + 
					titlePage + "'>\n");
			}

			// Menu mode with dashboard type 2 stacks a menu and toolbar row above the content;
			// other dashboard types put the menu above the tree in a 20% left column.
			if(style.getCommandType() == 1) {
				if(style.getDashboardType() == 2) {
					frameset.append("<frameset onLoad='start()' rows='" + menuToolbarHeight +
						",*' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frameset cols='140,*,38' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frame name='menuFrame' scrolling='no' noresize src='"+
							blankPage+"'>\n");
						frameset.append("<frame name='toolbarFrame' scrolling='no' noresize src='"+
							toolbarPage+"'>\n");
						frameset.append("<frame name='toolbarImageFrame' scrolling='no' noresize src='"+
							blankPage+"'>\n");
						frameset.append("</frameset>\n");

						// With a tree the list frame starts on the welcome page beside the tree;
						// without one the list page fills the row.
						if(style.isTree()){
							frameset.append("<frameset cols='25%,*' frameborder='no' border='0' framespacing='0'>\n");
							frameset.append("<frame name='treeFrame' scrolling='auto' src='"+
								treePage+"'>\n");
							frameset.append("<frame name='listFrame' scrolling='auto' src='"+
								welcomePage+"'>\n");
							frameset.append("</frameset>\n");
						}
						else {
							frameset.append("<frame name='listFrame' scrolling='auto' noresize src='"+
								listPage+"'>\n");
						}

						frameset.append("</frameset>\n");
				}
				else {
						frameset.append("<frameset onLoad='start()' cols='20%,*' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frameset rows='"+menuToolbarHeight+",*' frameborder='no' border='0' framespacing='0'>\n");
						frameset.append("<frame name='menuFrame' scrolling='no' noresize src='"+
							blankPage+"'>\n");
						frameset.append("<frame name='treeFrame' scrolling='auto' src='"+
							treePage+"'>\n");
						frameset.append("</frameset>\n");

						if(style.isTree()){
							frameset.append("<frame name='listFrame' scrolling='autos' src='"+
								welcomePage+"'>\n");
						}
						else {
							frameset.append("<frame name='listFrame' scrolling='autos' src='"+
								listPage+"'>\n");
						}

						frameset.append("</frameset>\n");
				}
			}
			else if(style.getCommandType() == 3 || style.getCommandType() == 2) {
				// Command types 2 and 3 use a toolbar row above a tree column and the list frame;
				// other command types add no content frames.
				frameset.append("<frameset onLoad='start()' rows='" + menuToolbarHeight + 
					",*' frameborder='no' border='0' framespacing='0'>\n");
				frameset.append("<frameset cols='*,38' frameborder='no' border='0' framespacing='0'>\n");
				frameset.append("<frame name='toolbarFrame' scrolling='no' noresize src='"+
					toolbarPage+"'>\n");
				frameset.append("<frame name='toolbarImageFrame' scrolling='no' noresize src='"+
					blankPage+"'>\n");
				frameset.append("</frameset>\n");

				frameset.append("<frameset cols='20%,*' frameborder='no' border='0' framespacing='0'>\n");
	
				frameset.append("<frame name='treeFrame' scrolling='auto' src='"+
					treePage+"'>\n");

				if(style.isTree()) {
					frameset.append("<frame name='listFrame' scrolling='auto' src='"+
						welcomePage+"'>\n");
				}
				else {
					frameset.append("<frame name='listFrame' scrolling='auto' src='"+
						listPage+"'>\n");
				}

				frameset.append("</frameset>\n");
				frameset.append("</frameset>\n");
			}

			if(style.isFooterVisible()) {
				frameset.append("<frame name='footerFrame' scrolling='auto' noresize src='"+
					blankPage+"'>\n");
			}

			if(style.isTitleVisible() || style.isFooterVisible()) {
				frameset.append("</frameset>\n");
			}

			returnMap.put("portal.frameset" , frameset);
		} 
		catch (Exception e){
			// Failures are logged and the partly filled map is returned, so the page may render
			// without a frameset.
			SreeLog.print(e);
		}
		return returnMap;
	}

  /**
   * String.valueOf turns a null parameter into the text "null" before URL encoding, so a missing
   * target still yields a value in the link.
   */
  private static String encodeParam(String value) {
    return HTMLUtil.encode(String.valueOf(value));
  }

  /**
   * Lists composer prototypes through showTree, each name linked to op=edit in a numbered
   * ComposerWindow.
   */
  private Hashtable processPrototypeList(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res,
                                        PrintWriter writer, String uPageID)
  	throws IOException, RepletException  {
    String[] prototypes;
    prototypes = engine.getPrototypeNames();

    String args;
    String[] ops = new String[prototypes.length];

    // sort the replet name before building tree
    SUtil.sortReplets(prototypes, repositorySort);

    for(int i = 0; i < ops.length; ++i) {
      args = "op=edit" + "&name=" + HTMLUtil.encode(prototypes[i]);
      ops[i] = args;
    }

    Hashtable returnMap = showTree(prototypes, "Prototype Repository", "Select a prototype :", ops, "ComposerWindow", uPageID);
    returnMap.put("report.title", "Prototype List");

    return returnMap;
  }

  /**
   * Builds the same tree script as the repository page from a sorted list of slash-separated names
   * and a matching list of query strings. items and ops must be index-aligned; an entry that is
   * the parent folder of the next one moves into the folders table, so its folder node gets that
   * URL instead of a separate leaf.
   */
  protected Hashtable showTree(String[] items, String title, String root, String[] ops, String target, String uPageID)
    throws IOException {
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    Hashtable folders = new Hashtable();

    // E.g. items "Sales" then "Sales/East": "Sales" is removed from both arrays, its op is stored
    // under folder id "Sales", and i steps back so the new neighbour pair is tested.
    for(int i = 0; i < items.length - 1; i++) {
      if(items[i + 1].startsWith(items[i]) && items[i + 1].length() > items[i].length() &&
	 items[i + 1].charAt(items[i].length()) == '/') {
	folders.put(items[i].replace('/', '_'), ops[i]);
	items = Tool.remove(items, i);
	ops = Tool.remove(ops, i);
	--i;
      }
    }

    copyResource("/fendato/sree/web/tree1.html", sreeHeader);
    sreeHeader.append("function loadData() {\n");
    sreeHeader.append("treeData = new Collection();\n");
    sreeHeader.append("treeData.add(new RootNode('root','"+root+"','"+servletName+"?op=Blank" + uPageID + "','',''));\n");

    // add nodes
    String[] path = new String[0];
    // Names starting with '#' are skipped, but cnt still advances, so window numbers stay tied to
    // list positions.
    for(int i = 0, cnt = 1; i < items.length; i++, cnt++ ) {
      if(items[i].startsWith("#")) {
	continue;
      }

      String name = items[i];
      String[] nodes = Tool.split(name, "/");
      int nl = 0; // lowest different level

      // nl is the first level that differs from the previous name; levels before it were already
      // emitted.
      for(int k = 0; k < Math.min(nodes.length, path.length); k++) {
	if(!nodes[k].equals(path[k])) {
	  nl = k;
	  break;
	}
      }

      for(int k = nl; k < nodes.length; k++) {
	String parent = k > 0 ? getTreeNodeID(nodes, k - 1) : "root";
	String winame = target;

	// Composer windows are numbered per item so each prototype opens separately; other targets,
	// such as a TOC target frame, are shared by all links.
	if(target.equals("ComposerWindow")) {
	  winame += cnt;
	}

	if(k == nodes.length - 1) {
	  sreeHeader.append(
	    "treeData.add(new LinkNode('" +
	    parent + "','" +
	    Tool.replaceAll(nodes[k], " ", "&nbsp;") + "','" +
	    servletName + "?" + ops[i] + "','" +
	    winame +
	    "',''));\n"
	    );
	}
	else {
	  // folder url
	  String nodeId = getTreeNodeID(nodes, k);
	  // A folder gets a URL only when the removal step above recorded an op for its id.
	  String op = (String) folders.get(nodeId);
	  String url = "";

	  if(op != null) {
	    url = servletName + "?" + op;
	  }

	  sreeHeader.append(
	    "treeData.add(new FolderNode('" +
	    nodeId + "','" +
	    parent + "','" +
	    Tool.replaceAll(nodes[k], " ", "&nbsp;") + "','" +
	    url + "','" + winame + "','',''));\n"
	    );
	}
      }

      path = nodes;
    }

    sreeHeader.append("defaultImageURL = '" + servletName + "?op=Resource&name=web%2fimages%2f';\n");
    sreeHeader.append("prefixHTML = '<b>" + title + "</b>" + "<br><br>';\n");
    sreeHeader.append("suffixHTML = '';\n");
    sreeHeader.append("trailingHTML = '';\n");
    // Fixed popup geometry used by the tree script for links that open new windows.
    sreeHeader.append("winOptions = 'width=750,height=550,screenX=50,screenY=50,toolbar=no,menubar=no,scrollbars=yes,resizable=yes,status=yes'\n");
    sreeHeader.append("pageTarget='"+target+"';\n");

    copyResource("/fendato/sree/web/tree2.html", sreeHeader);

    // The tree frame takes all width; the page frame is zero-width and only holds the blank page.
    sreeOnload.append( "<FRAMESET COLS=\"*,0\" onLoad=\"start()\">");
    sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" + servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
                     "SCROLLING=Auto FRAMEBORDER=0 noresize>\n");

    sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" + servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
                    "FRAMEBORDER=0 SCROLLING=no noresize>\n");

    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);

    return returnMap;
  }

  /**
   * Process a request to create a replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processReplet(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res,
                                   PrintWriter writer, String uPageID)
    throws IOException, RepletException {
    // Creates a report instance for the named replet. If the replet has visible parameters or its
    // own request dialog and no "req" was posted, the page opens a popup with op=Request to
    // collect them; otherwise the report is generated at once through generate.
    int mode = NORMAL;
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String replet = getRepletName(req, repReq);
    // Only the part before the first comma is used, e.g. "Sales/Q1,extra" becomes "Sales/Q1".
    int index = replet == null ? -1 : replet.indexOf(",");
    if(index != -1) {
      replet = replet.substring(0, index);
    }

    if(replet == null) {
      sreeBody.append(error("Replet name missing from request"));
    }
    else {
      try {
	String outtype = repReq.getString("outtype");
	// The numeric argument of engine.create is passed through unchanged and differs per entry
	// point: 2000 here, 2004 for dashboards, 2002 for preview, 2001 and 2003 for the composer.
	Object id = engine.create(replet, getPrincipal(req), 2000);
	RepletParameters params = engine.getRepletParameters(id, "create");

	// The new id gets an access time so checkTimeout can expire it, and is marked pending so
	// generate runs the first request event in a worker thread.
	idmap.put(id, new Date());
	pendingmap.put(id, id);

	if(repReq.getString("req") == "" && params != null && ((params.getVisibleParameterCount() > 0) || params.getRequestDialogHTML() != null)) {

	  // Start a popup window with form fields for the user to fill in
	  Dimension size = params.getRequestDialogHTMLSize();
	  // the request dialog size may be null
	  if(size == null) {
	   // 500 by 400 pixels when the parameters give no dialog size.
	   size = new Dimension(500, 400);
	  }

	  sreeHeader.append("<script>\n");
	  sreeHeader.append("function init() {\n");
	  // Dimension.getWidth returns a double, so the features read "width=500.0,height=400.0"; the
	  // dialog form later posts into the window named by the target parameter.
	  sreeHeader.append("var win = window.open('" + servletName+"?op=Request"+ uPageID +
			     "&outtype="+encodeParam(outtype)+"&ID="+id+"&req=create&target="
			     +encodeParam(req.getParameter("target"))+"'," +
			     " 'requestWindow', '" +
			     "width=" + size.getWidth() + ",height=" + size.getHeight() + ",screenX=100,"+
			     "screenY=50,toolbar=no,menubar=no,scrollbars=yes');\n");
	  sreeHeader.append("};</script>\n");
	  sreeOnload.append("init();");
	  sreeBody.append("");
	}
	else {
	  // No dialog needed: the output is produced now and returned directly, skipping the header
	  // and body collected here.
	  returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);
	  return returnMap;
	}
      }
      catch(SRSecurityException e) {
	// A security refusal from the engine shows the login page with its message.
	return reLogin(writer, e.getMessage());
      }
      catch(Throwable e) {
        SreeLog.print(e);
        String msg = e.getMessage();

        // A message equal to the translated license-limit text gets the configurable page;
        // anything else reports the replet name and the exception.
        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report: " + replet + " <p>" + e));
        }
      }
    }
    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  /**
   * Process a request to create a replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processDashboard(RepletRequest repReq, HttpServletRequest req,
                                     HttpServletResponse res,
                                     PrintWriter writer, String uPageID) throws IOException, RepletException
  {
    // Same flow as processReplet, but in HTML mode, so the page height shrinks to its content, and
    // with the name re-encoded through the configured charset first.
    int mode = HTML;
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String replet = repReq.getString("name");
    replet = Tool.getEncodeString(replet, getCharacterEncode());
    int index = replet == null ? -1 : replet.indexOf(",");
    if(index != -1) {
      replet = replet.substring(0, index);
    }

    if(replet == null) {
      sreeBody.append(error("Replet name missing from request"));
    }
    else {
      try {
	String outtype = repReq.getString("outtype");
	Object id = engine.create(replet, getPrincipal(req), 2004);
	RepletParameters params = engine.getRepletParameters(id, "create");

	idmap.put(id, new Date());
	pendingmap.put(id, id);

	if(repReq.getString("req") == "" && params != null &&
	   ((params.getVisibleParameterCount() > 0) || params.getRequestDialogHTML() != null)) {

	  // Start a popup window with form fields for the user to fill in
	  Dimension size = params.getRequestDialogHTMLSize();
	  // the request dialog size may be null
	  if(size == null) {
	   size = new Dimension(500, 400);
	  }

	  sreeHeader.append("<script>\n");
	  sreeHeader.append("function init() {\n");
	  // Unlike processReplet, the id is URL-encoded before it goes into the popup link.
	  sreeHeader.append("var win = window.open('" + servletName+"?op=Request"+ uPageID +
			     "&outtype="+encodeParam(outtype)+"&ID="+HTMLUtil.encode((String) id)+"&req=create&target="
			     +encodeParam(req.getParameter("target"))+"'," +
			     " 'requestWindow', '" +
			     "width=" + size.getWidth() + ",height=" + size.getHeight() + ",screenX=100,"+
			     "screenY=50,toolbar=no,menubar=no,scrollbars=yes');\n");
	  sreeHeader.append("};</script>\n");
	  sreeOnload.append("init();");
	  sreeBody.append("");
	}
	else {
	  returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);
	  return returnMap;
	}
      }
      catch(SRSecurityException e) {
	return reLogin(writer, e.getMessage());
      }
      catch(Throwable e) {
        SreeLog.print(e);
        String msg = e.getMessage();

        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report: " + replet + " <p>" + e));
        }
      }
    }
    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  /**
   * Process a request to preview and existing replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processPreview(RepletRequest repReq, HttpServletRequest req,
                                   HttpServletResponse res,
                                   PrintWriter writer, String uPageID)
    throws IOException, RepletException {
    // Previews a report by its reportID in PREVIEW mode; a needed request dialog replaces the
    // current window instead of opening a popup.
    int mode = PREVIEW;
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String reportid = getRepletID(req, "reportID");

    if(reportid == null) {
      sreeBody.append(error("Report ID missing from request"));
    }
    else {
      try {
	String outtype = "Report";
	Object id = engine.create(reportid, getPrincipal(req), 2002);
	RepletParameters params = engine.getRepletParameters(id, "create");

	idmap.put(id, new Date());
	pendingmap.put(id, id);

	if(repReq.getString("req") == "" && params != null && ((params.getVisibleParameterCount() > 0) || params.getRequestDialogHTML() != null)) {
	  // Start a popup window with form fields for the user to fill in
	  Dimension size = params.getRequestDialogHTMLSize();
	  // the request dialog size may be null
	  if(size == null) {
	   size = new Dimension(500, 400);
	  }

	  sreeHeader.append("<script>\n");
	  sreeHeader.append("function init() {\n");
	  // mode=2 is PREVIEW's value, so processRequest parses it back and the generated page keeps
	  // preview mode.
	  sreeHeader.append("window.location='" + servletName+"?op=Request"+ uPageID +
			     "&outtype="+encodeParam(outtype)+"&ID="+HTMLUtil.encode((String) id)+"&req=create&mode=2&target="
			     +encodeParam(req.getParameter("target"))+"';\n" );
	  sreeHeader.append("};</script>\n");
	  sreeOnload.append("init();");
	  sreeBody.append("");
	}
	else {
	  returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);
	  return returnMap;
	}
      }
      catch(Throwable e) {
        SreeLog.print(e);
        String msg = e.getMessage();

        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report: " + " <p>" + e));
        }
      }
    }
    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  /**
   * Process a request to edit an existing replet
   * @param repReq Name value pair representing the client request
   * @exception RepletException
   * @exception IOException
   */
  private Hashtable processEdit(RepletRequest repReq, HttpServletRequest req, HttpServletResponse res,
                      PrintWriter writer, String uPageID) throws IOException, RepletException {
    // Two-step composer entry. With only a name, permission is checked, an editable copy is
    // created and the page reloads itself with its reportID. With a reportID, the composer view is
    // generated and the map gets composer labels, element lists and the optional Save button.
    Hashtable returnMap = new Hashtable();
    StringBuffer sreeHeader = new StringBuffer();
    StringBuffer sreeOnload = new StringBuffer();
    StringBuffer sreeBody = new StringBuffer();

    String name = getRepletName(req, repReq);
    String reportid = getRepletID(req, "reportID");

    if(name != null && (reportid == null || reportid.equals(""))) {
      boolean hasPermission = false;
      try {
	// Write or 'p' permission on the report, or on its folder, is enough.
	if(engine.checkPermission(getPrincipal(req), name, 'w') ||
	   engine.checkPermission(getPrincipal(req), name, 'p')){
	  hasPermission = true;
        }// folder permission
	else if(engine.checkPermission(getPrincipal(req), SUtil.getFolder(name), 'w') ||
		engine.checkPermission(getPrincipal(req), SUtil.getFolder(name), 'p')){
	  hasPermission = true;
	}

        // Without permission the login page is returned instead of the composer.
        if(!hasPermission) {
          return processLogin(req, writer);
        }
      }
      catch(Exception e) {
	// If a permission check throws, the error is logged and creation still proceeds.
	SreeLog.print(e);
      }

      try {
	reportid = (String) engine.create(name, getPrincipal(req), 2001);
      }
      catch(SRSecurityException e) {
	return reLogin(writer, e.getMessage());
      }

      // A null id from create ends the request with a RepletException, which doRequest reports as
      // an internal error.
      if(reportid == null) {
	throw new RepletException("Failed to create report:" + name);
      }

      sreeHeader.append("<script>\n");
      sreeHeader.append("function retry() {\n");
      sreeHeader.append("window.resizeTo(screen.Width, screen.Height);");
      sreeHeader.append("window.location = '" + servletName + "?op=edit" + "&reportID=" + HTMLUtil.encode(reportid) + "';\n");
      sreeHeader.append("}\n");
      // After retryInterval the window resizes to the screen and reloads with the new reportID,
      // which enters the second branch.
      sreeHeader.append("window.setTimeout('retry()', " + retryInterval + ");\n");
      sreeHeader.append("</script>\n");
      sreeBody.append("<I>"+Catalog.getString("Loading Composer...")+ "</I>");
    }
    else if(reportid != null && !reportid.equals("")) {
      try {
	String outtype = "Report";
	// A second instance is created from the editable copy, registered for expiry and marked
	// pending before the composer page is generated.
	Object id = engine.create(reportid, getPrincipal(req), 2003);

	idmap.put(id, new Date());
	pendingmap.put(id, id);

	// always show the composer window (no request dialog)
        returnMap = generateComposedReplet(id, req, res, uPageID, reportid);
        returnMap.put("composer.reportid", HTMLUtil.encode(reportid));

        returnMap.put("confirm.close",
                      Catalog.getString("This will close the composer window,")+
                      Catalog.getString("press OK to continue."));
        returnMap.put("composer.main.pages", Catalog.getString("Pages"));
        returnMap.put("composer.main.header", Catalog.getString("Header"));
        returnMap.put("composer.main.defheader", Catalog.getString("Default Page"));
        returnMap.put("composer.main.firstheader", Catalog.getString("First Page"));
        returnMap.put("composer.main.oddheader", Catalog.getString("Odd Page"));
        returnMap.put("composer.main.evenheader", Catalog.getString("Even Page"));

        returnMap.put("composer.main.footer", Catalog.getString("Footer"));
        returnMap.put("composer.main.deffooter", Catalog.getString("Default Page"));
        returnMap.put("composer.main.firstfooter", Catalog.getString("First Page"));
        returnMap.put("composer.main.oddfooter", Catalog.getString("Odd Page"));
        returnMap.put("composer.main.evenfooter", Catalog.getString("Even Page"));

        returnMap.put("composer.main.body", Catalog.getString("Body"));
        returnMap.put("composer.main.invisibles", Catalog.getString("Invisible Elements"));
        returnMap.put("composer.main.visibles",  Catalog.getString("Visible Elements"));

	engine.getContext(reportid);
	String savebutton = "";
        // The report name is the reportID up to its last '.', e.g. "Sales/Q1.4" gives "Sales/Q1";
        // a reportID without '.' makes substring throw, and the catch below turns that into an
        // error body.
        int idx = reportid.lastIndexOf('.');
        String reportName = reportid.substring(0, idx);
        // A report whose name matches a prototype never gets the Save button.
        String[] pos = engine.getPrototypeNames();
        boolean proto = false;
        for(int i = 0; i < pos.length; i++) {
          if(reportName.equals(pos[i])) {
            proto = true;
            break;
          }
        }

        if(!proto) {
          // The Save button and replet.overwritable appear only when the principal may write the
          // report itself and the name part is longer than one character.
          if (idx > 1 && engine.checkPermission(getPrincipal(req), reportName, 'w')) {
              savebutton = "<td class=menubar onclick ='save();' > Save |</td>";
              returnMap.put("replet.overwritable", "true");
            }
       }
	returnMap.put("composer.save.button", savebutton);

	return returnMap;
      }
      catch(Throwable e) {
	SreeLog.print(e);
        String msg = e.getMessage();

        if(msg != null &&
           msg.equals(Catalog.getString("Concurrent sessions exceeded license limit"))) {
          handleExceedSessions(sreeBody, e);
        }
        else {
          sreeBody.append(error("Failed to create report:  <p>" + e));
        }
      }
    }
    else {
      sreeBody.append(error("Report ID missing from request"));
    }

    returnMap.put("sree.header", sreeHeader);
    returnMap.put("sree.onload", sreeOnload);
    returnMap.put("sree.body", sreeBody);
    return returnMap;
  }

  /**
   * Saves the open report under its current name with overwrite on, then answers with a script
   * that alerts the result and reloads the composer after retryInterval.
   */
  private void processSave(HttpServletRequest req, HttpServletResponse res,
                      PrintWriter writer) throws IOException, RepletException {
    String reportID = getRepletID(req, "reportID");
    engine.getContext(reportID);
    String error = "alert(\"" + Catalog.getString("Report saved successfully") +
                       ".\");";

    // Null name, alias and layout are passed with overwrite true and ownPermission false, in the
    // same argument order that processSaveAs uses.
    boolean result = engine.save(getPrincipal(req), reportID, null, null, null,
                                 true, false);

    if(!result) {
      error = "alert(\"" + Catalog.getString("Save report failed") +
              ".\");";
    }

    writer.println("<script>\n");
    writer.println("function retry() {\n");
    writer.println("window.location = '" + servletName + "?op=edit" + "&reportID=" + HTMLUtil.encode(reportID) + "';\n");
    writer.println("}\n");
    writer.println("window.setTimeout('retry()', " + retryInterval + ");\n");
    writer.println(error);
    writer.println("</script>\n");
    writer.println("<I>"+Catalog.getString("Reloading Composer...")+"</I>");
    writer.flush();
  }

   /**
    * Process save as operations
    */
   private void processSaveAs(HttpServletRequest req, HttpServletResponse res,
                              PrintWriter writer)
      throws IOException, RepletException
   {
      // Without action=save, renders the save-as form; with it, saves under the posted folder and
      // name and sends the browser back to the composer.
      String action = req.getParameter("action");
      String reportID = getRepletID(req, "reportID");
      RepletContext context = engine.getContext(reportID);

      // fill out html
      Hashtable dict = new Hashtable();
      dict.put ("SERVLET", servletName);
      dict.put ("composer.reportid", reportID);

      if(action == null || !action.equals("save")) {
         String layout = context.getLayout();

         if(layout == null) {
            layout = "";
         }

         // Exactly one layout flag is set for the template; null and unknown layouts map to
         // replet.layout.default.
         if(layout.equals("auto")) {
            dict.put("replet.layout.auto", new Boolean(true));
         }
         else if(layout.equals("css2")) {
            dict.put("replet.layout.css2", new Boolean(true));
         }
         else if(layout.equals("table")) {
            dict.put("replet.layout.table", new Boolean(true));
         }
         else {
           dict.put("replet.layout.default", new Boolean(true));
         }

         String alias = context.getAlias();

         alias = alias == null ? "" : alias;
         dict.put("replet.alias", alias);

         try {
            // Offers only folders the principal may write, excluding the root "/", sorted
            // ascending; a registry failure is logged and leaves repletfolder unset.
            RepletRegistry registry = RepletRegistry.getRegistry(key);
            String[] folders = registry.getFolderNames();
            Vector vec = new Vector();
            Principal principal = getPrincipal(req);

            for(int i = 0; i < folders.length; i++) {
               String folder = folders[i];

               if(folder.equals("/")) {
                  continue;
               }

               if(engine.checkPermission(principal, folder, 'w'))
                  vec.addElement(folder);
            }

            String[] foldernames = new String[vec.size()];
            vec.copyInto(foldernames);
            Tool.qsort(foldernames, true);
            dict.put("repletfolder", foldernames);
         }
         catch (Exception e) {
            SreeLog.print(e);
         }

         // Existing replet names, comma-separated, are passed to the form.
         dict.put("replets_list", getRepletsList());

         // security provider
         String provider = engine.getProperty("security.provider");

         // SECURITY or NO_SECURITY tells the template whether a security provider is configured.
         if(provider != null && !provider.equals("")) {
            dict.put("SECURITY", "true");
         }
         else {
            dict.put("NO_SECURITY", "No security provider is selected");
         }

         HTMLUtil.copyTemplate("/fendato/sree/composer/markup/replet.html",
                               writer, dict);
      }
      else {
         // These are the fields of replet.html: layout, alias, name, target folder, overwrite flag
         // and permission choice.
         String layout = req.getParameter("layout");
         String alias = req.getParameter("replet_alias");
         String name = req.getParameter("replet_name");
         String fname = req.getParameter("nrepletfoldername");
         String sover = req.getParameter("overwrite");
         String error = "alert(\"" + Catalog.getString("Report saved successfully") + ".\");";
         String permission = req.getParameter("permission");
         String nextReport = "op=edit&reportID=" + HTMLUtil.encode(reportID);

         boolean overwrite = sover.equals("true");
         boolean ownPermission =
            permission != null && permission.equals("ownPermission");

         // A chosen folder other than the root prefixes the name, e.g. folder "Sales" and name
         // "Q1" give "Sales/Q1".
         if(fname != null && fname.length() > 0 && !fname.equals("/")) {
            name = fname + "/" + name;
         }

         boolean result =
            engine.save(getPrincipal(req), reportID, name, alias, layout,
                        overwrite, ownPermission);

         // On success the composer reopens by the new name; on failure it reloads the current
         // reportID.
         if(!result) {
            error = "alert(\"" + Catalog.getString("Save report failed") + ".\");";
         }
         else {
            nextReport = "op=edit&name=" + HTMLUtil.encode(name);
         }

         writer.println("<I>" + Catalog.getString("Reloading Composer...") + "</I>");
         writer.println("<script>" + error + "window.location.href=\"" + servletName +
                        "?" + nextReport + "\"; </script>");
      }

      writer.flush();
   }

   /**
    * Process help
    */
   private void processHelp(HttpServletRequest req, HttpServletResponse res,
                            PrintWriter writer)
      throws IOException, RepletException
   {
      // Serves a page from the composer help folder, defaulting to help.html and falling back to
      // index.html when the name is rejected or not found on the class path.
      String page = req.getParameter("page");

      Hashtable dict = new Hashtable();
      dict.put ("SERVLET", servletName);

      if(page == null || page.equals("")) {
         page = "help.html";
      }

      boolean helpPage = isHelpPage(page);
      page = "/fendato/sree/composer/markup/help/" + page;

      // fall back to the help index when the page is not inside the help
      // folder or does not exist
      if(!helpPage || getClass().getResource(page) == null) {
         page = "/fendato/sree/composer/markup/help/index.html";
      }

      HTMLUtil.copyTemplate(page, writer, dict);

      writer.flush();
   }

   /**
    * Check if a help page name stays inside the help folder.
    */
   private static boolean isHelpPage(String page) {
      // Rejects absolute names, backslashes and any ".." segment, so "a/../b.html" and "/x.html"
      // fail while "topics/save.html" passes.
      if(page.startsWith("/") || page.indexOf('\\') >= 0) {
         return false;
      }

      StringTokenizer tokens = new StringTokenizer(page, "/");

      while(tokens.hasMoreTokens()) {
         if(tokens.nextToken().equals("..")) {
            return false;
         }
      }

      return true;
   }

   /**
    * Process "Login" operaion.
    */
   private Hashtable processLogin(HttpServletRequest req, PrintWriter writer)
      throws IOException, RepletException
   {
      // Renders login.html from this class's package with a form action that repeats the current
      // request, so after logging in the user continues where they were going; resUsed stops the
      // template.
      Hashtable returnMap = new Hashtable();

      new SimpleDateFormat ("MM/dd/yyyy HH:mm:ss");
      InputStream input = getClass().getResourceAsStream("login.html");
      // Rebuilds the query string without the credentials and without op=Logout; e.g.
      // op=Replet&name=Sales&password=x becomes servlet?op=Replet&name=Sales.
      StringBuffer serv = new StringBuffer(servletName);
      int i = 0;
      Enumeration pnames = req.getParameterNames();

      while(pnames.hasMoreElements()) {
         String key = (String) pnames.nextElement();
         String val = req.getParameter(key);

         if(key.equals("userid") || key.equals("password") ||
            (key.equals("op") && val.equals("Logout")))
         {
            continue;
         }

         serv.append(i==0 ? "?" : "&");
         i++;
         serv.append(HTMLUtil.encode(key) + "=" + HTMLUtil.encode(val));
      }

      // fill out html
      Hashtable dict = new Hashtable();
      dict.put ("THISSERVLET", servletName);
      dict.put ("SERVLET", new String(serv));
      dict.put ("Login.userid", "");
      dict.put ("Login.passwd", "");
      dict.put ("html.character.encode", encode);

      // locale support
      String available = SreeEnv.getProperty("locale.available");

      // locale.available lists locales separated by ':' such as "en_US:fr_FR"; slot 0 is "default
      // locale" and each further slot holds a display name.
      if(available != null && !available.equals("")) {
         StringTokenizer list = new StringTokenizer(available, ":");
         int locnum = list.countTokens() + 1;
         String[] locales = new String[locnum];

         locales[0] = "default locale";

         for (int j = 1; j < locnum; j++) {
            String locale = list.nextToken();

            // Entries shorter than two characters are skipped, leaving that slot null; others
            // split into language from the first two characters and country from the fourth
            // onward.
            if(locale.length() < 2) {
               continue;
            }

            Locale loc = new Locale (locale.substring(0,2),
                                     locale.substring(3));
            locales[j] = loc.getDisplayName();
            // The display name maps back to the locale string so doRequest can store it for the
            // user after login.
            localeMap.put(locales[j], loc.toString());
         }

         dict.put ("locales.list", locales);
         dict.put ("locnum", String.valueOf(locnum));
      }

      HTMLUtil.copyTemplate(input, writer, dict);

      returnMap.put("resUsed", "true");
      return returnMap;
   }

   /**
    * Process "Request" operation.
    */
   private Hashtable processRequest(RepletRequest repReq,
                                    HttpServletRequest req,
                                    HttpServletResponse res,
                                    PrintWriter writer,
                                    String uPageID)
      throws IOException, RepletException
   {
      // Shows the request dialog for an existing report id and request name; when the engine has
      // no parameters for that request, an empty page results.
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      RepletParameters params = null;
      String outtype = repReq.getString("outtype");
      String id = getRepletID(req);
      String reqname = repReq.getString("req");
      // mode comes back from the dialog links; a missing or non-numeric value means NORMAL.
      String md = req.getParameter("mode");
      int mode = NORMAL;

      try {
         mode = Integer.parseInt(md);
      }
      catch(Exception e) {
         mode = NORMAL;
      }

      params = engine.getRepletParameters(id, reqname);

      // record when the replet was last requested
      idmap.put(id, new Date());

      // props is passed as the request properties so the dialog can test the browser for the
      // calendar button.
      if(params != null) {
         returnMap = showRequestDialog(writer, id, params,
                                  req.getParameter("target"), outtype, props,
                                  uPageID, mode);
         return returnMap;
      }

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);

      return returnMap;
   }

   /**
    * Process "Generate" operation.
    */
   private Hashtable processGenerate(RepletRequest repReq,
                                     HttpServletRequest req,
                                     HttpServletResponse res,
                                     PrintWriter writer,
                                     String uPageID)
      throws IOException
   {
      // Posted request dialogs land here; generate converts the form fields into typed parameters
      // and produces the output in the posted mode.
      Hashtable returnMap = new Hashtable();
      String id = getRepletID(req);
      String outtype = repReq.getString("outtype");
      String md = req.getParameter("mode");
      int mode = NORMAL;

      try {
         mode = Integer.parseInt(md);
      }
      catch(Exception e) {
         mode = NORMAL;
      }

      returnMap = generate(id, repReq, req, res, outtype, uPageID, mode);

      return returnMap;
   }

   /**
    * Process "ArchiveAdm" operation.
    */
   private Hashtable processArchiveAdm(RepletRequest repReq,
                                       HttpServletRequest req,
                                       HttpServletResponse res,
                                       PrintWriter writer,
                                       String uPageID)
      throws IOException
   {
      // Builds a tree of archived reports whose links open op=Delete in a popup, walking names
      // with the same previous-path comparison as processRepletTree.
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      copyResource("/fendato/sree/web/tree1.html", sreeHeader);
      sreeHeader.append("function loadData() {\n");
      sreeHeader.append("treeData = new Collection();\n");
      sreeHeader.append(
         "treeData.add(new RootNode('root',"
         + "'Archive Repository','" + servletName
         + "?op=Blank" + uPageID + "','',''));\n");

      String[] path = new String[0];
      int cnt = 1;
      Principal principal = getPrincipal(req);
      String[] folders = engine.getArchiveFolders(principal);

      for(int i = 0; i < folders.length; i++) {
         String[][] reports =
            engine.getArchiveReports(folders[i], principal);

         Tool.qsort(reports, 0, reports.length - 1, repositorySort,
                     new ArchiveReportComparer());

         for(int j = 0; j < reports.length; j++) {
            String name = "Archive/" + reports[j][0];
            String[] nodes = Tool.split(name, "/");
            int nl = 0;

            // nl is the first level at which this report path differs from the previous one.
            for(int k = 0; k < Math.min(nodes.length, path.length); k++) {
               if(!nodes[k].equals(path[k])) {
                  nl = k;
                  break;
               }
            }

            for(int k = nl; k < nodes.length; k++) {
               String parent = k > 0 ? getTreeNodeID(nodes, k - 1) : "root";
               parent = Tool.replaceAll(parent, " ", "&nbsp;");

               if(k == nodes.length - 1) {
                  String icon = SUtil.getTypeIconName(reports[j][1]);
                  sreeHeader.append(
                     "treeData.add(new LinkNode('" + parent + "','" +
                     Tool.replaceAll(nodes[k], " ", "&nbsp;") +
                     "','" + servletName + "?" + "op=Delete" + uPageID +
                     "&name=" + HTMLUtil.encode(reports[j][0]) +
                     "','RepletWindow" + cnt + "','" + icon + "'));\n");
               }
               else {
                  sreeHeader.append(
                     "treeData.add(new FolderNode('" + getTreeNodeID(nodes, k) +
                     "','" + parent + "','" +
                     Tool.replaceAll(nodes[k], " ", "&nbsp;") +
                     "','','','',''));\n");
               }
            }

            path = nodes;
            cnt++;
         }
      }

      sreeHeader.append("defaultImageURL = '" + servletName +
         "?op=Resource&name=web%2fimages%2f';\n");
      sreeHeader.append ("prefixHTML = '<b>Select a report to delete:</b><br><br>';\n");
      sreeHeader.append("suffixHTML = '';\n");
      sreeHeader.append(
         "trailingHTML = '<br><a href=\"javascript: void(0)\"" +
         " onClick=\"parent.location.reload();\">[Refresh]</a>';\n");
      sreeHeader.append("winOptions = " +
         "'width=550,height=350,screenX=50,screenY=50,toolbar=no," +
         "menubar=no,scrollbars=yes,resizable=yes';\n");
      // Links open in a separate deleteFrame window sized by winOptions, and the [Refresh] link
      // reloads the whole frameset.
      sreeHeader.append("pageTarget='deleteFrame';\n");
      copyResource("/fendato/sree/web/tree2.html", sreeHeader);
      sreeOnload.append("<FRAMESET COLS=\"180,*\" onLoad=\"start()\">");
      sreeBody.append("<FRAME NAME=\"treeFrame\" SRC=\"" +
         servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
         "SCROLLING=Auto FRAMEBORDER=0 noresize>\n");
      sreeBody.append("<FRAME NAME=\"pageFrame\" SRC=\"" +
         servletName + "?op=Blank" + uPageID + "\" MARGINWIDTH=0 MARGINHEIGHT=0 " +
         "FRAMEBORDER=0 SCROLLING=no noresize>\n");

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);

      return returnMap;
   }

   /**
    * Process "Delete" operation.
    */
   private Hashtable processDelete(RepletRequest repReq,
                                   HttpServletRequest req,
                                   HttpServletResponse res,
                                   PrintWriter writer,
                                   String uPageID)
      throws IOException, RepletException
   {
      // Without a version, lists the archived versions with links that reopen this op for the
      // chosen version; with one, deletes it, and "all" deletes every version by passing null.
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      String name = repReq.getString("name");
      String ver = repReq.getString("version");
      // Versions are fetched only when no version was posted.
      VersionInfo[] vers = (ver != null && !ver.equals("")) ? null :
         engine.getArchiveVersions(name);

      if((ver == null || ver.equals("")) && (vers != null && vers.length > 0)) {
         sreeHeader.append("<script>\n");
         // Picking a version with index above 0 asks first, since the confirm text states that
         // prior versions are deleted too; index -1 is the All Versions link.
         sreeHeader.append("function deleteVer(idx, ver) {\n");
         sreeHeader.append("if(idx > 0 && ");
         sreeHeader.append(
            " !confirm('All prior versions will be deleted too, proceed?')) {\n");
         sreeHeader.append("     return;\n");
         sreeHeader.append("}\n");
         sreeHeader.append(
            "window.open('" + servletName + "?op=Delete" + uPageID + "&name=" +
            HTMLUtil.encode(name) + "&version=' + ver, 'deleteConfirm'," +
            "'width=400,height=200,screenX=50," +
            "screenY=50,toolbar=no,menubar=no,scrollbars=no," +
            "resizable=yes');\n");
         sreeHeader.append("window.close();\n");
         sreeHeader.append("}\n");
         sreeHeader.append("</script>\n");
         sreeBody.append("<b>Select a version to delete:</b><br>");
         sreeBody.append(
            "<table border=0 cellspacing=2 cellpadding=2>");
         sreeBody.append("<tr><td colspan=4>");
         sreeBody.append(
            "&nbsp;&nbsp;<a href='javascript: void(0)' onClick=\"deleteVer(-1, 'all')\"" +
            ">[All Versions]</a></td></tr>");

         for(int i = 0; i < vers.length; i++) {
            String type = (vers[i].getType() != null) ?
               (String) typemap.get(vers[i].getType()) : "Unknown";
            sreeBody.append("<tr><td>&nbsp;&nbsp;"
               + "<a href='javascript: void(0)' onClick=\"deleteVer("
               + i + ",'" + vers[i].getVersion() + "')\">" + vers[i].getVersion() + "</a></td><td>&nbsp;"
               + vers[i].getCreationDate() + "</td><td>&nbsp;["
               + type + "]</td><td>&nbsp;"
               + vers[i].getComment() + "</td></tr>\n");
         }

         sreeBody.append("</table><br><br>\n");
         sreeBody.append("<center><form><input type=button value=Close onClick='window.close()'></form></center>\n");
      }
      else {
         if(ver != null && ver.equalsIgnoreCase("all")) {
            ver = null;
         }

         try {
            // Removal runs with the caller's principal; any exception becomes a message in the
            // popup, with double quotes escaped.
            engine.removeArchiveReport(name, ver, getPrincipal(req));
            sreeBody.append(
               "<center><b>Report is removed from archive: " + name +
               "</b><br><br><form><input type=button " +
               "onClick='window.close();'" + " value='Close'>" +
               "</form></center>\n");

         }
         catch(Exception e) {
            String msg = e.getMessage();
            msg = Tool.replaceAll(msg, "\"", "\\\"");
            sreeBody.append("<center><b>Report cann`t be removed from archive: <br>Reason:" +
               msg +
               "</b><br><br><form>" +
               "<input type=button " +
               "onClick='window.close();'" + " value='Close'>" +
               "</form></center>\n");
         }
      }

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);

      return returnMap;
   }

   /**
    * Process "Report" operaion.
    */
   private Hashtable processReport(RepletRequest repReq,
                                   HttpServletRequest req,
                                   HttpServletResponse res,
                                   PrintWriter writer,
                                   String uPageID)
      throws Exception, RepletException
   {
      // Opens an archived report. Without a version, a single version is chosen automatically and
      // several produce a popup listing them; the chosen entry is then shown as a replet page, an
      // embedded or streamed PDF, or a file export.
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      String name = req.getParameter("name");
      String ver = req.getParameter("version");
      int mode = PREVIEW;

      // vers is fetched only when no version was posted, and the tests below check ver first, so
      // vers is never read while null.
      VersionInfo[] vers = (ver != null) ? null : engine.getArchiveVersions(name);

      if(ver == null && vers.length == 1) {
         ver = vers[0].getVersion();
      }

      // show a popup window for version selection
      if(ver == null && (vers != null && vers.length > 1)) {
         sreeHeader.append("<script>\n");
         sreeHeader.append("function pop() {\n");
         sreeHeader.append(
            "var win = window.open('', 'versions'," +
            "'width=500,height=400,screenX=100," +
            "screenY=50,toolbar=no,menubar=no,scrollbars=yes');\n");
         sreeHeader.append("var doc = win.document;\n");
         sreeHeader.append("doc.open('text/html', 'replace');\n");
         sreeHeader.append("doc.writeln('<body bgcolor=white>');\n");
         sreeHeader.append("doc.writeln('<b>Select a version:</b><br>');\n");
         sreeHeader.append("doc.writeln('<table border=0 cellspacing=2>');\n");

         for(int i = 0; i < vers.length; i++) {
            String type = (vers[i].getType() != null) ?
               (String) typemap.get(vers[i].getType()) : "Unknown";
            // Each row links back to op=Report with that version, targeting the window that opened
            // the popup through self.name.
            sreeHeader.append(
               "doc.writeln('<tr><td>&nbsp;&nbsp;"
               + "<a href=\"" + servletName + "?op=Report" + uPageID + "&name=" +
               HTMLUtil.encode(name) + "&version=" +
               vers[i].getVersion() +
               "\" target=' + self.name + '>"
               + vers[i].getVersion() + "</a></td><td>&nbsp;"
               + vers[i].getCreationDate() + "</td><td>&nbsp;["
               + type + "]</td><td>&nbsp;"
               + vers[i].getComment() + "</td></tr>');\n");
         }

         sreeHeader.append("doc.writeln('</table><br><br>');\n");
         sreeHeader.append("doc.writeln('<center><form>');\n");
         sreeHeader.append(
            "doc.writeln('<input type=button value=\"Close\" " +
            "onClick=\"window.close()\">');\n");
         sreeHeader.append("doc.writeln('</form></center>');\n");
         sreeHeader.append("doc.writeln('</body>');\n");
         sreeHeader.append("}</script>\n");
         sreeOnload.append("pop();");
         returnMap.put("sree.header", sreeHeader);
         returnMap.put("sree.onload", sreeOnload);
         returnMap.put("sree.body", sreeBody);

         return returnMap;
      }

      // The engine returns a resource id whose suffix names the stored type.
      String id = (String) engine.getArchiveReport(name, ver, getPrincipal(req));

      // A ".replet" id is a stored report: the 7-character suffix is cut, e.g. "x.replet" becomes
      // "x", and page 0 is shown in PREVIEW mode.
      if(id.endsWith(".replet")) {
         returnMap = showPage(id.substring(0, id.length() - 7), 0, props,
                              uPageID, getPrincipal(req), mode);

         return returnMap;
      }

      // Otherwise the text after the last '.' is the file type and the rest is the resource id
      // passed to the streaming methods.
      int dot = id.lastIndexOf('.');
      String ext = "";

      if(dot > 0) {
         ext = id.substring(dot + 1);
         id = id.substring(0, dot);
      }

      // Embedding writes an HTML page whose embed element fetches op=PDFResource; otherwise the
      // bytes stream directly.
      if(ext.equalsIgnoreCase("pdf")) {
         if(pdfembed && isIE(props)) {
            writer.println("<html><body leftmargin=0 topmargin=0 scroll=no>");
            writer.println("<embed width=100% height=100% fullscreen=yes src=\"" +
               servletName + "?op=PDFResource&ID=" +
               HTMLUtil.encode(id) + "\"></body></html>");
            writer.flush();
         }
         else {
            showPDFResource(res, id);
         }
      }
      else {
         // Archived content is already exported, so it is streamed as is with needexport false.
         showExport(res, id, ext, false);
      }

      returnMap.put("resUsed", "true");
      return returnMap;
   }

   /**
    * Process scheduling task.
    */
   private void processScheduleTasks(HttpServletRequest req,
                                     HttpServletResponse res,
                                     String uPageID)
      throws Exception
   {
      // One TaskController is created lazily and reused for all later scheduler requests.
      if(scheduler == null) {
         scheduler = new TaskController(key, engine, servletName);
      }

      scheduler.process(req, res);
   }

    private Hashtable processRefresh(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException, RepletException
    {
    	// Re-runs the report with engine.generate and shows page 0 in the posted mode.
    	String md = req.getParameter("mode");
    	int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
		Hashtable returnMap = new Hashtable();

    	String id = getRepletID(req);
    	// fails on a missing or invalid page number
    	Integer.parseInt(repReq.getString("pn"));
        idmap.put(id,new Date());
        engine.generate(id, null);
        returnMap = showPage(id, 0, props, uPageID, getPrincipal(req), mode);
        return returnMap;
    }

    private Hashtable processResource(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException, RepletException
    {
    	// Streams a class path resource named by the "name" parameter with a content type chosen
    	// from its extension and marks resUsed; an unreadable resource becomes an HTML error body.
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
    	String name = req.getParameter("name");

        // The extension test ignores case; unknown extensions are sent as text/html.
        if(name.toLowerCase().endsWith(".gif"))
        	res.setContentType("image/gif");
        else if(name.toLowerCase().endsWith(".jpg"))
        	res.setContentType("image/jpeg");
        else if(name.toLowerCase().endsWith(".png"))
        	res.setContentType("image/png");
        else if(name.toLowerCase().endsWith(".js"))
        	res.setContentType("application/x-javascript");
        else
        	res.setContentType("text/html");

        try {
            OutputStream outer = res.getOutputStream();
            HTMLUtil.copyResource(name, outer);
            outer.close();
            writer.flush();
            returnMap.put("resUsed", "true");  
        }
        catch(Throwable e) {
            sreeBody1.append(error("Resource not found: " + name));
        }

        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);

        return returnMap;
    }

    private Hashtable processImage(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException, RepletException
    {
    	// Serves images referenced by generated pages: a queued in-memory image, a cached
    	// background image, or a file under htmlDir.
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        
		String imageType = req.getParameter("ImageType");
		String bg =	req.getParameter("bg");
		boolean isBg = bg != null && bg.equals("true");
		
		// ImageType "jpeg" in any case sends image/jpeg, anything else image/png; the same value
		// is passed on to Common.writeImage.
		if(imageType != null && imageType.equalsIgnoreCase("jpeg"))
			res.setContentType("image/jpeg");
		else
			res.setContentType("image/png");
		
        try {
            String name = req.getParameter("name");

            // security, prevent access to all files outside of htmlDir
            if(!name.startsWith(htmlDir) ||
               !Paths.get(name).normalize().startsWith(Paths.get(htmlDir).normalize()))
            {
                // Both tests must pass: a plain string prefix and a prefix on normalized paths.
                // With htmlDir "/data/html", the name "/data/html/../x.png" passes the first test
                // but normalizes to "/data/x.png" and is refused.
                sreeBody1.append(error("Illegal directory: " + name));
            }
            else {
            	File file = null;
                file = new File(name);

                OutputStream out = res.getOutputStream();

                // The lookup runs under imagemap's lock, the same lock queueImage takes, so two
                // requests for one queued image cannot both take it.
                synchronized (imagemap) {
                    Image img = (Image) imagemap.get(name);

                    if(img != null) {
                        // Queued images are served once and dropped from both maps.
                        imagemap.remove(name);
                        imageage.remove(name);
                        
						// Background image requests may repeat, so a copy goes to netscapeCache,
						// which itself serves each entry once.
						if(isBg) {
							addNetscapeCache(name, img);
						}
						
						Common.writeImage(img, out, imageType);
                    }
					else {
						img = isBg ? getNetscapeCache(name) : null;
						
						if(img != null) {
							Common.writeImage(img, out, imageType);
						}
						else {
							// Neither map has the image, so the file is read from disk; a missing
							// file becomes the "Image not found" body.
							if(!file.exists()) {
								throw new FileNotFoundException("File not found: " + name);
							}
							InputStream inp = new FileInputStream(name);

							try {
								Tool.copyTo(inp, out);
							}
							finally {
								inp.close();
							}
						}
					}

					out.flush();
					returnMap.put("resUsed", "true");
                }
            }
        }
        catch(Throwable e) {
            SreeLog.print(e);
            sreeBody1.append(error("Image not found: " +
                req.getParameter("name")));
        }
        
        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);
        return returnMap; 
    }

    private Hashtable processPage(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
        // Shows one page of an existing report after checking read permission on the report or its
        // folder; any Find state for the id is dropped.
        Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
        String id = getRepletID(req);

        // show error message instead of dialog
        if(id == null) {
            sreeBody1.append(error("ID missing from request"));
            returnMap.put("sree.header",sreeHeader1);
	        returnMap.put("sree.onload",sreeOnload1);
	        returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }

        // check permission before access
        String name = id.substring(0, id.lastIndexOf('.'));
        Principal principal = getPrincipal(req);

        if(!engine.checkPermission(principal, name, 'r') &&
            !engine.checkPermission(principal, SUtil.getFolder(name), 'r'))
        {
            sreeBody1.append(error("Access not allowed: " + name));
            returnMap.put("sree.header",sreeHeader1);
            returnMap.put("sree.onload",sreeOnload1);
            returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }
        
        // The access time is refreshed only after the permission check passes.
        idmap.put(id, new Date());

        String pnstr = req.getParameter("pn");
        int pn = 0;

        if(pnstr == null) {
            pnstr = req.getParameter("pn1");

            if(pnstr == null) {
                sreeBody1.append(error("Page number missing from request"));
            }
            else {
                // expected first page being numbered 1, but generator regards
                // it as 0
                pn = Integer.parseInt(pnstr) - 1;
            }
        }
        else {
            pn = Integer.parseInt(pnstr);
        }

        // A plain page request ends any Find session, so FindNext has nothing left to continue.
        lastSearchMap.remove(id);
        lastCondMap.remove(id);
        lastFindCond.remove(id);
        returnMap = showPage(id, pn, props, uPageID, getPrincipal(req), mode);
        return returnMap;
    }

    private Hashtable processTOC(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	String md = req.getParameter("mode");
    	int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
        Hashtable returnMap = new Hashtable();
        String id = getRepletID(req);
        // tocs and locs are index-aligned: each TOC path links to its own page and anchor.
        String[] tocs = engine.getTargetPaths(id);
        PageLocation[] locs = engine.getTargetLocations(id);
        idmap.put(id, new Date());

        String[] ops = new String[locs.length];

        for(int i = 0; i < ops.length; i++) {
            // Each link opens op=Page at the entry's page with anchor target<paintable>_<item>,
            // e.g. page 3, paintable 5, item 0 gives "pn=3#target5_0".
            ops[i] = "op=Page" + uPageID + "&ID=" + HTMLUtil.encode(id) + "&mode=" + mode + "&pn=" + 
                locs[i].getPageIndex() + "#target" + locs[i].getPaintableIndex() + "_" +
                locs[i].getItem();
        }
        returnMap = showTree(tocs, "Report",
        	"", ops, req.getParameter("target"), uPageID);
        return returnMap;
    }

    private Hashtable processBlank(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	// Empty parts render the tagged page with nothing in it; frames use this as their initial
    	// content.
    	Hashtable returnMap = new Hashtable();
    	StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);
        return returnMap;
    }

    private Hashtable processExport(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws Exception
    {
    	// Streams an export of a live report: PDF as an attachment or embedded page, PDF2 always
    	// as raw bytes, and any other format through showExport with a new engine export.
    	Hashtable returnMap = new Hashtable();
    	String id = getRepletID(req);
    	String format = repReq.getString("format");
        idmap.put(id, new Date());

        if(format.equalsIgnoreCase("PDF")) {
            // on IE, the pdf.output.attachment property decides whether the
            // PDF is sent as attachment
            if(isIE(props)) {
              // For agents containing MSIE, pdfattach is reread with "embed" as default; the field
              // is shared, so the value stays for later requests from every browser.
              String p = SreeEnv.getProperty(key, "pdf.output.attachment", "embed");
  	          pdfattach = p.equalsIgnoreCase("true");
            }

            // embed the PDF in an html page
            if(!pdfattach && isIE(props)) {
                // The embedded page loads the same report through op=Export with format PDF2,
                // which always streams bytes, so the embed does not produce another HTML page.
                writer.println("<html><meta http-equiv=\"Content-Type\" "+
                               "content=\"text/html; charset=" + encode +
                               "\">" +
                               "<body leftmargin=0 topmargin=0 " +
                  "scroll=no>");

                // the embedded PDF is loaded from this servlet
                writer.println("<embed width=100% height=100% fullscreen=yes src=\"" +
                               servletName +
                               "?op=Export" +
                               "&format=PDF2&ID=" + HTMLUtil.encode(id) +
                               "\"></body></html>");
                writer.flush();
            }
            else {
              showPDF(res, id);
            }
        }
        else if(format.equalsIgnoreCase("PDF2")) {
            showPDF(res, id);
        }
        else {
            showExport(res, id, format, true);
        }
        returnMap.put("resUsed", "true");
        return returnMap;
    }

    private Hashtable processPDFResource(RepletRequest repReq,
    	HttpServletRequest req, HttpServletResponse res,
    	PrintWriter writer, String uPageID)
    	throws Exception
	{
    	Hashtable returnMap = new Hashtable();
		String id = getRepletID(req);
		idmap.put(id, new Date());

		// Streams a stored PDF resource, such as an archived one, without regenerating it.
		showPDFResource(res, id);
		returnMap.put("resUsed", "true");
		return returnMap;
	}

    private Hashtable processMenuEvent(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}

        // handle menu event
        try {
            // item is "menu/element/x/y"; e.g. "Drill/Table1/2/3" gives menu item Drill, element
            // Table1 and cell (2,3).
            String str = req.getParameter("item");
            String[] arr = Tool.split(str, '/');
            String mitem = arr[0];
            String eid = null;
            Point item = null;

            if(arr.length > 1) {
                eid = arr[1];
            }

            // A cell exists only with exactly four parts, and a pair with both values negative
            // means no cell.
            if(arr.length == 4) {
                item = new Point(
                    Integer.parseInt(arr[2]),
                    Integer.parseInt(arr[3]));

                if(item.x < 0 && item.y < 0) {
                    item = null;
                }
            }

            RepletMenuEvent event = new RepletMenuEvent("", eid, item, mitem);
            String id = getRepletID(req);
            idmap.put(id, new Date());
            // The page number defaults to 1 when pn is missing or not a number.
            int pn = 1;

            try {
                pn = Integer.parseInt(req.getParameter("pn"));
            }
            catch(Throwable ex) {
            }

            // The engine answers the event with commands that process applies while rendering the
            // page.
            returnMap = process(id, pn, engine.handleEvent(id, event), props, uPageID, mode, getPrincipal(req));
                
            idmap.put(id, new Date());

        }
        catch(Throwable e) {
            SreeLog.print(e);
            sreeBody1.append(error("Internal Error: " + e));
            returnMap.put("sree.header",sreeHeader1);
            returnMap.put("sree.onload",sreeOnload1);
            returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }        
        return returnMap;
    }

    private Hashtable processSelectionEvent(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
    	Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}

        // handle selection event
        try {
            // loc is "element/x/y"; with fewer than three parts no cell is set.
            String str = req.getParameter("loc");
            String[] arr = Tool.split(str, '/');
            String eid = null;
            Point item = null;

            if(arr.length > 0) {
                eid = arr[0];
            }

            if(arr.length == 3) {
                item = new Point(Integer.parseInt(arr[1]),
                    Integer.parseInt(arr[2]));

                if(item.x < 0 && item.y < 0) {
                    item = null;
                }
            }

            SelectionEvent event = null;

            // x of -1 with y not negative marks a section selection, e.g. "Sec1/-1/2" gives a
            // SectionSelectionEvent with 2 as its last argument; (-1,-1) was already turned into
            // null.
            if(item != null && item.x == -1) { // section selection event
                event = new SectionSelectionEvent("", eid, null,
                    1, null, item.y);
            }
            else {
                event = new SelectionEvent("", eid, item,
                    1, null);
            }

            String id = getRepletID(req);
            idmap.put(id, new Date());
            int pn = 1;

            try {
                pn = Integer.parseInt(req.getParameter("pn"));
            }
            catch(Throwable ex) {
            }

            returnMap = process(id, pn, engine.handleEvent(id, event), props, uPageID, mode, getPrincipal(req));

            idmap.put(id, new Date());
        }
        catch(Throwable e) {
            SreeLog.print(e);
            sreeBody1.append(error("Internal Error: " + e));
            returnMap.put("sree.header",sreeHeader1);
            returnMap.put("sree.onload",sreeOnload1);
            returnMap.put("sree.body",sreeBody1);
            return returnMap;
        }
        return returnMap;
    }

    private Hashtable processFind(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
        Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}
        
        String id = getRepletID(req);
        // pn and numfields are required; a missing or non-numeric value throws
        // NumberFormatException out to doRequest.
        int pn = Integer.parseInt(repReq.getString("pn"));
        idmap.put(id, new Date());
        PageLocation loc = new PageLocation(pn);
        String target = req.getParameter("target");
        int num = Integer.parseInt(repReq.getString("numfields"));
        SearchCondition cond = null;
        String matchcase = repReq.getString("matchcase");
        String wholeword = repReq.getString("wholeword");
        String sel = target;
        SearchCond searchCond = new SearchCond();
        searchCond.setTarget(sel);
        searchCond.setNumfields(num);
        searchCond.setMatchcase(matchcase);
        searchCond.setWholeword(wholeword);

        // Rows combine left to right, so three rows give ((r0 op1 r1) op2 r2), where each op is
        // "or" when that row's logi says so and "and" otherwise.
        for(int i = 0; i < num; i++) {
            String logi = repReq.getString("logi" + i);
            String col = repReq.getString("column" + i);
            int oper = Integer.parseInt(repReq.getString("oper" + i));
            String value = req.getParameter("valuea" + i);

            // escape internal characters (e.g. +)
            value = Tool.getEncodeString(value, encode);

            // set table
            if(target.equals("All")) {
                // "All" searches with a null selector; "Table" with a column narrows to
                // "Table.<column>". sel is not reset per row, so a later row without a column
                // keeps the previous row's column.
                sel = null;
            }
            else if(target.equals("Table")) {
                // keep target if no column selected
                if(col.length() > 0) {
                  sel = target + "." + col;
                }
            }

            // The operator index selects a comparison code from comp_opts.
            SearchCondition cond0 = SearchCondition.compare(sel, comp_opts[oper],
                value);

            // ignore case unless match case is requested
            cond0.setIgnoreCase(matchcase == null || matchcase.equals(""));

            // whole word search
            if(wholeword == null || wholeword.equals("")) {
                cond0.setWholeWord(false);
            }
            else {
                if(wholeword != null && !wholeword.equals("")) {
                     cond0.setWholeWord(true);
                 }
            }

            if(i == 0) {
                cond = cond0;
            }
            else {
                if(logi != null && logi.equals("or")) {
                    cond = SearchCondition.or(cond, cond0);
                }
                else {
                    cond = SearchCondition.and(cond, cond0);
                }
            }

            searchCond.setCondition(logi, col, oper, value);
        }

        // The search starts at the current page; condition and form are stored even when nothing
        // is found, so FindNext can repeat them.
        loc = engine.find(id, cond, loc);
        lastCondMap.put(id, cond);
        lastFindCond.put(id, searchCond);
        
        idmap.put(id, new Date());

        // If nothing is found from a later page, the search wraps once to page 0.
        if(loc == null && pn > 0) {
            // search from first page
            loc = new PageLocation(0);
            loc = engine.find(id, cond, loc);
        }

        PageGenerator gen = null;

        if(loc != null) {
            lastSearchMap.put(id, loc);
            // The match location is highlighted by the page generator before the page is rendered.
            gen = getPageGenerator(id, loc.getPageIndex(), props, uPageID, mode, getPrincipal(req));

            if(gen != null) {
                gen.highlight(loc);
                returnMap = gen.generate();
            }
            else {
                sreeBody1.append(error("Error generating page: " +
                    loc.getPageIndex()));
                returnMap.put("sree.header",sreeHeader1);
                returnMap.put("sree.body",sreeBody1);
                returnMap.put("sree.onload",sreeOnload1);
                return returnMap;
            }

        }
        else {
            lastSearchMap.remove(id);
            String str = Catalog.getString("Search condition not found!");
            // The alert travels in the shared props as the page's onLoad script, and the current
            // page is shown again.
            props.put("onLoad", "alert('" + str + "');");
            returnMap = showPage(id, pn, props, uPageID, getPrincipal(req), mode);
        }

        return returnMap; 
    }

    private Hashtable processFindNext(RepletRequest repReq,
        HttpServletRequest req, HttpServletResponse res,
        PrintWriter writer, String uPageID)
        throws IOException
    {
        Hashtable returnMap = new Hashtable();
        StringBuffer sreeHeader1 = new StringBuffer();
        StringBuffer sreeOnload1 = new StringBuffer();
        StringBuffer sreeBody1 = new StringBuffer();
        String md = req.getParameter("mode");
        int mode = NORMAL;
		try{
			mode = Integer.parseInt(md);
		}catch(Exception e){
			mode = NORMAL;
		}

    	// Continues the last Find from its stored location with its stored condition; a match is
    	// highlighted, a miss alerts and shows page pn again.
    	String id = getRepletID(req);
    	int pn = Integer.parseInt(repReq.getString("pn"));
        idmap.put(id, new Date());
        PageLocation loc = (PageLocation) lastSearchMap.get(id);
        SearchCondition cond = (SearchCondition) lastCondMap.get(id);

        // Without a prior Find for this id there is no condition to reuse.
        if(cond == null) {
            sreeBody1.append(error("Search condition missing."));
        }
        else {
            loc = engine.find(id, cond, loc);
            idmap.put(id, new Date());
            PageGenerator gen = null;

            if(loc != null) {
                lastSearchMap.put(id, loc);
                gen = getPageGenerator(id, loc.getPageIndex(), props, uPageID, mode, getPrincipal(req));

                if(gen != null) {
                    gen.highlight(loc);
                    returnMap = gen.generate();
                    return returnMap;
                }
                else {
                     sreeHeader1.append(error("Error generating page: " +
                         loc.getPageIndex()));
                }
            }
            else {
                lastSearchMap.remove(id);
                String str = Catalog.getString("Search condition not found!");
                props.put("onLoad", "alert('" + str + "');");
                returnMap = showPage(id, pn, props, uPageID, getPrincipal(req), mode);
                return returnMap;
            }
        }

        returnMap.put("sree.header",sreeHeader1);
        returnMap.put("sree.onload",sreeOnload1);
        returnMap.put("sree.body",sreeBody1);
        return returnMap; 
    }
	private Hashtable processMail(RepletRequest repReq, HttpServletRequest req, 
			HttpServletResponse res, PrintWriter writer, String uPageID) 
		throws IOException
	{
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();			

		try {
			// Mails the report in the requested format; success and failure are both shown as text
			// in the popup.
			String id = getRepletID(req);
			engine.mailTo(id, repReq.getString("email"),  // address
							  repReq.getString("subject"),  
							  repReq.getString("msg"),
							  repReq.getString("format"));
			idmap.put(id, new Date());

			sreeBody.append("Report sent successfully.<br>");
			sreeBody.append("<form><input type=button value=Close onClick='window.close();'></form>");
		}
		catch(Throwable e) {
			sreeBody.append(
				new StringBuffer().append("Send failed: ").append(e.toString()).toString());
		}

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}

	private Hashtable processPrint(RepletRequest repReq, HttpServletRequest req, 
			HttpServletResponse res, PrintWriter writer, String uPageID)
		throws IOException
	{	
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();

		try {        
			String id = getRepletID(req);
			// Sends the report to the printer named in the request through engine.print.
			engine.print(id, repReq.getString("printer"));
			idmap.put(id, new Date());
			sreeBody.append("Report printed successfully.<br>");			
			sreeBody.append(
		    	"<form><input type=button value=Close onClick='window.close();'></form>");
			
		}
		catch(Throwable e) {
			sreeBody.append(error("Print failed: " + e.toString()));
		}

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}

	private Hashtable processChangePassword(RepletRequest repReq, HttpServletRequest req, 
			HttpServletResponse res, PrintWriter writer, String uPageID)
		throws IOException
	{		
		Hashtable returnMap = new Hashtable();		

		// The password form is shown until all four fields are posted and the new password matches
		// its repeat.
		if(req.getParameter("user") == null || req.getParameter("oldpwd") == null
			|| req.getParameter("newpwd") == null || req.getParameter("repeat") == null
			|| !req.getParameter("newpwd").equals(req.getParameter("repeat")))
		{			
			Hashtable dict = new Hashtable();
			dict.put("SERVLET", servletName);
			dict.put("user", getPrincipal(req).getName());
		
			InputStream input = getClass().getResourceAsStream("password.html");
			HTMLUtil.copyTemplate(input, writer, dict);
			returnMap.put("resUsed", "true");
			return returnMap;
		}				

		StringBuffer sreeBody = new StringBuffer();

		try {
			String userid = getPrincipal(req).getName();
			String oldpwd = req.getParameter("oldpwd");
			String newpwd = req.getParameter("newpwd");
                                                                                                 
			// The old password must authenticate again; a null principal becomes an
			// SRSecurityException so the catch below shows the form again with the message.
			Principal principal = engine.authenticate(userid, new DefaultTicket(userid, oldpwd));
			if(principal == null) {
				throw new SRSecurityException("password is incorrect");
			}
			engine.changePassword(principal, newpwd);
			// The login cookie is rewritten with the new password so getPrincipal can still
			// authenticate from it.
			if(usecookie) {
				res.addCookie(new Cookie("sree.security.principal",
										 userid + ":" + newpwd));
			}
			sreeBody.append("Password change succeeded!");
			returnMap.put("sree.body", sreeBody);
		}
		catch(Exception e) {
			String err = "<script>alert(\"Password change failed: " + e.toString() + "\")</script>";
			Hashtable dict = new Hashtable();
		    dict.put("ERROR", err );
			dict.put("SERVLET", servletName);
			dict.put("user", getPrincipal(req).getName());
		
			InputStream input = getClass().getResourceAsStream("password.html");
			HTMLUtil.copyTemplate(input, writer, dict);
			returnMap.put("resUsed", "true");
		}

		return returnMap;
	}

	private void processLogout(HttpServletRequest req, HttpServletResponse res) 
			throws IOException {
		// Uses the existing session only, so logout never creates one; an SRPrincipal's portal
		// registry is cleared before the engine logs the principal out.
		HttpSession session = req.getSession(false);
		Principal principal = null;

		if(session != null) {
			principal = (Principal) session.getValue( "sree.security.principal" );	
		}

		if(principal != null) {
			if (principal instanceof SRPrincipal) {
				String user = ((SRPrincipal) principal).getName();
				PortalRegistry registry = PortalRegistry.getRegistry(key, user);
				registry.clear();
			}

			session.removeValue("sree.security.principal");
			engine.logout(principal);
		}

		// The login cookie is blanked and given max age 0 so the browser drops it.
		if(usecookie) {
			Cookie[] cookies = req.getCookies();

			for(int i = 0; cookies != null && i < cookies.length; i++) {
				if(cookies[i].getName().equals("sree.security.principal")) {
					cookies[i].setValue("");
					cookies[i].setMaxAge(0);
					res.addCookie(cookies[i]);
				}
			}
		}
	}

	/**
	 * Returns the SearchCondition stored by the last Find for this id, or null.
	 */
	SearchCondition getLastSearchCondition(Object id) {
		return (SearchCondition) lastCondMap.get(id);
	}
	
	SearchCond getLastSearchCond(Object id) {
		return (SearchCond) lastFindCond.get(id);
	}
	
	/**
	 * Renders outline paths as nested <UL> lists, opening and closing levels by comparing each
	 * path with the previous one. fmt builds each link's query from {0} the encoded path, {1} its
	 * index and {2} its page index, which is null without locs.
	 */
	private Hashtable showOutline(String[] outlines , MessageFormat fmt,
								PageLocation[] locs , boolean leafOnly)
	{
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();

		String[] path = new String[0];
		int level = -1;

		for(int i = 0; i < outlines.length; i++) {
			if(outlines[i].startsWith("#"))
				continue;

			String[] nodes = Tool.split(outlines[i], "/");
			int nl = 0;

			// nl counts the leading segments shared with the previous path.
			for(nl = 0; nl < Math.min(nodes.length, path.length) && nodes[nl].equals(path[nl]); nl++);

			// level is the depth of the previous path's last node; lists close down to nl or open
			// up to it.
			if(nl < level) {
				for(int j = nl; j < level; j++)
					sreeBody.append("</UL>");
			}
			else if (nl > level) {
				for(int j = level; j < nl; j++)
					sreeBody.append("<UL>");
			}

			for(int j = nl; j < nodes.length; j++) {
				if(j > nl)
					sreeBody.append("<UL>");

				sreeBody.append("<LI>");

				// With leafOnly, only the last segment gets a link and folders are plain text.
				if(leafOnly && j != nodes.length - 1) {
					sreeBody.append(nodes[j]);
				}
				else {
					Object[] args = {HTMLUtil.encode(outlines[i]),
									 new Integer(i),
									 locs == null ? null : new Integer(locs[i].getPageIndex())};

					sreeBody.append("<A href=\"" + servletName + "?" +
							fmt.format(args) + ">");

					sreeBody.append(nodes[j]);
					sreeBody.append("</A>");
				}

				sreeBody.append("</LI>");
			}

			level = nodes.length - 1;
			path = nodes;
		}

		// Closes the lists still open after the last path.
		for(int i = 0; i < level; i++)
			sreeBody.append("</UL>");

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}
	
	/**
	 * Uses the replet's own dialog HTML when it has one, otherwise builds a form. Text without '<'
	 * or '>' is a class path resource name, HTML without "<body" is a fragment appended inside the
	 * built form, and a full page is used as the template; a template answer sets resUsed.
	 */
	Hashtable showRequestDialog(PrintWriter writer, Object id, RepletParameters params,
							  String target, String outtype, Properties req , 
							  String uPageID, int mode)
	{
		Hashtable returnMap = new Hashtable();		
		StringBuffer sreeHeader = new StringBuffer();
		StringBuffer sreeOnload = new StringBuffer();
		StringBuffer sreeBody = new StringBuffer();

		String html = params.getRequestDialogHTML();
		String segment = "";
		InputStream htmlin = null;

		if(html != null) {
		    if(html.indexOf('<') < 0 || html.indexOf('>') < 0) {
			    try {
					htmlin = getClass().getResourceAsStream(html);
					
					if(htmlin == null) {
						SreeLog.print(new StringBuffer().append( "Resource not found: ").append( html ).append( ", use default request dialog" ).toString());
					}
				}
				catch(Exception ex) {
					SreeLog.print(ex);
				}
			}
			else if(html.toLowerCase().indexOf("<body") < 0) {
				segment = html;
			}
			else {
				htmlin = new StringBufferInputStream(html);
			}
		}

		// Template dialogs receive the servlet URI, replet id, page id, request name and target;
		// if copying fails, the built form is used instead.
		if(htmlin != null) {
			try {
				Hashtable dict = new Hashtable();
	
				dict.put("servlet.uri", servletName);
				dict.put("replet.id", id);
				dict.put("tagpage.id", PageGenerator.getUserID(uPageID));
				dict.put("request.name", params.getRequestName());
				dict.put("request.target", target);
				HTMLUtil.copyTemplate(htmlin, writer, dict);
				returnMap.put("resUsed", "true");
				
				return returnMap;
			}
			catch(Exception ex) {
				SreeLog.print(ex);
			}
		}

		String userID;

		// userID is the value after '=' in the uPageID suffix, e.g. "&uPageID=p7" gives "p7".
		if (uPageID == "")
		{
			userID = uPageID;
		}
		else
		{
			int i = uPageID.indexOf("=");
			userID = uPageID.substring(i+1);
		}

		// The form posts op=Generate back with the report id, request name, mode and outtype, into
		// the window named by target.
		sreeBody.append("<FORM name=request action=\"" + servletName + "\" method=POST "
				+ "target=\"" + Tool.encodeHTMLAttribute(target) + "\">\n");
		sreeBody.append("<INPUT type=hidden name=uPageID value=" + "\"" + userID + "\"" + ">\n");
		sreeBody.append("<INPUT type=hidden name=ID value=\"" + id + "\">\n");
		sreeBody.append("<INPUT type=hidden name=req value=\"" +
					  params.getRequestName() + "\">");
 		sreeBody.append("<INPUT type=hidden name=op value=Generate>\n");
		sreeBody.append("<INPUT type=hidden name='mode' value='" + mode + "'>\n");
		sreeBody.append("<INPUT type=hidden name=outtype value=" +
					  outtype + ">\n");
		sreeBody.append("<CENTER><TABLE BORDER=0 CELLSPACING=10>\n");

		// Send Request submits, then closes the popup after delaySubmit milliseconds unless the
		// dialog sits in pageFrame; Cancel closes it under the same rule.
		sreeBody.append("<TR><TD><input type=button value=\"Send Request\" onClick='document.request.submit(); if(window.name != \"pageFrame\") window.setTimeout(\"close();\", "
							  + delaySubmit + ")" + "; ' >\n");
		sreeBody.append( "</TD><TD>"
                                                          + "<input type=button value=\"Cancel\"" +
			" onClick='if(window.name != \"pageFrame\") window.close();'>"
                                                          + "\n</TD>");

		for(int i = 0; i < params.getParameterCount(); i++) {
			RepletParameters.Parameter par = params.getParameter(i);
			String label = par.getAlias();
			
			// Hidden parameters are not rendered; generate fills them with their defaults.
			if (par.isVisible())
			{
				if(label == null)
					label = par.name;

				sreeBody.append("<TR>");
			
				if(par instanceof RepletParameters.SimpleParameter) {
					Object def = ((RepletParameters.SimpleParameter) par).defaultValue;
					Format fmt = ((RepletParameters.SimpleParameter) par).format;				

					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");
					sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\"");
					
					// A default is shown through the parameter's format when it has one, otherwise
					// through toString.
					if(def != null)
						sreeBody.append(" value=\"" + (fmt == null ? def.toString() : fmt.format(def)) + "\"");

					sreeBody.append(">\n</TD>");
				}
				else if(par instanceof RepletParameters.TextAreaParameter) {
					RepletParameters.TextAreaParameter tpar =(RepletParameters.TextAreaParameter)par;	
					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");
					sreeBody.append("<TD><TEXTAREA name=\"" + par.name + "\" rows=\"" +  tpar.rows
                                + "\" cols=\"" + tpar.cols + "\""+ ">\n");
					sreeBody.append(tpar.defaultValue);
					sreeBody.append("</TEXTAREA></TD>");
				}
				else if(par instanceof RepletParameters.PasswordParameter) {

					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");
					sreeBody.append("<TD><INPUT type=password name=\"" + par.name + "\">" +
						  "\n</TD>");
				}
				else if(par instanceof RepletParameters.BooleanParameter) {							

					sreeBody.append("<TD></TD>");
					// A checked box posts the parameter name as its value; generate only tests
					// presence, so an unchecked box means false.
					sreeBody.append(
						"<TD><INPUT type=checkbox name=\"" + par.name + "\" value=" + 
                                                "\"" + par.name + "\"");
						
					if(((RepletParameters.BooleanParameter) par).defaultValue) {
						sreeBody.append(" checked=true");
					}
					
                    sreeBody.append(" onclick=\"javascript:if(this.checked){}else this.value='';\">\n" + 
                                    label + "</TD>");
				}
				else if(par instanceof RepletParameters.ChoiceParameter) {	
                               
                    sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");

					Object[] choices = ((RepletParameters.ChoiceParameter) par).choices;
					Object[] values = ((RepletParameters.ChoiceParameter) par).values;
					Object def = ((RepletParameters.ChoiceParameter) par).defaultValue;

					sreeBody.append("<TD><SELECT name=\"" + par.name + "\">\n");

					// Without a default the first choice is selected; with one, the option whose
					// value equals it.
					for(int k = 0; k < choices.length; k++) {
						sreeBody.append(
							"<OPTION value=\"" + values[k] + "\" " +
							((def == null && k == 0) || (def != null && def.equals(values[k])) ? "selected" : "") + ">\n" +
							choices[k] + "</OPTION>");
					}

					sreeBody.append("</SELECT></TD>");
				}
				else if(par instanceof RepletParameters.ListParameter) {
					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");

					Object[] choices = ((RepletParameters.ListParameter) par).choices;
					Object[] values = ((RepletParameters.ListParameter) par).values;
					Object[] def = ((RepletParameters.ListParameter) par).defaultValue;
					boolean[] sel = new boolean[choices.length];

					// An entry is preselected when its value equals any of the default values.
					for(int k = 0; k < values.length; k++) {
						sel[k] = false;

						for(int n = 0; n < def.length; n++) {
							if(def[n].equals(values[k])) {
								sel[k] = true;
								break;
							}
						}
					}

					sreeBody.append("<TD><SELECT multiple name=\"" + par.name + "\" size=4>");

					for(int k = 0; k < choices.length; k++) {
						sreeBody.append(
							"<OPTION value=\"" + values[k] + "\" " +
							(sel[k] ? "selected" : "") + ">\n" + choices[k] + "</OPTION>");
					}

					sreeBody.append("</SELECT></TD>");
				}
				else if(par instanceof RepletParameters.RadioParameter) {
					sreeBody.append("<TD colspan=2>" + label + "</TD></TR><TR>");
					sreeBody.append("<TD colspan=2><TABLE border=0 width='100%'><TR>");

					Object[] choices = ((RepletParameters.RadioParameter) par).choices;
					Object[] values = ((RepletParameters.RadioParameter) par).values;
					Object def = ((RepletParameters.RadioParameter) par).defaultValue;

					for(int j = 0; j < choices.length; j++) {
						// Three choices per row: a new row starts at indexes 0, 3, 6 and so on.
						if((j % 3) == 0) {
							sreeBody.append("</TR><TR>");
						}

						boolean checked = (def == null && j == 0) || (def != null && def.equals(values[j]));

						sreeBody.append(
								new StringBuffer().append("<TD><INPUT type=radio ")
								.append(checked ? "checked " : "")
								.append("name=\"").append(par.name)
								.append("\" value=\"").append(values[j]).append("\">").toString());

						sreeBody.append(new StringBuffer().append(choices[j]).append("</TD>").toString());
					}

					sreeBody.append("</TR></TABLE></TD>");
				}
				else if(par instanceof RepletParameters.OptionParameter) {
					sreeBody.append("<TD colspan=2>" + label + "</TD></TR><TR>");

					Object[] choices = ((RepletParameters.OptionParameter) par).choices;
					Object[] values = ((RepletParameters.OptionParameter) par).values;
					Object[] def = ((RepletParameters.OptionParameter) par).defaultValue;
					boolean[] sel = new boolean[choices.length];

					for(int k = 0; k < values.length; k++) {
						sel[k] = false;

						for(int n = 0; n < def.length; n++) {
							if(def[n].equals(values[k])) {
								sel[k] = true;
								break;
							}
						}
					}

					sreeBody.append("<TD colspan=2><TABLE border=0 width='100%'><TR>");

					for(int j = 0; j < choices.length; j++) {
						if((j % 3) == 0) {
							sreeBody.append("</TR><TR>");
						}

						sreeBody.append("<TD><INPUT type=checkbox ");
						sreeBody.append(sel[j] ? "checked " : "");
						sreeBody.append("name=\"" + par.name);
						sreeBody.append("\" value=\"" + values[j]);
						sreeBody.append("\">\n");
						sreeBody.append(
								new StringBuffer().append(choices[j]).append("</TD>").toString());
					}

					sreeBody.append("</TR></TABLE></TD>");
				}
				else if(par instanceof RepletParameters.DateParameter ||
						par instanceof RepletParameters.DateTimeParameter ||
						par instanceof RepletParameters.TimeParameter) 
				{
					sreeBody.append("<TD ALIGN=RIGHT>" + label + "</TD>");

					Format fmt = null;
					Date def = null;
					String TextName= par.name;
	
					// The element id drops spaces and control characters so the calendar script
					// can address the field, e.g. "Start Date" gives id "StartDate".
					if(par instanceof RepletParameters.DateParameter) {
						TextName = "";
						for(int j= 0; j < par.name.length(); j++)
						{
							char c=par.name.charAt(j);
							if(c>32)
							{
								 TextName = TextName + "" + c;
							}
						}
						sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\" "  + "id=\"" + TextName+"\"");
						fmt = SUtil.getDateFormat(key);
						def = ((RepletParameters.DateParameter) par).defaultValue;
					}
					else if(par instanceof RepletParameters.DateTimeParameter) {
						sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\"");
						fmt = SUtil.getDateTimeFormat(key);
						def = ((RepletParameters.DateTimeParameter) par).defaultValue;
					}
					else if(par instanceof RepletParameters.TimeParameter) {
						sreeBody.append("<TD><INPUT type=text name=\"" + par.name + "\"");
						fmt = SUtil.getTimeFormat(key);
						def = ((RepletParameters.TimeParameter) par).defaultValue;
					}

					// A missing default shows the current date or time, formatted by the server
					// format for that type.
					def = def != null ? def : new Date();
					sreeBody.append(" value=\"" + fmt.format(def) + "\"");

					sreeBody.append(">\n</TD>");

					// Show calendar button if this is a DateParameter and the
					// browser is IE.
					if(par instanceof RepletParameters.DateParameter && isIE(req))
					{
						// Only DateParameters on agents containing MSIE get the calendar script
						// and button, which calls openWin with the field id.
						sreeBody.append("<script language=\"JavaScript\" src=\"" 
							+ servletName +
							"?op=Resource&name=" + "web%2fcalendar.js\">" + 
							"</script>\n");
						sreeBody.append(
							  "<TD><IMG style='cursor:hand' align=top border=0 src=\"" 
							+ servletName + "?op=Resource&name=" 
							+ "web%2fimages%2fcalendar.gif\" " 		
							+ " onclick=\"javascript:" 
							+ "openWin('"+TextName+"','"+servletName+"')\""
							+ ">\n</td>");
					}
				}
			}
		}

		sreeBody.append("</TR></TABLE></CENTER>" + segment + "</FORM>");

		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);

		return returnMap;
	}

	/**
	 * Generate a replet.
	 */
	protected Hashtable generate(Object id, RepletRequest repReq,
		HttpServletRequest req, HttpServletResponse res, String outtype, 
		String uPageID, int mode) throws RemoteException
	{
		// Turns posted values into a RepletRequest and produces output. For a pending id the
		// request event runs in a worker thread given one second; non-report outtypes are then
		// streamed and the instance destroyed. Otherwise the event runs inline and its commands
		// shape page 0. Conversion errors go into the body.
		Hashtable returnMap = new Hashtable();
		StringBuffer sreeHeader = new StringBuffer();
  		StringBuffer sreeOnload = new StringBuffer();
  		StringBuffer sreeBody = new StringBuffer();

		String reqname = req.getParameter("req"); 
		// last keeps only the final comma-separated request name.
		reqname = reqname == null ? "create" : last(reqname);

		RepletParameters params = engine.getRepletParameters(id, reqname);

        // update the request time of this replet
        idmap.put(id, new java.util.Date());

		RepletRequest request;

		// With no declared parameters, every HTTP parameter except op, ID and pn is copied as is.
		if(params == null || params.getParameterCount() == 0) {
			request = createRequest(reqname, req, res, false);
		}
		else {
			request = new RepletRequest(reqname);

			for(int i = 0; i < params.getParameterCount(); i++) {
				RepletParameters.Parameter par = params.getParameter(i);

				String val = repReq.getString(par.name);
				Object obj = repReq.getParameter(par.name);
				// String values are replaced by their text re-encoded with the configured charset;
				// other objects pass through unchanged.
				if(obj instanceof String && val != null) 
				{
					obj = PageGenerator.decode(val);
					obj = Tool.getEncodeString(val, encode);
				}

				// hidden parameters without a value get their default value
				if((val == null || obj == null) && !par.isVisible()) {
					// A hidden parameter with no value gets its default.
					request.setParameter(par.name, par.getDefaultValue());
					continue;
				}

				if(obj != null && !(obj instanceof String)) {
					request.setParameter(par.name, obj);
				}
				else if(par instanceof RepletParameters.SimpleParameter) {
					RepletParameters.SimpleParameter sp =
						(RepletParameters.SimpleParameter) par;

					// SimpleParameter text is parsed by the parameter; a parse failure adds a
					// format error, and the break stops converting the remaining parameters while
					// generation still runs.
					try {
                        obj = obj == null ? null : sp.parse((obj.toString()));

						request.setParameter(par.name, obj);
					}
					catch(Throwable e) {
						SreeLog.print(e);
						sreeBody.append(error("Format error: " + val));
						break;
					}
				}
				else if(par instanceof RepletParameters.PasswordParameter) {
					request.setParameter(par.name, val == null ? "" : val);
				}
				else if(par instanceof RepletParameters.TextAreaParameter) {
					request.setParameter(par.name, val == null ? "" : val);
				}
				else if(par instanceof RepletParameters.BooleanParameter) {
					// A checkbox is posted only when checked, so presence means true.
					request.setParameter(par.name, new Boolean(obj != null));
				}
				else if(par instanceof RepletParameters.ChoiceParameter) {
					// findObject returns the declared value whose toString matches, or the posted
					// text itself.
					if(val != null) {
						Object[] arr = 
							((RepletParameters.ChoiceParameter) par).values;
						request.setParameter(par.name, findObject(val, arr));
					}
				}
				else if(par instanceof RepletParameters.ListParameter) {
					Object[] arr = new Object[0];

					// All values of a multi-select come from getParameterValues and each is mapped
					// through findObject; no selection gives an empty array.
					if(val != null) {
						// the value may be a String array, read all values
						String[] list = req.getParameterValues(par.name);
						if(list != null) {
							arr = new Object[list.length];
						}

						Object[] values = 
							((RepletParameters.ListParameter) par).values;

						for(int k = 0; k < arr.length; k++) {
							arr[k] = findObject(list[k], values);
						}
					}

					request.setParameter(par.name, arr);
				}
				else if(par instanceof RepletParameters.RadioParameter) {
					if(val != null) {
						Object[] arr = 
							((RepletParameters.RadioParameter) par).values;
						request.setParameter(par.name, findObject(val, arr));
					}
				}
				else if(par instanceof RepletParameters.OptionParameter) {
					Object[] arr = new Object[0];

					if(val != null) {
						// the value may be a String array, read all values
						String[] list = req.getParameterValues(par.name);
						if(list != null) {
							arr = new Object[list.length];
						}

						Object[] values = 
							((RepletParameters.OptionParameter) par).values;

						for(int k = 0; k < arr.length; k++) {
							arr[k] = findObject(list[k], values);
						}
					}

					request.setParameter(par.name, arr);
				}
				else if(par instanceof RepletParameters.DateParameter) {
					// Date parsing tries format.date first, then the server date format, then a
					// pattern guessed from the separators.
					String format = 
						SreeEnv.getProperty(key, "format.date");

					if(format != null && format.length() > 0) {
						Format fmt = new SimpleDateFormat(format);

						try {
							request.setParameter(par.name, 
								(Date) fmt.parseObject(val));
							continue;
						}
						catch(Throwable e) {
						}
					}

					Format fmt = SUtil.getDateFormat(key);

					try {
						request.setParameter(par.name, (Date) fmt.parseObject(val));
					}
					catch(Throwable e) {
						// try to guess the date format
						int apos = val.indexOf("'");
							
						// The first apostrophe is removed, and below a '.' right after a letter,
						// as in an abbreviated month name.
						if(apos >= 0) {
							String beg = val.substring(0, apos);
							String end = val.substring(apos + 1, val.length());
							val = beg + end;
						}

						int abbrev = val.indexOf(".");
							
						if(abbrev >= 0 && 
							Character.isLetter(val.charAt(abbrev - 1))) 
						{
							String beg = val.substring(0, abbrev);
							String end = val.substring(abbrev + 1, val.length());
							val = beg + end;
						}

						// '-', ':' and '.' become '/'; a first '/' after position 2 means year
						// first and "yy/MM/dd", otherwise "MM/dd/yy".
						if(val.indexOf("-") > 0 || val.indexOf(":") > 0 || 
							val.indexOf(".") > 0 || val.indexOf("/") > 0) 
						{
							val = val.replace('-', '/');
							val = val.replace(':', '/'); 
							val = val.replace('.', '/');

							if(val.indexOf("/") > 2) {
								format = "yy/MM/dd";
							}
							else {
								format = "MM/dd/yy";
							}
						}
						else if(val.indexOf(",") > 0) {
							// With a comma, a leading digit selects "d MMM, yy" and a leading
							// letter "MMM d, yy"; with no separators at all, "d MMM yy".
							if(Character.isDigit(val.charAt(0))) {
								format = "d MMM, yy";
							}
							else {
								format = "MMM d, yy";
							}
						}
						else {
							format = "d MMM yy";
						}

						fmt = new SimpleDateFormat(format);

						try {
							request.setParameter(par.name, 
								(Date) fmt.parseObject(val));
						}
						catch(Throwable e2) {
							SreeLog.print(e2);
							sreeBody.append(error("Format error: " + val));
							break;
						}
					}
				}
				else if(par instanceof RepletParameters.DateTimeParameter) {
                    Format fmt = SUtil.getDateTimeFormat(key);

					try {
						request.setParameter(par.name, (Date)
								fmt.parseObject(val));
					}
					catch(Throwable e) {
						SreeLog.print(e);
						sreeBody.append(error("Format error: " + val));
						break;
					}
				}
				else if(par instanceof RepletParameters.TimeParameter) {
                    Format fmt = SUtil.getTimeFormat(key);

					try {
						request.setParameter(par.name, (Date)
								fmt.parseObject(val));
					}
					catch(Throwable e) {
						SreeLog.print(e);
						sreeBody.append(error("Format error: " + val));
						break;
					}
				}
			}
		}

 		// The servlet request and response are attached in both branches as __http_request__ and
 		// __http_response__.
 		request.setParameter("__http_request__", req);
		request.setParameter("__http_response__", res);

		RepletCommand cmds;
		// fail is a field shared with the worker thread below and reset before each run;
		// generateComposedReplet uses the same field.
		fail = false;

		try {
			if(pendingmap.get(id) != null) {
				// The first request event runs in a worker thread and join waits at most one
				// second. A slower report keeps running, and showPage answers with the
				// self-reloading Loading page while the id stays in pendingmap.
				Thread thread = new Thread() { 
						public void run() { 
							try {
								engine.handleEvent(id, new RequestEvent("", request));
							}
							catch(Exception e) {
								SreeLog.print(e);
                                fail = true;
							}
						} 
					};
				thread.start();

				try {
					thread.join(1000);
				}
				catch(Throwable e) {
				}

				if(fail) {
					throw new RepletException(error("Failed to generate report: " + id));
				}
				// Non-report outputs are streamed at once, then the instance is destroyed and
				// removed from idmap.
				if(outtype != null && outtype.length() > 0 && !outtype.equalsIgnoreCase("Report")) {
					if(outtype.equals("PDF")) {	
						showPDF(res, id);
						engine.destroy(id, 2000);
						idmap.remove(id);
						returnMap.put("resUsed", "true");
					}
					else {
						showExport(res, id, outtype, true);
						engine.destroy(id, 2000);
						idmap.remove(id);
						returnMap.put("resUsed", "true");
					}
				}
				else {
					returnMap = showPage(id, 0, props, uPageID, getPrincipal(req), mode);
				}
			}
			else {
				// Not pending: the event runs inline and process applies its returned commands to
				// page 0.
				cmds = engine.handleEvent(id, new RequestEvent("", request)); 
				returnMap = process(id, 0, cmds, props, uPageID, mode, getPrincipal(req));
			}

            idmap.put(id, new java.util.Date());
  			// Format errors collected above replace the page body.
  			if(sreeBody.length() > 0) {
  				returnMap.put("sree.body", sreeBody);
  			}
     		return returnMap;
		}
		catch(Throwable e) {
			SreeLog.print(e);
		}

		// Any failure above ends here with a generic error naming the id.
		sreeBody.append(error("Failed to generate report: " + id));
		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);
		return returnMap;
	}

	/**
	 * Generate a composed replet.
	 */
	protected Hashtable generateComposedReplet(Object id,
		HttpServletRequest req, HttpServletResponse res, String uPageID,
		String reportID) throws RemoteException
	{
		Hashtable returnMap = new Hashtable();
		StringBuffer sreeHeader = new StringBuffer();
  		StringBuffer sreeOnload = new StringBuffer();
  		StringBuffer sreeBody = new StringBuffer();

		// Runs the first composer event with a null request, then renders the posted page in EDIT
		// mode and adds the page list and element lists. An id not in pendingmap returns an empty
		// map.
		RepletRequest request = null;
		fail = false;

		try {
			if(pendingmap.get(id) != null) {
				Thread thread = new Thread() { 
						public void run() { 
							try {
								engine.handleEvent(id, new RequestEvent("", request));
							}
							catch(Exception e) {
								SreeLog.print(e);
                                fail = true;
							}
						} 
					};
				thread.start();

				try {
					thread.join(1000);
				}
				catch(Throwable e) {
				}

				if(fail) {
					throw new RepletException(error("Failed to generate report: " + id));
				}

				// A missing or non-numeric pn means page 0.
				String pg = req.getParameter("pn");
				int pn = 0;
				try {
					pn = Integer.parseInt(pg);
				}
				catch(Exception e) {
					// default to the first page
					pn = 0;
				}

				returnMap = showComposedPage(id, uPageID, getPrincipal(req), reportID, pn);
				String tableHeader = "<table border=\"0\" width=\"100%\">";
				String tableFooter = "</table>";
				StringBuffer buf = new StringBuffer();
				int pgcnt = engine.getPageCount(id);
				buf.append(tableHeader);
				// Links are one-based for display and zero-based in pn; the current page uses
				// class item0, the others item2.
				for (int i = 1; i <= pgcnt; i++) {
					buf.append("<tr><td width=\"100%\">");
					buf.append("<a href=\"" + servletName	+ "?op=edit" + "&reportID=" +
						HTMLUtil.encode(reportID) +	"&pn=" + ((i-1)) + "\" class=bb>");
					buf.append("<font class=" + ((pn == i-1) ? "item0" : "item2") + " size=\"2\">Page " + i);
					buf.append("</font></a></td></tr>");
				}
				buf.append(tableFooter);
				returnMap.put("composer.pages", buf.toString());				
				
				// header and footer element positions
				putElements(returnMap, "composer.defaultheaders", 256, reportID, id, true);	
				// Each tag gets the elements of one band code from engine.getElementList; the
				// codes are passed as is, and visible=false collects the hidden elements.
				putElements(returnMap, "composer.firstheaders", 257, reportID, id, true);
				putElements(returnMap, "composer.oddheaders", 259, reportID, id, true);
				putElements(returnMap, "composer.evendefheaders", 258, reportID, id, true);
				putElements(returnMap, "composer.defaultfooters", 512, reportID, id, true);
				putElements(returnMap, "composer.firstfooters", 513, reportID, id, true);
				putElements(returnMap, "composer.oddfooters", 515, reportID, id, true);
				putElements(returnMap, "composer.evenfooters", 514, reportID, id, true);
				putElements(returnMap, "composer.invisibles", 0, reportID, id, false);
				putElements(returnMap, "composer.visibles", 0, reportID, id, true);
			}
			idmap.put(id, new java.util.Date());
			return returnMap;
		}
		catch(Throwable e) {
			SreeLog.print(e);
		}
		sreeBody.append(error("Failed to generate report: " + id));
		returnMap.put("sree.header", sreeHeader);
		returnMap.put("sree.onload", sreeOnload);
		returnMap.put("sree.body", sreeBody);
		return returnMap;
	}

	/** 
	 * Generate a replet page.
	 * @param id  the replet ID
	 * @param pn  the page number, starting from 0
	 * @param inserts   the HTML inserts
	 * @param uPageID   The Portal Navigation ID
	 * @param mode      the operation mode to determine the appearance
	 */
	public Hashtable showPage(Object id, int pn, Properties inserts, String uPageID, Principal principal, 
		int mode)
	{
    	Hashtable returnMap = new Hashtable();
    	StringBuffer sreeHeader = new StringBuffer();
      	StringBuffer sreeOnload = new StringBuffer();
      	StringBuffer sreeBody = new StringBuffer();

		// While the id is pending, the page reloads itself with op=Page after retryInterval,
		// keeping page and mode; uPageID goes through jsString because it sits inside a
		// single-quoted script string.
		if(pendingmap.get(id) != null) {
			sreeHeader.append("<script>\n");
			sreeHeader.append("function retry() {\n");
			sreeHeader.append("window.location = '" + servletName + "?op=Page" + jsString(uPageID) + "&ID=" + 
				HTMLUtil.encode(id.toString()) + "&pn=" + pn + "&mode=" + mode + "';\n");
			sreeHeader.append("}\n");
			sreeHeader.append("window.setTimeout('retry()', " + retryInterval + ");\n");
			sreeHeader.append("</script>\n");

			sreeBody.append("<I>" + Catalog.getString("Loading report...") + "</I>");
		}
		else {
			try {
				// The generator kind depends on layout, browser and mode; a null generator means
				// page retrieval failed.
				PageGenerator gen = getPageGenerator(id, pn, inserts, uPageID, mode, principal);

				if(gen != null) {
					returnMap = gen.generate();
					return returnMap;
				}

	  			sreeBody.append(error("Error generating page: " + pn));
			}
			catch(Throwable e) {
				SreeLog.print(e);
      			sreeBody.append(error("Failed to generate page: " + pn));
			}
		}

    	returnMap.put("sree.header", sreeHeader);
      	returnMap.put("sree.onload", sreeOnload);
      	returnMap.put("sree.body", sreeBody);
      	return returnMap;
	}

	/**
	 * Show a composed replet page, it show particular page of the report
	 * set as parameter pn.
	 */
	public Hashtable showComposedPage(Object id, String uPageID, 
		Principal principal, String reportID, int pn)
	{
		Hashtable returnMap = new Hashtable();
       	StringBuffer sreeHeader = new StringBuffer();
       	StringBuffer sreeOnload = new StringBuffer();
       	StringBuffer sreeBody = new StringBuffer();
       	
 	   	// Same retry logic as showPage, but the reload asks for page 0 without a mode.
 	   	if(pendingmap.get(id) != null) {
			sreeHeader.append("<script>\n");
  			sreeHeader.append("function retry() {\n");
  			sreeHeader.append("window.location = '" + servletName + "?op=Page" + 
  				jsString(uPageID) + "&ID=" + HTMLUtil.encode(id.toString()) 
  				+ "&pn=0"  + "';\n");
  			sreeHeader.append("}\n");
  			sreeHeader.append("window.setTimeout('retry()', " + retryInterval + ");\n");
  			sreeHeader.append("</script>\n");
  			sreeBody.append("<I>" + Catalog.getString("Loading report...") + "</I>");
  		}
	  	else {
    		try {
       			// Always EDIT mode with the shared props; the reportID lets the generator build
       			// composer links.
       			PageGenerator gen = getPageGenerator(id, pn, props, uPageID, EDIT, principal);

				if(gen != null) {
					gen.setReportID(reportID);
					returnMap = gen.generate();
                   	return returnMap;
				}

            	sreeBody.append(error("Error generating page: " + pn));
			}
       		catch(Throwable e) {
       			SreeLog.print(e);
      			sreeBody.append(error("Failed to generate page: " + pn));
		   	}
    	}

       	returnMap.put("sree.header", sreeHeader);
      	returnMap.put("sree.onload", sreeOnload);
      	returnMap.put("sree.body", sreeBody);
      	return returnMap;
	}

	/**
	 * Escape a value for use inside a single-quoted JavaScript string literal.
	 */
	private static String jsString(String s) {
		// Null gives the text "null".
		if(s == null) {
			return String.valueOf(s);
		}

		StringBuffer buf = new StringBuffer();

		for(int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);

			switch(c) {
			case '\\': buf.append("\\\\"); break;
			case '\'': buf.append("\\'"); break;
			case '"': buf.append("\\\""); break;
			case '<': buf.append("\\x3c"); break;
			case '>': buf.append("\\x3e"); break;
			// '&' stays as is; '<' and '>' become hex escapes so a value cannot close a script
			// element.
			case '&': buf.append("&"); break;
			case '\n': buf.append("\\n"); break;
			case '\r': buf.append("\\r"); break;
			case '\u2028': buf.append("\\u2028"); break;
			case '\u2029': buf.append("\\u2029"); break;
			default:
				if(c < 0x20) {
					String hex = Integer.toHexString(c);
					buf.append("\\u00");
					buf.append(hex.length() < 2 ? "0" + hex : hex);
				}
				else {
					buf.append(c);
				}
			}
		}

		return buf.toString();
	}

	/**
	 * Show the PDF version of the page.
	 */
	public void showPDF(HttpServletResponse res, Object id) {
		res.setContentType("application/pdf");

		// Attachment headers make the browser save report.pdf instead of displaying it inline.
		if(pdfattach) {
			res.setHeader("extension", "pdf");
			res.setHeader("Content-disposition", "attachment; filename=report.pdf");
		}
	
		try {
			OutputStream resout = res.getOutputStream();
			ByteArrayOutputStream out = null;

			// buffer small reports to set the content length
			if(engine.getPageCount(id) < 5) {
				out = new ByteArrayOutputStream();
			}

			PDF3Generator pdfgen = 
				PDF3Generator.getPDFGenerator(out != null ? out : resout);
			PDF3Printer pdf = pdfgen.getPrinter();
			// Compression and ASCII-only output come from pdf.* properties under the server key.
			pdf.setCompressText(SreeEnv.getProperty(key, "pdf.compress.text", "true")
				.equalsIgnoreCase("true"));
			pdf.setCompressImage(SreeEnv.getProperty(key, "pdf.compress.image", "true")
				.equalsIgnoreCase("true"));
			pdf.setAsciiOnly(SreeEnv.getProperty(key, "pdf.output.ascii", "false")
				.equalsIgnoreCase("true"));
			pdf.setMapSymbols(SreeEnv.getProperty(key, "pdf.map.symbols", "true")
				.equalsIgnoreCase("false"));
			pdfgen.generate(new RepletPages(id, engine));

			if(out != null) {
				byte[] buf = out.toByteArray();
				res.setContentLength(buf.length);
				resout.write(buf);
			}
		}
		catch(Throwable e) {
			SreeLog.print(e);

			// On failure an HTML error is written into the same response, after the PDF content
			// type was already set.
			try {
				OutputStream output = res.getOutputStream();
    		   	PrintWriter writer = new PrintWriter(new OutputStreamWriter(output));

          		writer.println(error("Failed to generate PDF: " + id));
          		writer.flush();
	 	   	}
	 		catch(Exception ex) {
	 			SreeLog.print(ex);
			}
		}
	}
	
	/**
	 * Show the PDF resource.
	 */
	public void showPDFResource(HttpServletResponse res, Object id) 
		throws Exception 
	{
		res.setContentType("application/pdf");
		// The length comes from the engine, cast to int; blocks are written until nextBlock
		// returns null.
		res.setContentLength((int) engine.getResourceLength(id));

		if(pdfattach) {
			res.setHeader("extension", "pdf");
			res.setHeader("Content-disposition", "attachment; filename=report.pdf");
		}

		OutputStream output = res.getOutputStream();
		byte[] bs;

		while((bs = engine.nextBlock(id)) != null) {
			output.write(bs);
		}

		output.flush();
	}

	/**
	 * Show the export of the replet.
	 */
	public void showExport(HttpServletResponse res, Object rid, String format, boolean needexport)
		throws Exception
	{		
		// Maps the format name to an engine export code, file suffix and MIME type; unknown names
		// fall back to RTF.
		int fmt = 4;
		String suffix = "rtf";
		String mime = "application/octet-stream";

		if(format.equalsIgnoreCase("Report") || format.equalsIgnoreCase("xml")) {
			fmt = 2;
			suffix = "xml";
		}
		else if(format.equalsIgnoreCase("XLS")) {
			fmt = 1003;
			suffix = "xls";
			mime = "application/x-excel";
		}
		else if(format.equalsIgnoreCase("EXCEL_SHEET")) {
			fmt = 1004;
			suffix = "xls";
			mime = "application/x-excel";
		}
		else if(format.equalsIgnoreCase("RTF")) {
			fmt = 4;
			suffix = "rtf";
			mime = "application/rtf";
		}
		else if(format.equalsIgnoreCase("RTF_LAYOUT")) {
			fmt = 6;
			suffix = "rtf";
			mime = "application/rtf";	
		}
		else if(format.equalsIgnoreCase("HTML")) {
			fmt = 5;
			suffix = "text/html";
		}
		else if(format.equalsIgnoreCase("CSV")) {
			fmt = 3;
			suffix = "csv";
		}
		else if(format.equalsIgnoreCase("HTML_BUNDLE")) {
			fmt = 7;
			suffix = "zip";
			mime = "application/zip";
		}
		else {
			fmt = 4;
			suffix = "rtf";
			mime = "application/rtf";
		}

		// The file is always offered as an attachment named report.<suffix>.
		res.setContentType(mime);
		res.setHeader("extension", suffix);
		res.setHeader("Content-disposition", "attachment; filename=report." + suffix);

		// HTML is generated directly, other formats are exported by the engine
		if(fmt != 5) {
			// needexport is false when rid already names exported content, as for archived
			// reports.
			if(needexport) {
				rid = engine.export(rid, fmt);
			}

			res.setContentLength((int) engine.getResourceLength(rid));

			byte[] bs;
			while((bs = engine.nextBlock(rid)) != null) {
				res.getOutputStream().write(bs);
			}

			res.getOutputStream().flush();
		}
		else {
			// HTML export is written directly by an HTMLGenerator over all pages of the report,
			// without engine.export.
			HTMLGenerator gen = new HTMLGenerator(res.getOutputStream()) {
			};
			gen.setServerKey(key);
			gen.write(new RepletPages(rid, engine));
		}
	}

   /**
    * Generate a DHTML page.
    * @param id report id.
    * @param pn page number.
    * @param cmd client command.
    * @param req page properties.
    * @param uID page ID.
    * @param mode edit mode.
    * @param pal the user principal.
    * @return the generated HTML page content.
    */
   Hashtable process(Object id, int pn, RepletCommand cmd,
                     Properties req, String uID, int mode,
                     Principal pal)
   {
      Hashtable returnMap = new Hashtable();
      StringBuffer sreeHeader = new StringBuffer();
      StringBuffer sreeOnload = new StringBuffer();
      StringBuffer sreeBody = new StringBuffer();

      // A null command list, or one containing Refresh, re-executes the report first; Refresh is
      // then removed so it is not sent to the page.
      try {
         // reexecute to obtain latest content
         if(cmd == null || cmd.getCommand(RepletCommand.Refresh.class) != null) {
            engine.generate(id, null);

            if(cmd != null) {
               cmd.removeCommand(RepletCommand.Refresh.class);
            }
         }

	 PageGenerator gen = getPageGenerator(id, pn, req, uID, mode, pal);

         if(gen != null) {
            // The remaining commands become an initCommands script run from onLoad; both are
            // written into req, the shared props.
            req.put("script", "function initCommands() " + gen.getCommand(cmd));
            req.put("onLoad", "initCommands();");
            returnMap = gen.generate();
            return returnMap;
         }

	 sreeBody.append(error("Error generating page: " + pn));
      }
      catch(Throwable e) {
	 SreeLog.print(e);
	 sreeBody.append(error("Failed to generate page: " + pn));
      }

      returnMap.put("sree.header", sreeHeader);
      returnMap.put("sree.onload", sreeOnload);
      returnMap.put("sree.body", sreeBody);
      return returnMap;
   }

   PageGenerator getPageGenerator(Object id, int pn, Properties req,
				  String uID, int mode, Principal pal)
   {
      // set layout according to the replet registry
      String globalLayout = layout;
      String layout = globalLayout;
      RepletRegistry registry = null;

      // Outside EDIT mode the replet's own layout overrides the global one; the replet name is the
      // id before the first '.', and an empty or auto layout keeps the global value.
      try {
         registry = RepletRegistry.getRegistry(key);

         if(mode != EDIT && registry != null) {
            StringTokenizer tk = new StringTokenizer(id.toString(), ".");
            String realID = tk.nextToken();

            layout = registry.getLayout(realID);

	    if(layout == null || layout.equals("") || layout.equals("auto")) {
	       layout = globalLayout;
	    }
   	 }
      }
      catch(Exception e) {
   	 SreeLog.print(e);
      }

      String title = id.toString();
      // The title drops the part after the last '@' and then after the last '.', e.g. "Sales.4@x"
      // gives "Sales"; ids without '@' keep their full text.
      int atidx = title.lastIndexOf((int) '@');

      if(atidx > 0) {
         title = title.substring(0, atidx);
         atidx = title.lastIndexOf((int) '.');

         if(atidx > 0) {
	    title = title.substring(0, atidx);
         }
      }

      // The registry alias, when set, becomes the page title.
      String repletAlias = registry.getRepletAlias(title);
      repletAlias = repletAlias == null ? "" : repletAlias;
      String alias = repletAlias.equals("") ? title : repletAlias;

      try {
         StylePage page = engine.getPage(id, pn);
         boolean form = false;
         boolean tbl = layout.equals("table");

         // test if there is any field element when the layout is not set to
         // table. if so, table positioning is used unless the browser is IE
         if(!tbl && page != null) {
            // Field elements make the page a form; forms avoid absolute positioning except on
            // agents containing MSIE.
            for(int i = 0; i < page.getPaintableCount(); i++) {
               Paintable pt = page.getPaintable(i);

               if(pt instanceof PainterPaintable &&
                  ((PainterPaintable) pt).getPainter() instanceof FieldPainter) {
                  form = true;
                  break;
               }
            }
         }

         if(mode == HTML) // fixed mode, fit height to the content
         {
            // HTML mode sets the page height to the lowest paintable edge, e.g. boxes ending at
            // 300 and 450 give 450.
            int height = 0;

	    for(int i = 0; i < page.getPaintableCount(); i++) {
   	       Paintable pt = page.getPaintable(i);
   	       Rectangle box = pt.getBounds();
   	       height = Math.max(height, box.y + box.height);
            }

            Dimension d = page.getPageDimension();
            d.height = height;
            page.setPageDimension(d);
         }

         PageGenerator gen = null;

         // EDIT always uses PageGeneratorE and non-repository servlets PageGeneratorT. Repository
         // pages use PageGeneratorCSS for css2, or auto on MSIE agents, PageGeneratorT for
         // Mozilla/4 agents and PageGeneratorP otherwise, unless the layout is table or a form is
         // shown outside MSIE.
         if(mode == EDIT) {
            gen = new PageGeneratorE(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            gen.setTableCSS(isIE(req));
         }
         else if(!(servlet instanceof ServletRepository)) {
            gen = new PageGeneratorT(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            gen.setTableCSS(isIE(req));
         }
         else if(!tbl && (!form || isIE(req))) {
            if((isIE(req) && layout.equals("auto")) || layout.equals("css2")) { // use absolute positioning
               gen = new PageGeneratorCSS(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            }
            else if(isNS4(req)) { // use table positioning
               gen = new PageGeneratorT(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
               gen.setTableCSS(isIE(req));
            }
            else {
               gen = new PageGeneratorP(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            }
         }
         else {
            gen = new PageGeneratorT(key, id, page, pn, engine, this, servletName, htmlDir, req, uID, alias, pal, mode);
            gen.setTableCSS(isIE(req));
         }

         return gen;
      }
      catch(Throwable e) {
         SreeLog.print(e);
      }

      return null;
   }

   /**
    * Wraps a message in centered bold HTML; every body-level error in this class goes through it.
    */
   String error(String message) {
      return "<center><b><font size='+1'>Error:</font></b> " + message + "</center>";
   }

   /**
    * get a static resource as a string buffer.
    */
   public static void copyResource(String res, StringBuffer out) throws IOException {
      // Resolved against this class on the class path; a missing resource is logged and thrown as
      // IOException.
      InputStream input = DHTMLBean.class.getResourceAsStream(res);

      if(input == null) {
         SreeLog.print("Resource missing: " + res);
         throw new IOException("Resource not found: " + res);
      }

   	// Read with the platform default charset in 4096-character chunks and appended to out.
   	InputStreamReader reader = new InputStreamReader(input);
      char[] buf = new char[4096];
      int read;

      while((read = reader.read(buf)) >= 0) {
   	 out.append(buf, 0, read);
   	}
   }

   Principal getPrincipal(HttpServletRequest req) {
      // Resolves the user for every request and stores the result in the session, creating a
      // session if needed.
      HttpSession session = req.getSession(true);
      Object obj = session.getValue("sree.security.principal");
      Principal pal = null;

      // A stored Principal is reused as is; otherwise a "user:password" string from the session or
      // the login cookie is tried.
      if(obj != null && obj instanceof Principal) {
         pal = (Principal) obj;
      }
      // login?
      else {
         String[] parts = new String[0];

         if(obj == null || !(obj instanceof String)) {
            Cookie[] cookies = req.getCookies();

            for(int i = 0; cookies != null && i < cookies.length; i++) {
               if(cookies[i].getName().equals("sree.security.principal")) {
                  parts = Tool.split(cookies[i].getValue(), ':');
                  break;
               }
            }
         }
         else {
            parts = Tool.split((String) obj, ':');
         }

         // authenticate?
         try {
            // Exactly two parts are needed, so "a:b:c" authenticates nobody.
            if(parts.length == 2) {
               // hash the password for the file based security provider
               String provider = SreeEnv.getProperty(key, "security.provider");

               // With the file security provider, the password is hashed before authentication.
               if(provider != null && provider.equals("fendato.sree.security.FileSecurityProvider")) {
                  parts[1] = SUtil.hash(parts[1]);
               }

               pal = engine.authenticate(parts[0], new DefaultTicket(parts[0], parts[1]));
            }
         }
         catch(Exception e) {
            SreeLog.print(e);
         }
      }

      // Anything else becomes an anonymous SRPrincipal with no roles; it is stored in the session
      // too, so later calls return it without reading the cookie again.
      if(pal == null) {
         pal = new SRPrincipal("anonymous", new String[0], 0L);
      }

      // set ip address
      if(pal instanceof SRPrincipal) {
         ((SRPrincipal) pal).setProperty("client.ip.address", req.getRemoteAddr());
      }

      session.putValue("sree.security.principal", pal);
      return pal;
   }

   /**
    * Queue an image.
    */
   String queueImage(Image img) {
      // Names come from an increasing counter under htmlDir, skipping names still queued, e.g.
      // htmlDir "." and counter 7 give "./image_7.png", or ".jpg" when image.type is jpeg.
      synchronized(imagemap) {
         String fname = null;

         String picType = ".png";
         String imageType = SreeEnv.getProperty(key, "image.type", "png");

         if(imageType != null && imageType.equalsIgnoreCase("jpeg")) {
            picType = ".jpg";
         }

         do {
            fname = htmlDir + "/image_" + (imgIdx++) + picType;
         } while(imagemap.get(fname) != null);

         // The age entry lets checkTimeout drop images that were never served.
         imagemap.put(fname, img);
         imageage.put(fname, new Date());
         return fname;
      }
   }

   /**
    * Find the object that has the same toString() value.
    */
   Object findObject(String text, Object[] arr) {
      // Returns the first element whose toString equals text, e.g. "2" among Integer values finds
      // Integer 2; with no match the text itself is returned.
      for(int i = 0; i < arr.length; i++) {
         if(arr[i] != null && arr[i].toString().equals(text)) {
            return arr[i];
         }
      }

      return text;
   }


   /**
    * Convert a HttpServletRequest to RepletRequest.
    */
   static RepletRequest createRequest(String reqname, HttpServletRequest req, HttpServletResponse res, boolean all) {
      // The HTTP request and response are attached before the parameters.
      RepletRequest request = new RepletRequest(reqname);

      request.setParameter("__http_request__", req);
      request.setParameter("__http_response__", res);

      Enumeration keys = req.getParameterNames();

      while(keys.hasMoreElements()) {
         String name = (String) keys.nextElement();
         String[] vals = req.getParameterValues(name);

         // Without all, op, ID and pn are left out.
         if(!all && (name.equals("op") || name.equals("ID") || name.equals("pn"))) {
            continue;
         }

         String val = "";

         // Multiple values are joined with commas, e.g. a=1&a=2 gives "1,2", then decoded by
         // PageGenerator.decode.
         for(int i = 0; i < vals.length; i++) {
            if(i > 0) {
               val += ',';
            }

            val += vals[i];
         }

         Object obj = PageGenerator.decode(val);
         request.setParameter(name, obj);

         // handle image submit buttons
         if(name.endsWith(".x")) {
            // For image submit buttons, "btn.x" also sets parameter "btn" to "btn" so the button
            // reads as pressed.
            name = name.substring(0, name.length() - 2);
            request.setParameter(name, name);
         }
      }

      return request;
   }

   /**
    * Put elements into the hash table.
    */
   private void putElements(Hashtable map, String tag, int mode,
                            String reportID, Object id, boolean visible) {
      String tableHeader = "<table border=\"0\" width=\"100%\">";

      String tableFooter = "</table>";

      try {
         // Each row holds an element id and type; the type picks a composer handler op such as
         // table_format, which doRequest routes by its prefix.
         String[][] elems = engine.getElementList(reportID, mode, visible);
         StringBuffer buf = new StringBuffer();

         if(elems.length > 0) {
            buf.append(tableHeader);

            for(int i = 0; i < elems.length; i++) {
               String type = elems[i][1];
               String handler;

               if(type.equalsIgnoreCase("table"))
                  handler = "table_format";
               else if(type.equalsIgnoreCase("chart"))
                  handler = "chart_format";
               else if(type.equalsIgnoreCase("section"))
                  handler = "section_format";
               else if(type.equalsIgnoreCase("text"))
                  handler = "text_format";
               else if(type.equalsIgnoreCase("textbox"))
                  handler = "textbox_format";
               else
                  handler = "element_format";

               buf.append("<tr><td width=\"100%\">");
               // Each link asks the handler to get the element's settings for this report; an
               // empty list leaves tag unset.
               buf.append(
                  "<a href=\"" + servletName + "?op=" + handler + "&id=" + id +
                  "&reportID=" + HTMLUtil.encode(reportID) + "&elementID=" + elems[i][0] +
                  "&action=get" + "\" class=bb>");
               buf.append("<font class=item2 size=\"2\">" + elems[i][0]);
               buf.append("</font></a></td></tr>");
            }

            buf.append(tableFooter);
            map.put(tag, buf.toString());
         }
      }
      catch(Exception ex) {
         SreeLog.print(ex);
      }
   }

   /**
    * Remove expired ids.
    */
   private void checkTimeout() {
      try {
         // remove expired reports
         long expire = System.currentTimeMillis() - timeout;
         // Report ids idle longer than timeout are destroyed and their Find state removed.
         Enumeration keys = idmap.keys();

         while(keys.hasMoreElements()) {
            String id = (String) keys.nextElement();
            Date last = (Date) idmap.get(id);

            if(last != null && last.getTime() < expire) {
               engine.destroy(id, 2000); // destroy the replet
               idmap.remove(id);
               lastSearchMap.remove(id);
               lastCondMap.remove(id);
               lastFindCond.remove(id);
            }
         }

         // remove un-accessed images
         expire = System.currentTimeMillis() - Math.min(timeout, 2 * 60 * 1000);
         // Queued images expire after min(timeout, 120000) ms; with the default timeout that is
         // two minutes.
         keys = imageage.keys();

         while(keys.hasMoreElements()) {
            String name = (String) keys.nextElement();
            Date last = (Date) imageage.get(name);

            if(last != null && last.getTime() < expire) {
               imagemap.remove(name);
               imageage.remove(name);
            }
         }
      }
      catch(Throwable e) {
         SreeLog.print(e);
      }
   }

   /**
    * Get the last element in a comma separated list.
    */
   static String last(String val) {
      // Returns the text after the last comma, e.g. "a,b,c" gives "c"; a comma only at index 0
      // leaves the value unchanged.
      int idx = val.lastIndexOf(",");
      return idx > 0 ? val.substring(idx + 1) : val;
   }

   /**
    * Check if the client browser is internet explorer.
    */
   static boolean isIE(Properties req) {
      // Browser tests read the User-Agent copied into props by doRequest.
      String agent = req.getProperty("User-Agent");
      return agent != null && (agent.indexOf("MSIE") >= 0);
   }

   /**
    * Check if the client browser is IE 5.
    */
   static boolean isIE5(Properties req) {
      String agent = req.getProperty("User-Agent");
      return (agent != null) && (agent.indexOf("MSIE 5") >= 0);
   }

   /**
    * Check if the client browser is IE 6.
    */
   static boolean isIE6(Properties req) {
      String agent = req.getProperty("User-Agent");
      return (agent != null) && (agent.indexOf("MSIE 6") >= 0);
   }

   /**
    * Check if the client browser is Netscape 4.
    */
   static boolean isNS4(Properties req) {
      // Mozilla/4 agents count only when they do not also contain MSIE.
      String agent = req.getProperty("User-Agent");
      return (agent != null) && (agent.indexOf("MSIE") < 0)
         && (agent.indexOf("Mozilla/4") >= 0);
   }

   /**
    * Check if the client browser is Netscape 6.
    */
   static boolean isNS6(Properties req) {
      String agent = req.getProperty("User-Agent");
      return (agent != null) && agent.indexOf("Netscape6") >= 0;
   }

   private String getCharacterEncode() {
      return encode;
   }

   private String getRepletName(HttpServletRequest req, RepletRequest repReq) {
      // The HTTP name parameter wins over the page's sree.name; the result is never null.
      String s = req.getParameter("name");
      if (s == null) {
         s = (String)repReq.getParameter("sree.name");
      }
      s = Tool.getEncodeString(s, encode);
      return s == null ? "" : s;
   }

   private String getRepletID(HttpServletRequest req) {
      return getRepletID(req, "ID");
   }

   private String getRepletID(HttpServletRequest req, String id) {
      // The named parameter is re-encoded, with UTF8 as the extra argument when utf8 is on; the
      // result is never null, so a missing parameter gives "".
      String s = req.getParameter(id);

      if (utf8) {
         s = Tool.getEncodeString(s, encode, "UTF8");
	   }
   	else {
         s = Tool.getEncodeString(s, encode);
   	}

      return s == null ? "" : s;
   }

   private String getTreeNodeID(String[] nodes, int idx) {
      // Joins segments 0 to idx with '_', e.g. [Sales, East, Q1] and idx 1 give "Sales_East";
      // showTree keys its folder table the same way.
      StringBuffer id = new StringBuffer();

      for(int i = 0; i <= idx; i++) {
         if(i > 0) {
   	    id.append("_");
         }

   	 id.append(nodes[i]);
      }

      return id.toString();
   }

   private String getRepletsList() {
      try {
         // Comma-separated registry replet names; a failure is logged and gives an empty string.
         RepletRegistry registry = RepletRegistry.getRegistry(key);
         Enumeration names = registry.getRepletNames(false);
         StringBuffer list = new StringBuffer();
         int i = 0;

         while(names.hasMoreElements()) {
            String camma = (i == 0) ? "" : ",";
            i++;

            list.append(camma + (String) names.nextElement());
         }

         return list.toString();
      }
      catch(Exception e) {
         SreeLog.print(e);
      }

      return "";
   }

   private void initMap() {
      // The keys are the op prefixes doRequest extracts before the first '_'.
      handlerMap.put("dashboard", new DashboardHandler(key));
      handlerMap.put("text", new TextHandler(key));
      handlerMap.put("textbox", new TextBoxHandler(key));
      handlerMap.put("table", new TableHandler(key));
      handlerMap.put("section", new SectionHandler(key));
      handlerMap.put("chart", new ChartHandler(key));
      handlerMap.put("element", new ElementHandler(key));
   }

   private void handleExceedSessions(StringBuffer sreeBody, Throwable e) {
      // exceed.session.page names a file whose lines are joined without line breaks; with no file
      // set, or when reading fails, a standard error with the message is used.
      String excFile = SreeEnv.getProperty(key, "exceed.session.page","");
      String excMsg = error("Failed to create report:  <p>"+ e.getMessage());

      if (!excFile.equals("")) {
         try {
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(excFile)));
            String buff = br.readLine();
            excMsg = "";

            while (buff != null) {
               excMsg += buff;
               buff = br.readLine();
            }

            br.close();
         }
         catch (Exception exc) {
            SreeLog.print(e);
            excMsg = error("Failed to create report:  <p>" + e);
         }
      }

      sreeBody.append(excMsg);
   }

   /**
    * Adds an image unless the cache already has more than 50 entries or holds the name, so it
    * keeps at most 51 images; returns whether it was added.
    */
   private boolean addNetscapeCache(String name, Image img) {
      // queue image
      if(netscapeCache.size() > 50 || netscapeCache.get(name) != null) {
	 return false;
      }
      else {
	 netscapeCache.put(name, img);
      }

      return true;
   }

   /**
    * Returns the cached image and removes it, so each entry is served once.
    */
   private Image getNetscapeCache(String name) {
      Image img = (Image)netscapeCache.get(name);
      netscapeCache.remove(name);
      return img;
   }

   /**
    * Shows the login template again with the message as an alert.
    */
   private Hashtable reLogin(PrintWriter writer, String msg) throws IOException {
      String err = "<script>alert(\"" + msg + "\")</script>";
      Hashtable dict = new Hashtable();
      dict.put("ERROR", err);
      HTMLUtil.copyTemplate("/fendato/sree/web/login.html", writer, dict);
      // resUsed is added after rendering, so doRequest does not render its template as well.
      dict.put("resUsed", "true");
      return dict;
   }
}
