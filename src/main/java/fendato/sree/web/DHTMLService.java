/*
 * Routes each web request by its op parameter. At construction it builds a repository engine,
 * falling back to a local one, and registers the sub-services that share it. For each request it
 * handles logo, editor, mail list, logout, task, deploy and login ops itself, then gives the op to
 * the first registered service that supports it. When a security provider is configured, a request
 * needs a principal: posted credentials replace it, and a stale lastAction time sends the user
 * back to the login page. Logout and the login credential check write audit session records. The
 * ops kept here serve resources, such as images, scripts, styles, HTML templates with placeholder
 * substitution and grayed disabled images, and one instance per administrative key is created
 * lazily and shared through getDHTMLService.
 */
package fendato.sree.web;

import com.sun.media.jai.codec.PNGEncodeParam;
import com.sun.media.jai.codecimpl.PNGImageEncoder;

import fendato.analytic.web.AnalyticService;
import fendato.report.LibManager;
import fendato.report.XSessionManager;
import fendato.report.internal.Common;
import fendato.sree.AnalyticRepository;
import fendato.sree.ClientInfo;
import fendato.sree.RepletException;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.internal.AnalyticEngine;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.SmartRepository;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveEngine;
import fendato.uql.XPrincipal;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.uql.util.XSessionService;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.KeyRing;
import fendato.util.ReportKey;
import fendato.util.Tool;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;
import fendato.util.audit.SessionRecord;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.SocketException;
import java.security.Principal;
import java.sql.Date;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.servlet.http.HttpSession;
import javax.swing.GrayFilter;

/**
 * The constructor is protected, so instances come from getDHTMLService, which caches one per
 * administrative key.
 */
public class DHTMLService extends WebService {
   protected DHTMLService() {
      // The cacheable list is static, so these suffixes are shared by every instance;
      // isCacheableResourceFile matches them against the end of the lowercased resource name.
      cacheable.add("ssl_blank.html");
      cacheable.add("encodeUtil.js");

      // Parameters named here are left out when createRequest0 copies parameters with allParams
      // false.
      requestKeywords = new HashSet();
      requestKeywords.add("op");
      requestKeywords.add("ID");
      requestKeywords.add("pn");
      requestKeywords.add("outtype");

      try {
         // The repository engine is tried first; any Throwable from it, errors included, switches
         // to a local AnalyticEngine.
         AnalyticRepository clazz = SUtil.getRepletRepository();
         engine = new SmartRepository(clazz);
      }
      catch(Throwable ex) {
         SreeLog.print(ex, SreeLog.ERROR);
         SreeLog.print("Repository initialization error,\nusing local engine!",
                       SreeLog.ERROR);

         try {
            engine = new AnalyticEngine();
            ((AnalyticEngine) engine).init();
         }
         catch(Throwable ex2) {
            SreeLog.print(ex2, SreeLog.ERROR);
            // If the local engine also fails, the constructor returns before registering any
            // sub-service, so services stays empty and every op falls through to this class's own
            // handling.
            return;
         }
      }

      try {
         // Registration order matters: processRequest hands an op to the first service in the list
         // whose supportsOperation accepts it, so the portal service is asked before the replet,
         // explorer, archive, map, search and analytic services.
         RepletService repletService = RepletService.getRepletService();
         services.add(new PortalService(engine));
         services.add(repletService);
         services.add(new ExplorerService(engine, repletService));
         services.add(new ArchiveSearchService(engine));
         services.add(new MapService(engine, repletService));
         services.add(new SearchService(engine, repletService));
         AnalyticService analyticService = AnalyticService.getAnalyticService(engine);
         analyticService.addHandler("Asset");
         analyticService.addHandler("viewsheetweb");
         // addService is used here so an already registered analytic service is not added a second
         // time, and its loading is logged.
         addService(analyticService);
      }
      catch(Throwable ex) {
         SreeLog.print("Failed to add web service.", SreeLog.WARNING);
         SreeLog.print(ex, SreeLog.DEBUG);
      }
   }

   /**
    * Returns 1 when a DHTMLPage has been set on the response, 3 after output was written directly,
    * 2 for a failed deploy login, or whatever a delegated service, login or logout returns;
    * IOExceptions and unexpected Throwables are rethrown as RepletException.
    */
   @Override
   public int processRequest(ServiceRequest request, ServiceResponse response)
      throws RepletException
   {
      if(!"resource".equals(request.getParameter("op"))) {
         // Component initialization runs for every op except resource, so resource requests skip
         // it.
         SUtil.initComponents();
      }

      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      String op = request.getParameter("op");

      // A logo request is answered before anything else; if writing the logo fails, the error is
      // logged and processing continues with the normal dispatch below.
      if("get_logo".equalsIgnoreCase(op)) {
         try {
            HTMLUtil.getLogo(((HttpServiceRequest) request).getRequest(),
                             ((HttpServiceResponse) response).getResponse());
            return 3;
         }
         catch(Exception ex) {
            SreeLog.print(ex, SreeLog.ERROR);
         }
      }

      // Editor ops are handled before any principal, login or security check below.
      if(editorHandler.supportsOperation(op)) {
         editorHandler.process(request, response);
         return 3;
      }

      // The local principal can be replaced several times below; the security-provider block
      // rereads it from the request.
      Principal principal = request.getPrincipal();
      String action = request.getParameter("action");

      // use a temporary principal named by the userid parameter when
      // retrieving replet parameters without a security provider
      if("replet".equals(op) && "getRepletParameters".equals(action) &&
         SreeEnv.getProperty("security.provider", "").equals(""))
      {
         // The userid is byte-decoded before use; both a missing principal and an anonymous or
         // empty-named one are replaced, while a named principal already on the request is kept.
         String userId = Tool.byteDecode(request.getParameter("userid"));

         if(principal == null) {
            principal = new SRPrincipal(userId, new String[0], -1L);
         }

         if(principal.getName().equals("anonymous") || principal.getName().equals("")) {
            principal = new SRPrincipal(userId, new String[0], -1L);
         }

         request.setPrincipal(principal);
      }

      String errMessage = null;

      // From here op is never null, so the equalsIgnoreCase and supportsOperation calls below
      // can't fail on it.
      if(op == null) {
         op = "";
      }

      try {
         if("get_logo".equalsIgnoreCase(op)) {
            HTMLUtil.getLogo(((HttpServiceRequest) request).getRequest(),
                             ((HttpServiceResponse) response).getResponse());
            return 3;
         }

         if(op.equalsIgnoreCase("mail_list")) {
            processMailList(request, response);
            return 3;
         }

         if(op.equalsIgnoreCase("logout")) {
            return logout(request, response, true);
         }

         if(op.equalsIgnoreCase("runtask")) {
            // runTask only runs a task for a request that comes from one of the configured
            // scheduler cluster nodes, and the result goes out as the single word success or
            // error.
            boolean success = runTask(request, response, principal);
            PrintWriter out = getWriter(response);
            out.println(success ? "success" : "error");
            out.flush();
            return 3;
         }

         // authenticate the deploying user, falling back to the administrator
         if(op.equalsIgnoreCase("Deploy")) {
            String name = Tool.byteDecode(request.getParameter("userid"));
            String password = Tool.byteDecode(request.getParameter("password"));
            String provider = SreeEnv.getProperty("security.provider");

            password = Tool.unhashPassword(password);

            // Any exception from authenticate is only logged, leaving principal null so the
            // administrator check below decides.
            principal = null;

            try {
               principal = authenticate(request, name, password);
            }
            catch(Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }

            // With no security provider, or when the user check failed, the credentials must pass
            // the administrator check; success replaces the principal with an admin principal for
            // the remote host, failure writes a plain text message and returns 2.
            if(provider == null || principal == null) {
               if(!SecurityEngine.authenticateAdmin(name, new DefaultTicket(name, password))) {
                  PrintWriter out = getWriter(response);
                  out.println(
                     "Login failed: " + request.getParameter("userid") +
                     ". Please use valid ID/password");
                  out.flush();
                  return 2;
               }
               else { // valid admin
                  principal = SUtil.getAdminPrincipal(name, request.getRemoteHost());
               }
            }

            // The wrapper makes every later getPrincipal call on this request, including the one
            // in the security-provider block, return the deploy principal; the copy is final so
            // the anonymous class can capture it.
            final Principal adminPrinc = principal;

            request = new ServiceRequestWrapper(request) {
               @Override
               public Principal getPrincipal() {
                  return adminPrinc;
               }
            };
         }

         if(op.equalsIgnoreCase("refreshLogin")) {
            return login(request, response, null);
         }

         // Everything in this block applies only when security.provider is set to a non-empty
         // value.
         if(!SreeEnv.getProperty("security.provider", "").equals("")) {
            principal = request.getPrincipal();
            String name0 = principal != null ? principal.getName() : null;
            String uname = request.getParameter("userid");
            String pwd = request.getParameter("password");

            // if a different user is logging in (the current user doesn't
            // match the user name entered on the login screen), relogin
            if(uname != null && pwd != null &&
               (principal == null || name0 != null && !name0.equalsIgnoreCase(uname)))
            {
               // Re-authentication happens only when both userid and password were posted and
               // either no one is logged in or the logged-in name differs ignoring case; e.g.
               // session user alice with posted userid Bob re-authenticates, while posted ALICE
               // keeps the current principal.
               principal = authenticate(request, response);

               if(principal == null) {
                  errMessage = catalog.getString("Invalid user name / password pair");
               }
               // clear old portal properties
               else {
                  // Attributes under javax.portlet. belong to the previous user and are cleared
                  // before the new principal is stored on the request.
                  Enumeration names = request.getAttributeNames();

                  while(names.hasMoreElements()) {
                     String key = (String) names.nextElement();

                     if(key.startsWith("javax.portlet.")) {
                        request.setAttribute(key, null);
                     }
                  }

                  request.setPrincipal(principal);
               }
            }

            //shut out not login user if security.provider exist
            if(principal == null) {
               // errMessage is set only when posted credentials were rejected, so a first visit
               // shows the login page without an alert.
               return login(request, response, errMessage);
            }

            // expire the login after five minutes without action
            boolean timeout = false;
            String actionTime = request.getParameter("lastAction");

            if(actionTime != null && actionTime.length() > 0) {
               // Example: a lastAction 301000 ms before now exceeds 300000, so the login page
               // shows the timeout message; a non-numeric value throws NumberFormatException,
               // which reaches the Throwable handler below.
               long lastActionTime = Long.parseLong(actionTime.trim());

               timeout = System.currentTimeMillis() - lastActionTime > 300000L;
            }

            if(timeout) {
               return login(request, response, catalog.getString("em.adm.loginTimeOut"));
            }
         }

         // principal missed, check is upload images
         if((principal == null || principal.getName().equals("anonymous")) &&
            !SreeEnv.getProperty("security.provider", "").equals(""))
         {
            // Only the uploadImage and uploadCSV operations of the adhocweb and viewsheetweb ops
            // can change the principal here.
            principal = processUploadFileRequest(principal, request, op);
         }

         // show the login page if required
         if(supportsLoginIn(principal, SreeEnv.getProperty("security.provider", ""), op,
            response)) {
            return login(request, response, null);
         }

         // try service specified by the op parameter
         for(int i = 0; i < services.size(); i++) {
            // The first service in registration order that claims the op handles it, and its
            // return value is passed back unchanged.
            WebService service = (WebService) services.get(i);

            if(service.supportsOperation(op)) {
               return service.processRequest(request, response);
            }
         }

         if(supportsOperation(op)) {
            // allParams is true, so every request parameter, keywords included, is copied into the
            // replet request.
            RepletRequest req = createRequest("dhtmlservice", request, response,
                                              true);
            // Example: uPID=7 gives the highlight &uPageID=7; a missing or empty uPID gives an
            // empty string.
            String highlight = request.getParameter("uPID");
            highlight = (highlight == null || highlight.equals("")) ? ""
               : "&uPageID=" + highlight;

            if(op.equalsIgnoreCase("resource")) {
               return processResource(req, request, response, highlight, false);
            }

            if(op.equalsIgnoreCase("resourcefile")) {
               return processResource(req, request, response, highlight, true);
            }

            DHTMLPage page = new DHTMLPage(request.getLinkURI());
            page.writeBody(
               "Sorry, operation \"" + op + "\" hasn't been " +
               "implemented yet.\n");
            response.setDHTMLPage(page);
            return 1;
         }
      }
      // the client may close the connection before the output is finished
      catch(SocketException sex) {
         // SocketException must be caught before IOException because it is a subclass, and Java
         // rejects a subclass catch placed after its superclass; the level is INFO when the
         // message names ClientAbortException, WARNING otherwise.
         if(sex.getMessage().indexOf("ClientAbortException") < 0) {
            SreeLog.print("SocketException: connection reset by peer",
                          SreeLog.WARNING);
         }
         else {
            SreeLog.print("SocketException: connection reset by peer",
                          SreeLog.INFO);
         }
      }
      catch(IOException ex) {
         // Other I/O failures are wrapped so callers only see RepletException.
         throw new RepletException(ex);
      }
      catch(RepletException exc) {
         String msg = exc.getMessage();
         SreeLog.print(exc, SreeLog.ERROR);

         // A security exception is recognized only by this exact message text; it leads to the
         // login page with a localized notice instead of an error page.
         if("SRSecurityException occured".equals(msg)) {
            SreeLog.print(exc, SreeLog.ERROR);
            return login(request, response, catalog.getString("viewer.dhtml.securityexception"));
         }

         DHTMLPage page = new DHTMLPage(request.getLinkURI());
         // The error page names the report from the name parameter, falling back to ID,
         // byte-decoded before display.
         String name = request.getParameter("name");

         if(name == null) {
            name = request.getParameter("ID");
         }

         page.setReportTitle(catalog.getString("Report Error"));
         handleRepletError(page, Tool.byteDecode(name), exc);
         response.setDHTMLPage(page);
         return 1;
      }
      catch(Throwable exc) {
         SreeLog.print(exc, SreeLog.INFO);
         String msg = exc.getMessage();

         // The exceeded-sessions case is found by comparing the message with the localized text
         // for the request's principal, so the thrower must use the same catalog entry for the
         // match to work.
         if(msg != null && msg.equals(catalog.getString("common.sessionsExceed"))) {
            DHTMLPage page = new DHTMLPage(request.getLinkURI());
            handleExceedSessions(page, exc);
            response.setDHTMLPage(page);
            return 1;
         }
         else {
            throw new RepletException(exc);
         }
      }

      // Reached when no branch above returned.
      DHTMLPage page = new DHTMLPage(request.getLinkURI());
      page.writeBody(getErrorMsg(
         catalog.getString("viewer.dhtmlService.unknownOpParam", op)));
      response.setDHTMLPage(page);

      return 1;
   }

   /**
    * Check if this service supports the specified operation.
    */
   @Override
   public boolean supportsOperation(String opname) {
      // opCodes must stay sorted and lowercase for this binary search, since the op is lowercased
      // first; e.g. RESOURCEFILE becomes resourcefile and is found. A null opname throws
      // NullPointerException.
      return Arrays.binarySearch(opCodes, opname.toLowerCase()) >= 0;
   }

   /**
    * For the upload image request, principal is not in request,
    * parse it from the __principal__ parameter. The parameter names the
    * user only without a security provider, where any name logs in; with
    * one, the upload runs as the user logged in to the session.
    */
   private Principal processUploadFileRequest(Principal principal,
                                              ServiceRequest request, String op)
   {
      // Any request other than these two upload operations returns the principal it was given
      // unchanged.
      if("adhocweb".equals(op) || "viewsheetweb".equals(op)) {
         String operation = request.getParameter("operation");

         if("uploadImage".equals(operation) || "uploadCSV".equals(operation)) {
            String princ = request.getParameter("__principal__");
            princ = Tool.byteDecode(princ);

            // The byte-decoded __principal__ value is used only when SUtil.isSecurityOn is false,
            // and the new principal is also stored on the request so later handlers see it.
            if(princ != null && !SUtil.isSecurityOn()) {
               principal = new SRPrincipal(princ, new String[0], -1L);
               request.setPrincipal(principal);
            }
         }
      }

      return principal;
   }


   /**
    * Get the service object of the administrative key.
    */
   public static DHTMLService getDHTMLService() {
      // The unsynchronized get serves the common case; the second get inside the lock on
      // serviceMap keeps two threads from each creating and storing a service for the same key.
      ReportKey key = KeyRing.getAdministrativeKey();
      DHTMLService service = (DHTMLService) serviceMap.get(key);

      if(service == null) {
         synchronized(serviceMap) {
            if((service = (DHTMLService) serviceMap.get(key)) == null) {
               service = new DHTMLService();
               serviceMap.put(key, service);
            }
         }
      }

      return service;
   }

   /**
    * Add the specified web service to the DHTMLService.
    */
   public void addService(WebService service) {
      // services.contains compares with equals, so a service equal to one already present is
      // neither added again nor logged.
      if(!services.contains(service)) {
         services.add(service);
         SreeLog.print("Service: " + service.getClass().getName() + " loaded.",
                       SreeLog.INFO);
      }
   }

   public AnalyticRepository getEngine() {
      return engine;
   }

   /**
    * Copy the request parameters to a replet request.
    */
   protected RepletRequest createRequest(String servName,
                                         ServiceRequest srequest, ServiceResponse response,
                                         boolean allParams) {
      // A new RepletRequest named after the service receives the copied parameters.
      return createRequest0(new RepletRequest(servName),
                            servName, srequest, response,
                            allParams);
   }

   /**
    * Copy the request parameters to the given replet request.
    */
   protected RepletRequest createRequest0(RepletRequest sreq, String servName,
                                          ServiceRequest srequest,
                                          ServiceResponse response,
                                          boolean allParams) {
      // The raw service request and response travel inside the replet request under these two
      // parameter names.
      sreq.setParameter("__service_request__", srequest);
      sreq.setParameter("__service_response__", response);

      // The shared keyword set is cloned before name and target are added, so one request's
      // additions don't leak into later requests; both parameters must be present for either to be
      // excluded.
      HashSet requestKeywords = this.requestKeywords;

      if(srequest.getParameter("name") != null &&
         srequest.getParameter("target") != null) {
         requestKeywords = (HashSet) this.requestKeywords.clone();
         requestKeywords.add("name");
         requestKeywords.add("target");
      }

      for(Enumeration e = srequest.getParameterNames();
          e.hasMoreElements();)
      {
         String name = (String) e.nextElement();

         // Each kept parameter's values are byte-decoded, joined with commas and passed through
         // Tool.decodeParameter; e.g. values a and b become a,b, and a single value is kept as it
         // is.
         if(allParams || !requestKeywords.contains(name)) {
            String[] values = srequest.getParameterValues(name);

            for(int i = 0; i < values.length; i++) {
               values[i] = Tool.byteDecode(values[i]);
            }

            String pval = "";

            for(int i = 0; i < values.length; i++) {
               if(i > 0) {
                  pval += ',';
               }

               pval += values[i];
            }

            sreq.setParameter(name, Tool.decodeParameter(pval));

            if(servName.endsWith(".x")) {
               servName = servName.substring(0, servName.length() - 2);
               sreq.setParameter(name, name);
            }
         }
      }

      return sreq;
   }

   /**
    * Show login dialog.
    */
   private int login(ServiceRequest request, ServiceResponse response,
                     String errMessage) throws RepletException {
      // Writes the login.html template found next to this class, with a return URL carrying the
      // current parameters minus credentials and lastAction, an optional locale list and an
      // optional error alert; returns 3 after writing.
      Locale loc = null;
      Catalog catalog = null;

      DHTMLPage page = response.getDHTMLPage();
      String linkURI = request.getLinkURI();
      Catalog catalog2 = Catalog.getCatalog(request.getPrincipal());

      if(page == null) {
         page = new DHTMLPage(linkURI);
      }

      String logintemp = "login.html";
      InputStream inps = getClass().getResourceAsStream(logintemp);
      String name, value;
      StringBuffer buff = new StringBuffer(linkURI);
      int cnt = 0;

      // Copying stops entirely, not just for that parameter, at an op of Logout or refreshLogin or
      // at locales_list, so any parameter enumerated after them is dropped too.
      for(Enumeration e = request.getParameterNames(); e.hasMoreElements();) {
         name = (String) e.nextElement();
         value = request.getParameter(name);

         if(name.startsWith("userid") || name.startsWith("password") ||
            name.startsWith("lastAction")) {
            continue;
         }

         if(name.equals("op") && (value.equals("Logout") || value.equals("refreshLogin"))) {
            break;
         }

         if(name.equals("locales_list")) {
            break;
         }

         // The first copied parameter is joined with ? unless linkURI already contains one, later
         // ones with &; e.g. linkURI /report with op=resource and name=a.gif gives
         // /report?op=resource&name=a.gif.
         buff.append(cnt++ == 0 ? (linkURI.indexOf("?") >= 0 ? "&" : "?") : "&");
         buff.append(Tool.encodeURL(name) + "=" + Tool.encodeURL(value));
      }

      Hashtable param = new Hashtable();
      String repurl = SreeEnv.getProperty("replet.repository.servlet");
      // THISSERVLET prefers replet.repository.servlet, then replet.repository.url, and only then
      // the rebuilt request URL; SERVLET is always the rebuilt URL.
      repurl = repurl == null ? SreeEnv.getProperty("replet.repository.url") :
         repurl;
      param.put("THISSERVLET", repurl == null ? buff.toString() : repurl);
      param.put("SERVLET", buff.toString());
      param.put("Login.userid", "");
      param.put("Login.passwd", "");
      param.put("html.character.encode",
                SreeEnv.getProperty("html.character.encode", "UTF-8"));
      param.put("lastAction", System.currentTimeMillis() + "");

      String locPro = SreeEnv.getProperty("locale.available");

      if(locPro != null && !locPro.equals("")) {
         // locale.available is colon-separated; slot 0 is reserved for My Locale, so the arrays
         // hold one more entry than there are tokens.
         StringTokenizer token = new StringTokenizer(locPro, ":");
         int len = token.countTokens() + 1;
         String[] loclist = new String[len];
         String[] locvalues = new String[len];
         loclist[0] = "My Locale";
         locvalues[0] = loclist[0];

         for(int i = 1; i < len; i++) {
            locPro = token.nextToken();

            if(locPro.length() < 2) {
               continue;
            }

            // Example: en_US gives language en and country US, taken from the fourth character on,
            // while de gives an empty country; tokens shorter than two characters leave their
            // slots null.
            Locale locali = new Locale(locPro.substring(0, 2),
                                       locPro.length() > 3 ? locPro.substring(3) : "");
            loclist[i] = locali.getDisplayName();
            locvalues[i] = locPro;
            // localeMap keeps each configured token mapped to the Locale string that authenticate
            // later stores in the principal; it lives on the instance and only grows.
            localeMap.put(locvalues[i], locali.toString());
         }

         String locParam = request.getParameter("locales_list");
         boolean noLocale = false;

         if(locParam != "" && locParam != null &&
            !locParam.equals("My Locale"))
         {
            try {
               // A parse failure does not stop the page; its message is appended to errMessage,
               // joined by the localized word and when an error is already present.
               loc = Catalog.parseLocale(locParam);
            }
            catch(Exception e) {
               if(errMessage == null) {
                  errMessage = "";
               }

               errMessage += (errMessage.equals("") ? e.getMessage() : " " +
                              catalog2.getString("and") + " " + e.getMessage());
            }
         }

         String cat = SreeEnv.getProperty("StyleReport.locale.resource",
                                          "fendato/util/srinter");
         String cat0 = "fendato/util/srinter";

         // The catalog for the chosen locale is looked up from the configured resource, with
         // fendato/util/srinter as the second base name.
         if(loc != null) {
            catalog = Catalog.getResCatalog(cat, cat0, loc);
         }

         param.put("locales.list", loclist);
         param.put("locales.list.values", locvalues);

         // Without a chosen locale, or when no catalog came back, the default catalog is used and
         // the list preselects My Locale.
         if(catalog == null) {
            catalog = Catalog.getCatalog(null);
            noLocale = true;
         }

         if(noLocale) {
            param.put("locales.list.def", "My Locale");
         }
         else {
            param.put("locales.list.def", catalog.getLocale() + "");
         }

         // locnum includes the My Locale entry.
         param.put("locnum", String.valueOf(len));
      }

      // The message passes through escapeScript before going into the alert script; a null or
      // empty message yields no script at all.
      param.put("ERROR", errMessage == null || errMessage.equals("") ? "" :
                "<script>alert(\"" + escapeScript(errMessage) + "\")</script>");

      // Without locale.available no catalog was chosen, so the template is filled with the default
      // one.
      if(catalog == null) {
         catalog = Catalog.getCatalog(null);
      }

      try {
         response.setContentType("text/html");
         PrintWriter out = getWriter(response);
         // Template write errors are logged and rethrown as RepletException carrying only the
         // message.
         HTMLUtil.copyTemplate(inps, out, param, catalog);
         out.flush();
         out.close();
      }
      catch(IOException ignored) {
         SreeLog.print(ignored, SreeLog.ERROR);
         throw new RepletException(ignored.getMessage());
      }

      return 3;
   }

   /**
    * Escape a string for use inside a double-quoted script string.
    */
   private static String escapeScript(String str) {
      // Backslashes are doubled first so that the backslashes added by the later replacements
      // aren't doubled again; < and > become \x3c and \x3e so a closing script tag in the text
      // can't end the surrounding script element.
      return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("<", "\\x3c")
         .replace(">", "\\x3e").replace("\r", "\\r").replace("\n", "\\n");
   }

   /**
    * Escape the html special characters of a string.
    */
   private static String escapeHTML(String str) {
      // The ampersand goes first so the entities produced by the later replacements aren't escaped
      // again; e.g. a<b&c becomes a&lt;b&amp;c.
      return str.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
         .replace("\"", "&quot;");
   }

   /**
    * Logout/invalidate the session.
    *
    * @param showLogin show the login dialog after logout or not.
    */
   public int logout(ServiceRequest request, ServiceResponse response, boolean showLogin)
      throws RepletException {
      // A non-null principal must be an XPrincipal and the request an HttpServiceRequest, since
      // both are cast without checks; adminLogin is read before the principal is cleared and
      // decides how much session state is removed below.
      Principal principal = request.getPrincipal();
      String name;
      boolean adminLogin = SUtil.isAdmin(principal);

      if(principal != null) {
         AuditDAO dao = AuditDAOManager.getAuditDAO();
         name = principal.getName();
         String sessionID = ((XPrincipal) principal).getSessionID();
         String host = request.getRemoteHost();
         String group = Tool.arrayToString(((XPrincipal) principal).getGroups());
         String role = Tool.arrayToString(((XPrincipal) principal).getRoles());
         String action = "logoff";
         Date date = new Date(System.currentTimeMillis());
         // The audit record starts as failure and becomes success only after the engine logout and
         // every service's session cleanup have finished.
         SessionRecord record = new SessionRecord(name, host, group, role,
            sessionID, action, date,
            "failure", null);

         // clear old portal properties
         Enumeration names = request.getAttributeNames();

         while(names.hasMoreElements()) {
            String key = (String) names.nextElement();

            if(key.startsWith("javax.portlet.")) {
               request.setAttribute(key, null);
            }
         }

         // The request loses its principal before the engine logout, so even a failed logout
         // leaves this request without one.
         request.setPrincipal(null);

         try {
            engine.logout(principal);
            record.setOpStatus("success");

            for(int i = 0; i < services.size(); i++) {
               ((WebService) services.get(i)).clearSessionState(principal);
            }
         }
         catch(Exception e) {
            // On failure the exception is rethrown before the record is inserted, so a failed
            // logout writes no audit row.
            record.setOpStatus("failure");
            record.setOpError(e.getMessage());
            SreeLog.print(e, SreeLog.ERROR);
            throw new RepletException(e.getMessage());
         }

         // The duplicate0 property marks the principal once its logoff record is written, so
         // repeated logouts of the same principal object record only one row.
         if(!"true".equals(((XPrincipal) principal).getProperty("duplicate0"))) {
            ((XPrincipal) principal).setProperty("duplicate0", "true");
            record.executeInsert(dao);
         }
      }

      // an administrator only loses the principal, other users lose
      // all session attributes
      if(!adminLogin) {
         // Attribute names are copied into a Vector first so that removing attributes doesn't
         // change the session while it is being enumerated.
         HttpSession session = ((HttpServiceRequest) request).getRequest().getSession();
         Enumeration e = session.getAttributeNames();
         Vector keys = new Vector();

         while(e.hasMoreElements()) {
            Object key = e.nextElement();
            keys.add(key);
         }

         for(int i = 0; i < keys.size(); i++) {
            String sessionKey = (String) keys.elementAt(i);
            session.removeAttribute(sessionKey);
         }
      }
      else {
         ((HttpServiceRequest) request).getRequest().getSession()
            .removeAttribute("sree.security.principal");
      }

      // Returns the login page's result when showLogin is set, otherwise 0.
      if(showLogin) {
         return login(request, response, null);
      }

      return 0;
   }

   private Principal authenticate(ServiceRequest request,
                                  ServiceResponse response) throws RepletException {
      // Checks the posted userid and password against the engine, stores the chosen locale in the
      // principal and writes a logon audit record; returns null when the check fails or an
      // anonymous principal is refused.
      String name = Tool.byteDecode(request.getParameter("userid"));
      String rawPwd = Tool.byteDecode(request.getParameter("password"));
      String locParam = request.getParameter("locales_list");


      Principal principal = null;
      AuditDAO dao = AuditDAOManager.getAuditDAO();
      // The record starts as failure with a new session ID built from the user name; on success it
      // receives the principal's groups, roles and own session ID.
      String sessionID = XSessionService.createSessionID("usr_", name);
      String host = request.getRemoteHost();
      String action = "logon";
      Date date = new Date(System.currentTimeMillis());
      SessionRecord record = new SessionRecord(name, host, null, null,
         sessionID, action, date,
         "failure", null);

      try {
         // try as a web user
         if(name != null && rawPwd != null) {
            String password = rawPwd;

            try {
               // Any Throwable from the engine is logged and rethrown as RepletException with its
               // message only.
               principal = engine.authenticate(new ClientInfo(name,
                  request.getRemoteAddr()),
                  new DefaultTicket(name, password));
            }
            catch(Throwable e) {
               SreeLog.print(e, SreeLog.ERROR);
               throw new RepletException(e.getMessage());
            }

            if(principal != null) {
               // put the selected or the user's locale in the principal
               String loc = null;

               // An explicit selection is translated through localeMap, which the login page
               // fills; My Locale takes the security provider's user locale, then the one stored
               // in UserEnv; with no locales_list parameter, or an unknown one, the locale is null
               // and that null is still written.
               if(locParam != null && !locParam.equals("My Locale")) {
                  loc = (String) localeMap.get(locParam);
               }
               else if("My Locale".equals(locParam)) {
                  loc = SecurityEngine.getSecurity().getSecurityProvider().
                     getUser(name).getLocale();

                  if(loc == null) {
                     loc = (String)
                        UserEnv.getProperty(principal, "locale");
                  }
               }

               if(principal instanceof SRPrincipal) {
                  ((SRPrincipal) principal).setProperty("locale", loc);
                  UserEnv.setProperty(principal, "locale", loc);
                  // The authenticated principal is also bound to the current thread through
                  // KeyRing.
                  KeyRing.setPrincipal(Thread.currentThread(), principal);
               }
            }
         }

         String op = request.getParameter("op");
         op = op == null ? "" : op;

         // With a security.provider property present, an anonymous or empty-named principal counts
         // as a failed login except for resource requests.
         if(principal != null &&
            (principal.getName().equals("") ||
             principal.getName().equals("anonymous")) &&
            SreeEnv.getProperty("security.provider") != null &&
            !op.equalsIgnoreCase("resource"))
         {
            principal = null;
         }

         if(principal != null) {
            record.setUserGroup(Tool.arrayToString(((XPrincipal) principal).getGroups()));
            record.setUserRole(Tool.arrayToString(((XPrincipal) principal).getRoles()));
            record.setUserSessionID(((XPrincipal) principal).getSessionID());
            record.setOpStatus("success");
         }
         else {
            record.setOpStatus("failure");
            record.setOpError("Login Failed");
         }
      }
      catch(Exception e) {
         record.setOpStatus("failure");
         record.setOpError(e.getMessage());
         throw new RepletException(e.getMessage());
      }
      finally {
         // The record is inserted once per principal object, marked by its duplicate property;
         // failed logins with a null principal are always recorded, also when an exception is
         // leaving the method.
         if(principal == null ||
            !"true".equals(((XPrincipal) principal).getProperty("duplicate")))
         {
            if(principal != null) {
               ((XPrincipal) principal).setProperty("duplicate", "true");
            }

            record.executeInsert(dao);
         }
      }

      return principal;
   }

   private Principal authenticate(ServiceRequest request, String name,
                                  String password) throws RepletException {
      // Used by the Deploy op: same engine check, locale handling and anonymous rule as the other
      // overload, but it writes no audit record, skips the security provider's user locale and
      // does not bind the principal to the thread.
      String locParam = request.getParameter("locales_list");


      Principal principal = null;

      // try as a web user
      if(name != null && password != null) {
         String rawPwd = password;

         try {
            principal = engine.authenticate(new ClientInfo(name,
               request.getRemoteAddr()),
               new DefaultTicket(name, rawPwd));
         }
         catch(Throwable e) {
            SreeLog.print(e, SreeLog.ERROR);
            throw new RepletException(e.getMessage());
         }

         if(principal != null) {
            // put the selected or the user's locale in the principal
            String loc = null;

            if(locParam != null && !locParam.equals("My Locale")) {
               loc = (String) localeMap.get(locParam);
            }
            else if(locParam != null && locParam.equals("My Locale")) {
               loc = (String) UserEnv.getProperty(principal, "locale");
            }

            if(principal instanceof SRPrincipal) {
               ((SRPrincipal) principal).setProperty("locale", loc);
               UserEnv.setProperty(principal, "locale", loc);
            }
         }
      }

      String op = request.getParameter("op");
      op = op == null ? "" : op;

      if(principal != null &&
         (principal.getName().equals("") ||
          principal.getName().equals("anonymous")) &&
         SreeEnv.getProperty("security.provider") != null &&
         !op.equalsIgnoreCase("resource")) {
         principal = null;
      }

      return principal;
   }

   public void processMailList(ServiceRequest request, ServiceResponse response)
      throws IOException {
      // Writes the mail list dialog from the maillist.html template, with the stored addresses as
      // sorted, HTML-escaped select options and the escaped name as its id.
      PrintWriter pr = new PrintWriter(response.getOutputStream());
      Hashtable temptab = new Hashtable();
      String linkURI = new String(request.getLinkURI());
      String cssUrl = SreeEnv.getProperty("html.tool.dialog.css",
            "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss");
      temptab.put("cssUrl", cssUrl);
      temptab.put("html.character.encode", "UTF-8");

      String list = request.getParameter("addresses");
      String mailId = request.getParameter("name");

      // no addresses (none kept yet) split into no items
      String[] mail = Tool.split(list, "|");
      // The first |-separated part is split on ; and sorted, and other parts are not listed; e.g.
      // b@x;a@x|c@x gives options a@x then b@x.
      mail = mail.length == 0 ? mail : Tool.split(mail[0], ";");
      Arrays.sort(mail);

      String option = "";

      for(int i = 0; i < mail.length; i++) {
         // Each address is escaped once and used both as the option value and as its visible text.
         String address = escapeHTML(mail[i]);
         option = option + "<option value=\"" + address + "\">" + address + "</option>";
      }

      temptab.put("mail.selectedadd", option);
      temptab.put("id", escapeHTML(mailId));
      temptab.put("SERVLET", linkURI);

      String cat = "/fendato/sree/web/maillist.html";
      HTMLUtil.copyTemplate(cat, pr, temptab);
   }

   private int processResource(RepletRequest rrequest,
                              ServiceRequest srequest, ServiceResponse response,
                              String highlight, boolean resource) throws IOException, RepletException {
      // Serves a named resource: sets the content type and cache headers from the name's
      // extension, then writes a JPEG conversion, a filled template or the raw bytes.
      String op = null;

      if(srequest.getParameter("disable") != null &&
         srequest.getParameter("disable").equalsIgnoreCase("true")) {
         // disable=true goes straight to a grayed PNG of the image and skips all header and
         // template handling below.
         return showDisabledImage(srequest, response);
      }

      boolean html = false;
      Hashtable temptab = new Hashtable();
      PortalThemesManager pmgr = PortalThemesManager.getManager();
      String fontFamily = pmgr.getFontFamily();
      String colorStyle = pmgr.getColorScheme();
      boolean cacheable = false;
      String name = srequest.getParameter("name");
      String linkURI = srequest.getLinkURI();
      // servlet and resourceURI get the link URI followed by the separator from SUtil.getConcat.
      temptab.put("servlet", linkURI + SUtil.getConcat(linkURI));
      temptab.put("resourceURI", linkURI + SUtil.getConcat(linkURI));

      // Theme values are added only when the portal theme has a font family.
      if(fontFamily != null) {
         temptab.put("font-family", fontFamily);
         temptab.put("THEME", colorStyle);
         temptab.put("FONTFAMILY", fontFamily);
      }

      // set content type
      if(name.toLowerCase().endsWith(".gif")) {
         response.setContentType("image/gif");
         cacheable = true;
      }
      else if(name.toLowerCase().endsWith(".jpg")) {
         response.setContentType("image/jpeg");
         cacheable = true;
      }
      else if(name.toLowerCase().endsWith(".png")) {
         response.setContentType("image/png");
         cacheable = true;
      }
      else if(name.toLowerCase().endsWith(".bmp")) {
         response.setContentType("image/bmp");
         cacheable = true;
      }
      else if(name.toLowerCase().endsWith(".js")) {
         html = true;
         cacheable = isCacheableResourceFile(name);
         response.setContentType("application/x-javascript");
      }
      else if(name.toLowerCase().endsWith(".css")) {
         html = true;
         response.setContentType("text/css");
      }
      else if(name.toLowerCase().endsWith(".swf")) {
         response.setContentType("application/x-shockwave-flash");
         cacheable = isFlashCached();
      }
      else if(name.toLowerCase().endsWith(".xml") ||
              name.toLowerCase().endsWith(".properties")) {
         // XML and properties names get neither headers nor output.
         return 3;
      }
      else if(name.toLowerCase().endsWith(".pdf")) {
         response.setContentType("application/pdf");
         cacheable = true;
      }
      else {
         // process any other file as html, set default charset
         temptab.put("html.character.encode",
               SreeEnv.getProperty("html.character.encode", "UTF-8"));
         html = true;
         cacheable = isCacheableResourceFile(name);
         response.setContentType("text/html");
      }

      // Example: with the default html.cache.time of 3600 the header reads private, max-age=3600,
      // one hour.
      if(cacheable) {
         // max-age is in seconds
         response.setHeader("Cache-Control", "private, max-age=" + getCacheTime());
      }
      else {
         response.setHeader("Cache-Control", "no-cache");
         response.setHeader("Pragma", "no-cache");
      }

      if("portal".equals(srequest.getParameter("type"))) {
         // Portal resources are handed to HTMLUtil after the headers are set and skip the output
         // below.
         HTMLUtil.processPortalResource(name, temptab, srequest, response);
         return 3;
      }

      // try to get the image file or html resource
      try {
         OutputStream out = response.getOutputStream();
         op = srequest.getParameter("outtype");

         // if an output type is given, write the image to stream as jpeg
         if(op != null && !op.equals("") && !name.toLowerCase().endsWith(".jpg")) {
            InputStream input = null;

            try {
               input = HTMLUtil.getResourceOrFileInputStream(name);

               if(input != null) {
                  Image img = Tool.getImage(input);

                  // The image must finish loading before it is encoded.
                  Tool.waitForImage(img);
                  Common.writeJPEG(img, out);
                  out.flush();
               }
            }
            finally {
               // The stream is released even when it is null or the image failed to load.
               DataSpace.getDataSpace().releaseInputStream(input);
            }
         }
         // do html substitution
         else if(html) {
            PrintWriter printer = getWriter(response);

            // replace ${SERVLET} by current servlet url
            Principal principal = srequest.getPrincipal();
            String linkURI0 = new String(srequest.getLinkURI());

            // commands.js gets the export-embedding flag, tree width and session ID;
            // liveEditorMenu.js gets CUBE or NOCUBE depending on whether the Olap extension is
            // enabled for the principal.
            if(name.indexOf("commands.js") >= 0) {
               String embedExport = SreeEnv.getProperty("html.export.embed", "false");
               temptab.put("embedExport", embedExport);
               temptab.put("repository.tree.width", SreeEnv.getProperty("repository.tree.width", "25%"));
               temptab.put("sessionID", HTMLUtil.getSessionID(srequest));
            }
            else if(name.indexOf("liveEditorMenu.js") >= 0) {
               if(isWebExtEnabled(engine, principal, "Olap")) {
                  temptab.put("CUBE", "true");
               }
               else {
                  temptab.put("NOCUBE", "true");
               }
            }

            String localization =
               srequest.getParameter("localization");
            temptab.put("SERVLET", linkURI0);
            temptab.put("cached", cacheable + "");

            // The user name is byte-encoded for the principal placeholder; with no principal
            // neither key is set.
            if(principal != null) {
               temptab.put("PRINCIPAL", "true");
               temptab.put("principal", Tool.byteEncode(principal.getName()));
            }

            // for localized html file
            if("true".equals(localization)) {
               // With localization=true the locale-specific name from processHTMLName is used,
               // which falls back to the plain name when no localized file exists.
               HTMLUtil.copyTemplate(processHTMLName(principal, name),
                                     printer, temptab, srequest.getPrincipal());
            }
            else {
               HTMLUtil.copyTemplate(name, printer, temptab, srequest.getPrincipal());
            }

            printer.flush();
         }
         else {
            // Resources that are neither converted nor templated are copied unchanged.
            HTMLUtil.copyResource(name, out, response);
         }

         out.close();
      }
      catch(Throwable exc) {
         // Any failure, a missing resource included, goes to SUtil.handleResourceException, and 3
         // is still returned if that call does not throw.
         SUtil.handleResourceException(exc, name);
      }

      return 3;
   }

   private boolean isCacheableResourceFile(String name) {
      // A name is cacheable when, lowercased, it ends with any entry of the static cacheable list.
      for(int i = 0; i < cacheable.size(); i++) {
         String ext = (String) cacheable.get(i);

         if(name.toLowerCase().endsWith(ext)) {
            return true;
         }
      }

      return false;
   }

   /**
    * Get the html file name for specified catalog.
    */
   private String processHTMLName(Principal princ0, String name) {
      // Example: help.html with a de_DE catalog locale gives help_de_DE.html, and about gives
      // about_de_DE; the localized name is used only if SreeLog.class.getResource finds it, which
      // resolves names without a leading slash relative to SreeLog's package.
      int idx = name.lastIndexOf(".");
      String base = idx >= 0 ? name.substring(0, idx) : name;
      String suffix = Catalog.getCatalog(princ0).getLocale().toString();
      String resv = base + "_" + suffix;
      resv = idx >= 0 ? resv + name.substring(idx) : resv;

      return SreeLog.class.getResource(resv) != null ? resv : name;
   }

   /**
    * Run the task.
    * @param request the specified request.
    * @param response the specified response.
    * @param principal the current user.
    */
   private boolean runTask(ServiceRequest request, ServiceResponse response,
                           Principal principal) {
      // Runs a scheduled task by name, only when server.type is server_cluster and the request
      // comes from a configured scheduler node; returns true only when the task ran without
      // throwing.
      String task = request.getParameter("task");
      String serverType = SreeEnv.getProperty("server.type");
      String user = request.getParameter("user_name");

      if(task == null || task.length() <= 0 || serverType == null ||
         !serverType.equals("server_cluster")) {
         SreeLog.print("Could not execute scheduler task: " + task + ", task name " +
                       "is null or server type is not set as a servlet with " +
                       "clustering.", SreeLog.ERROR);
         return false;
      }

      String remoteHost = request.getRemoteHost();
      String[] nodes = Tool.split(SreeEnv.getProperty("cluster.scheduler.nodes", ""), ',');
      InetAddress nodeAdd = null;
      String nodeIP = "";
      String nodeHost = "";

      for(int i = 0; i < nodes.length; i++) {
         String node = nodes[i];
         node = node.indexOf(":") >= 0 ? node.substring(0, node.indexOf(":")) : node;

         if(node.length() == 0) {
            continue;
         }

         try {
            nodeAdd = InetAddress.getByName(node);
            nodeHost = nodeAdd.getHostName();
            nodeIP = nodeAdd.getHostAddress();
         }
         catch(Exception ex) {
            SreeLog.print("Error in configuration of scheduler cluster nodes." + ex,
                          SreeLog.ERROR);
            continue;
         }

         // only run the task for requests from a scheduler node
         if(!remoteHost.equalsIgnoreCase(nodeHost) &&
            !remoteHost.equals(nodeIP)) {
            // The remote host must equal the node's host name ignoring case, or its IP address
            // exactly.
            continue;
         }

         // The first matching node decides the outcome: the task runs for it and later nodes are
         // not checked.
         ScheduleManager scheduleManager = ScheduleManager.getScheduleManager();
         ScheduleTask scheduleTask = scheduleManager.getScheduleTask(task);

         Principal scheduleUser = SUtil.getPrincipal(user, nodeIP);

         if(scheduleUser instanceof SRPrincipal) {
            ((SRPrincipal) scheduleUser).setProperty("locale", scheduleTask.getLocale());
            ((SRPrincipal) scheduleUser).setIgnoreLogin(true);
         }

         // use the task user, falling back to the owner
         user = scheduleTask.getUser();

         if(user == null) {
            user = scheduleTask.getOwner();
         }

         // Both principals are built for the node's IP, carry the task's locale and are set to
         // ignore login, and the task runs as the owner principal.
         Principal scheduleOwner = SUtil.getPrincipal(user, nodeIP);

         if(scheduleOwner instanceof SRPrincipal) {
            ((SRPrincipal) scheduleOwner).setProperty("locale", scheduleTask.getLocale());
            ((SRPrincipal) scheduleOwner).setIgnoreLogin(true);
         }

         try {
            scheduleTask.run(scheduleOwner);
            return true;
         }
         catch(Throwable ex) {
            SreeLog.print("Could not execute scheduler task: " + task + ", " + ex,
                            SreeLog.ERROR);
            return false;
         }
      }

      // Reached when no node resolved and matched the remote host.
      SreeLog.print("Could not execute scheduler task" + task + ", " +
                    "please configure scheduler cluster nodes properly.",
                    SreeLog.ERROR);

      return false;
   }

   /**
    * Show disabled image.
    */
   private int showDisabledImage(ServiceRequest srequest, ServiceResponse response)
      throws IOException, RepletException {
      // The image is first loaded through Tool.getImage relative to this object, then from the
      // data space; data space errors are swallowed, so a missing image ends in the
      // RepletException below.
      String imageName = srequest.getParameter("name");
      Image img_ = Tool.getImage(this, imageName);

      // try to load image from data space
      if(img_ == null) {
         DataSpace space = null;
         InputStream isp = null;

         try {
            space = DataSpace.getDataSpace();
            isp = space.getInputStream(null, imageName);
            img_ = Tool.getImage(isp);
         }
         catch(Exception exc) {
         }
         finally {
            if(space != null)
               space.releaseInputStream(isp);
         }
      }

      if(img_ == null) {
         throw new RepletException("Resource not found: " + imageName);
      }

      // Waiting matters because an AWT image's getWidth and getHeight return -1 until its size is
      // known.
      Tool.waitForImage(img_);
      Image imgd = GrayFilter.createDisabledImage(img_);
      Tool.waitForImage(imgd);
      int width = imgd.getWidth(null);
      int height = imgd.getHeight(null);
      // The 8-entry palette uses disabledShades for red, green and blue alike, so every pixel
      // drawn into the indexed image is mapped to one of those gray levels.
      IndexColorModel cmodel = new IndexColorModel(
         8, 8, disabledShades, disabledShades, disabledShades, 0);
      BufferedImage bimg = new BufferedImage(width, height,
                                             BufferedImage.TYPE_BYTE_INDEXED, cmodel);
      bimg.getGraphics().drawImage(imgd, 0, 0, width, height, null);

      OutputStream out = response.getOutputStream();
      response.setContentType("image/png");

      // The JAI PNG encoder writes the indexed image with the default parameters for its color
      // model.
      PNGEncodeParam param =
         PNGEncodeParam.getDefaultEncodeParam(bimg);

      new PNGImageEncoder(out, param).encode(bimg);
      out.flush();
      out.close();

      return 3;
   }

   /**
    * Get flash cached option.
    *
    * @return true has cache.
    */
   private boolean isFlashCached() {
      // Only the exact value true enables Flash caching; the default is true.
      return SreeEnv.getProperty("html.cache.flash", "true").equals("true");
   }

   /**
    * Get cache time.
    *
    * @return a int of cache time.
    */
   private int getCacheTime() {
      // Value in seconds with a default of 3600; a non-numeric setting throws
      // NumberFormatException.
      return Integer.parseInt(SreeEnv.getProperty("html.cache.time", "3600"));
   }

   /**
    * Restart the server. This clears the registries and reinitializes the
    * local engine and the security engine.
    */
   void restart() throws RepletException {
      // The local engine is disposed and reinitialized only when it is an AnalyticEngine, and
      // security is reinitialized only with a non-empty security.provider; any failure is wrapped
      // in RepletException.
      try {
         RepletRegistry.clear();
         ArchiveEngine.clear();
         DataSourceRegistry.clear();
         QueryRegistry.clear();
         LibManager.clear();
         XSessionManager.restart();
         SecurityEngine security = SecurityEngine.getSecurity();
         security.clear();
         PortalThemesManager.clear();

         if(engine instanceof AnalyticEngine) {
            ((AnalyticEngine) engine).dispose();
            ((AnalyticEngine) engine).init();
         }

         if(!SreeEnv.getProperty("security.provider", "").equals("")) {
            SecurityEngine.getSecurity().init();
         }
      }
      catch(Exception e) {
         throw new RepletException(e);
      }
   }

   @Override
   public void destroy(Object realObject) {
      // Sub-services are destroyed before the engine; an engine failure is logged, not thrown.
      for(int i = 0; i < services.size(); i++) {
         ((WebService) services.get(i)).destroy(realObject);
      }

      try {
         engine.destroy(realObject, 2000);
      }
      catch(Exception exc) {
         SreeLog.print(exc, SreeLog.ERROR);
      }
   }

   /**
    * Maps each ReportKey to its shared DHTMLService; as a Hashtable, each get and put is
    * synchronized.
    */
   private static Hashtable serviceMap = new Hashtable();

   /**
    * Must stay sorted and lowercase for the binary search in supportsOperation.
    */
   private static final String[] opCodes = {
      "logout", "resource", "resourcefile", "runtask"
   };

   /**
    * Palette levels for the grayed image in showDisabledImage.
    */
   private static final byte[] disabledShades =
      {0, -116, -111, -106, -101, -96, -91, -86};

   /**
    * Repository engine shared with the sub-services; null when neither engine could be
    * constructed.
    */
   protected AnalyticRepository engine = null;
   /**
    * Keywords excluded by createRequest0; a request that adds name and target works on a clone, so
    * this set stays unchanged.
    */
   protected HashSet requestKeywords = null;

   /**
    * Configured locale token to Locale string, filled by login and read by both authenticate
    * methods.
    */
   private Hashtable localeMap = new Hashtable();

   /**
    * Ordered sub-services; the order decides which one gets an op.
    */
   private Vector services = new Vector();
   private EditorHandler editorHandler = new EditorHandler();
   /**
    * Static, so shared by all instances and added to by every constructor call.
    */
   private static Vector cacheable = new Vector();
}
