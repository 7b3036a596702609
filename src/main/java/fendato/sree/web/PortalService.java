/*
 * Handles portal requests, choosing the work by the "op" parameter. It serves the portal handler's
 * own operations, the save and save-as dialogs and actions for templates and archives, the export
 * options page, password changes, and organize actions that rename, move or delete entries. Dialog
 * pages are built by filling a Hashtable context and copying a markup template into a UTF-8
 * writer. AJAX actions read their inputs from the XMLContainer returned by createContainer and
 * answer through HTMLUtil.writeAJAXResult. Actions that change data write an audit ActionRecord,
 * which starts as "failure" and becomes "success" only when the change completes. The static
 * export-format tables and format_strs are built once, when the class loads.
 */
package fendato.sree.web;

import fendato.report.io.Builder;
import fendato.sree.AnalyticRepository;
import fendato.sree.ArchiveEntry;
import fendato.sree.ClientInfo;
import fendato.sree.CompositeArchiveEntry;
import fendato.sree.RepletContext;
import fendato.sree.RepletException;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.Permission;
import fendato.sree.security.SRSecurityException;
import fendato.sree.store.AgeArchiveRule;
import fendato.sree.store.ArchiveRule;
import fendato.sree.store.DateArchiveRule;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.store.VersionArchiveRule;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ConfirmException;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.util.XSessionService;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.Tool;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.security.Principal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * This class is a PC request processor for the PortalServilet.
 */
public class PortalService extends WebService {
   /**
    * Initialize a report engine.
    */
   public PortalService(RepletRepository engine) {
      // The repository passed here is used for every lookup, permission check, rename and move
      // below. processRequest casts it to AnalyticRepository for the portal handler and organize
      // paths, and processSaveTemplate and processSaveArchive cast it too, so those operations
      // need an engine of that type.
      this.engine = engine;
   }

   /**
    * Process servlet requests.
    */
   @Override
   public int processRequest(ServiceRequest request,
      ServiceResponse response) throws RepletException
   {
      // A missing op becomes the empty string, so the equalsIgnoreCase and startsWith tests below
      // never see null. The empty op is also listed in opCodes, so supportsOperation accepts it.
      String action = request.getParameter("op");
      action = (action != null) ? action : "";
      // This is the result code handed back to the caller. Only the password branch assigns it
      // again, and processPassword returns 3 as well.
      int state = 3;
      PrintWriter writer = null;
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      String reportID = null;
      String servletURI = request.getLinkURI();
      XMLContainer container = null;

      // An AJAX container request carries its parameters in an XML body. The report ID is read
      // from the container and copied into the request parameters when they lack one, so later
      // handlers can still read it with getParameter.
      if(HTMLUtil.isAJAXRequest(request) && "true".equals(request.getParameter("isContainer"))) {
         container = createContainer(request);
         if(container != null) {
            reportID = (String) container.get("reportID");

            if(request.getParameter("reportID") == null) {
               request.setParameter("reportID", reportID);
            }
         }

         // For an AJAX call, an expired report gets a localized timeout message as the AJAX result
         // rather than an exception, so the client script receives readable text. The method then
         // returns without dispatching the op.
         if(reportID != null && RepletService.getRepletService().isExpired(reportID)) {
            SreeLog.print("Report expired: " + reportID, SreeLog.INFO);
            HTMLUtil.writeAJAXResult(catalog.getString(
               "viewer.adhocQueryHandler.sessionTimeout"), response);
            return state;
         }
      }
      else {
         // A plain request carries the report ID byte-encoded. Here an expired report throws a
         // RepletException instead of writing a result, which leaves error display to the caller.
         reportID = Tool.byteDecode(request.getParameter("reportID"));

         if(reportID != null && RepletService.getRepletService().isExpired(reportID)) {
            SreeLog.print("Report expired: " + reportID, SreeLog.INFO);
            throw new RepletException(catalog.getString(
               "viewer.adhocQueryHandler.sessionTimeout"));
         }
      }

      try {
         // The portal handler is asked first. Any op it supports is handled there even when a
         // later branch would also match it, and only ops it declines fall through. An op that
         // matches no branch writes nothing and still returns state 3.
         if(portalHandler.supportsOperation(action)) {
            writer = getWriter(response);
            portalHandler.process(request, response, writer,
               (AnalyticRepository) engine, servletURI);
            state = 3;
         }
         else if(action.equalsIgnoreCase("saveas")) {
            processSaveAs(request, response);
         }
         else if(action.equalsIgnoreCase("saveas_browse")) {
            processSelectEntries(request, response, engine, servletURI);
         }
         else if(action.toLowerCase().startsWith("portal_organize") ||
            action.equalsIgnoreCase("organizetree")) {
            processOrganize(request, response, (AnalyticRepository) engine, servletURI);
         }
         else if(action.equalsIgnoreCase("password")) {
            state = processPassword(request, response);
         }
         else if(action.equalsIgnoreCase("export_template")) {
            processExport(request, response);
         }
      }
      catch(Exception ex) {
         // pop up error message
         if(action.equalsIgnoreCase("saveas") &&
            SreeEnv.getProperty("server.type", "").equals("server_cluster") &&
            (request.getParameter("reportID") == null ||
               request.getParameter("newServerNode") != null))
         {
            String showMessage = Catalog.getCatalog(request.getPrincipal()).getString(
               "viewer.dhtmlService.clusterServerCrash");
            SreeLog.print(showMessage, SreeLog.ERROR);

            if(HTMLUtil.isAJAXRequest(request)) {
               HTMLUtil.writeAJAXResult(showMessage, response);
            }
            else {
               HTMLUtil.showError(showMessage, response);
            }
         }
         else if(HTMLUtil.isAJAXRequest(request)) {
            HTMLUtil.writeAJAXResult(ex, response);
         }

         // Every failure is rethrown wrapped, so the caller still sees it after any message has
         // been written to the response.
         throw new RepletException(ex);
      }

      return state;
   }

   /**
    * Test if the handler supports the operation.
    * @param op_name the specified operation as a string.
    * @return true if successful, false otherwise.
    */
   @Override
   public boolean supportsOperation(String op_name) {
      // binarySearch answers correctly only because opCodes is kept in ascending order.
      // Lowercasing the argument makes the match case-insensitive. op_name must not be null,
      // because toLowerCase is called on it.
      return Arrays.binarySearch(opCodes, op_name.toLowerCase()) >= 0;
   }

   /**
    * Handle change password request.
    */
   @SuppressWarnings("deprecation")
   private int processPassword(ServiceRequest request,
                               ServiceResponse response)
      throws IOException
   {
      // There are three sub-actions. No action shows the dialog page, "getUser" returns the
      // session user's name, and "setPassword" performs the change. Any other value writes nothing
      // and returns 3.
      String action = request.getParameter("action");
      Principal principal = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(principal);

      if(action == null) {
         // show dialog page
         Hashtable params = new Hashtable();
         params.put("SERVLET", request.getLinkURI());
         response.setContentType("text/html");
         PrintWriter writer = getWriter(response);
         // The dialog template is loaded as a resource beside this class. It is filled with the
         // servlet URI and op "password", so the form posts back to this same branch.
         InputStream gis = getClass().getResourceAsStream("password.html");

         params.put("op", "password");
         HTMLUtil.copyTemplate(gis, writer, params);
      }
      else if(action.equals("getUser")) { // get user from session
         response.setContentType("text/xml");
         XMLContainer container = new XMLContainer();
         container.put("user", principal.getName());

         try {
            HTMLUtil.writeAJAXResult(container, response);
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            HTMLUtil.writeAJAXResult(e, response);
         }
      }
      else if(action.equals("setPassword")) { // change password
         response.setContentType("text/xml");
         AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
         // Without a principal, a fresh session ID is generated for the audit entry. With one, the
         // principal is cast to XPrincipal to reuse its session ID.
         String sessionID = (principal == null) ?
                           XSessionService.createSessionID("usr_", null) :
                           ((XPrincipal) principal).getSessionID();
         String strActionName = "edit";
         String strObjectName = null;
         String strObjectType = "password";
         Date actionTimestamp = new Date(System.currentTimeMillis());
         // The record starts as "failure" and becomes "success" only after changePassword returns.
         // The finally block inserts it whatever way the try ends.
         ActionRecord actionRecord = new ActionRecord(sessionID, strActionName,
                  strObjectName, strObjectType, actionTimestamp,
                  "failure", null);

         try {
            XMLContainer container = createContainer(request);
            String userId = (String) container.get("userid");
            String oldPasswd = (String) container.get("oldpwd");
            String newPasswd = (String) container.get("newpwd");
            actionRecord.setObjectName(userId);

            // changing password may be disabled
            if(!"true".equals(SreeEnv.getProperty("enable.changePassword", "true"))) {
               String message = catalog.getString(
                  "viewer.changePassword.noPermission");
               actionRecord.setActionStatus("failure");
               actionRecord.setActionError(message);
               throw new Exception(message);
            }

            // The old password is verified by authenticating with it first. A null principal means
            // the credentials were rejected, and the change is refused before changePassword is
            // reached.
            DefaultTicket ticket = new DefaultTicket(userId, oldPasswd);
            Principal user = engine.authenticate(new ClientInfo(userId,
               request.getRemoteAddr()), ticket);

            if(user == null) {
               String message = catalog.getString(
                  "viewer.changePassword.incorrect");
               actionRecord.setActionStatus("failure");
               actionRecord.setActionError(message);
               throw new SRSecurityException(message);
            }

            engine.changePassword(user, newPasswd);
            actionRecord.setActionStatus("success");
            HTMLUtil.writeAJAXResult(null, response);
         }
         catch(Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
            String message = catalog.getString(
               "viewer.changePassword.failed", e.getMessage());
            HTMLUtil.writeAJAXResult(message, response);
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(message);
         }
         finally {
            actionRecord.executeInsert(auditDAO);
         }
      }

      return 3;
   }

   /**
    * process save or save as operation.
    */
   private void processSaveAs(ServiceRequest request,
      ServiceResponse response) throws Exception
   {
      String action = request.getParameter("action");

      // These three sub-actions save directly and are dispatched before any session lookup. Only a
      // request without one of these action values goes on to render the save-as dialog.
      if(action != null && action.equals("savetemplate")) {
         processSaveTemplate(request, response);
         return;
      }
      else if(action != null && action.equals("savearchive")) {
         processSaveArchive(request, response);
         return;
      }
      else if(action != null && action.equals("directSave")) {
         processSave(request, response);
         return;
      }

      // replet ID managed by the session
      RepletService repletService = RepletService.getRepletService();
      // The report ID is resolved through the session-managed replet service. An expired report
      // gets the service's expired response and the method stops. A live one is touched before the
      // dialog is built.
      String reportID = repletService.getRepletID(request, "reportID");

      if(repletService.isExpired(reportID)) {
         repletService.expiredResponse(request.getLinkURI(), response);
         return;
      }

      repletService.touch(request, reportID);

      String servletURI = request.getLinkURI();
      Hashtable context = new Hashtable();
      context.put("SERVLET", servletURI);
      context.put("SERVLET_PREF", getResourceURI(request));
      context.put("cssUrl", SreeEnv.getProperty("html.tool.dialog.css", "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss"));
      response.setContentType("text/html");
      OutputStream os = response.getOutputStream();
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF8"));
      Principal principal = request.getPrincipal();

      Catalog catalog = Catalog.getCatalog(principal);
      Catalog reportCatalog = Catalog.getCatalog(principal, Catalog.REPORT);

      // get only writable folders
      try {
         // Only folders with "rw" access are offered as targets. Root-like paths (null, "", "/" or
         // "My Reports") are translated whole with the user catalog. Other paths are split on "/",
         // each segment is translated with the report catalog, and the segments are joined again.
         // For example, "Sales/East" becomes the report-catalog text for "Sales", then "/", then
         // the text for "East".
         RepositoryEntry[] entries = engine.getFolders(principal, "rw");
         String[] paths = new String[entries.length];
         String[] pathsDisplay = new String[entries.length];

         for (int i = 0; i < entries.length; i++) {
            paths[i] = entries[i].getPath();
            pathsDisplay[i] = "";

            if ("My Reports".equals(paths[i]) || paths[i] == null
               || "/".equals(paths[i]) || "".equals(paths[i]))
            {
               pathsDisplay[i] = catalog.getString(paths[i]);
            }
            else {
               String[] assetPathArray = Tool.split(paths[i],"/");
               for(int j = 0; j < assetPathArray.length; j++) {
                  pathsDisplay[i] += (reportCatalog.getString(assetPathArray[j]));

                  if(j < assetPathArray.length - 1){
                     pathsDisplay[i] += "/";
                  }
               }
            }
         }

         context.put("repletfolder", paths);
         context.put("repletfolder.text", pathsDisplay);
         context.put("folders_list", Tool.arrayToString(paths));
      }
      catch (Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
      }

      // The ID is decoded again from the raw parameter, replacing the session-resolved value, and
      // re-encoded for the template.
      reportID = Tool.byteDecode(request.getParameter("reportID"));
      context.put("reportID", Tool.byteEncode(reportID));

      RepletContext repletCon = engine.getRepletContext(reportID);
      String layout =  repletCon.getLayout();
      Boolean isBursting = new Boolean(repletCon.isBursting());
      layout = (layout != null) ? layout:"";

      // Exactly one of the four layout flag keys is set. A null or unknown layout selects the
      // default flag.
      if(layout.equals("auto")) {
         context.put("replet.layout.auto", new Boolean(true));
      }
      else if(layout.equals("css2")) {
         context.put("replet.layout.css2", new Boolean(true));
      }
      else if(layout.equals("table")) {
         context.put("replet.layout.table", new Boolean(true));
      }
      else {
         context.put("replet.layout.default", new Boolean(true));
      }

      if(repletCon.isUserDefined()) {
         context.put("UserDefined", "true");
      }
      else {
         context.put("UserDefined", "false");
      }

      // The display name is derived in three steps: drop everything up to the last "/", blank
      // names that start with the internal analytic prefix, then cut at the first ".". For
      // example, "Finance/Q1.summary.x" becomes "Q1.summary.x" and then "Q1".
      String name = repletCon.getName();
      int index = name.lastIndexOf("/");
      name = (index < 0) ? name:name.substring(index + 1);
      name = name.startsWith("__ANALYTIC_REPORT__") ? "" : name;
      index = name.indexOf(".");
      name = (index != -1) ? name.substring(0, index) : name;
      context.put("replet.name", name);

      // get report description
      String description = repletCon.getDescription();
      context.put("replet.description", description == null ? "":description);

      // encoding
      context.put("html.character.encode", "UTF-8");

      // Any non-empty security provider sets SECURITY. Otherwise a localized notice is stored
      // under NO_SECURITY instead, and the template can branch on which key is present.
      String provider = engine.getProperty("security.provider");

      if(provider != null && !provider.equals("")) {
         context.put("SECURITY", "true");
      }
      else {
         context.put("NO_SECURITY", Catalog.getCatalog(
            request.getPrincipal()).getString("common.noSecurityProvider"));
      }

      // A selectedPath parameter sets the default folder. Without one, the folder is derived by
      // getParentpath from the report ID string, treated as a path.
      String path = request.getParameter("selectedPath");
      path = getParentpath(path, reportID);
      context.put("repletfolder.def", path);
      // With NO_ARCHIVE only the flag is set. Otherwise isTemplate is chosen in this order: an
      // entrytype parameter decides first ("archive" leaves the template option unchecked,
      // anything else checks it). Without one, the option is unchecked only when the action
      // parameter is "savingarchive".
      boolean noarchive = engine.getArchiveOption() == RepletRepository.NO_ARCHIVE;

      if(noarchive) {
         context.put("noarchive", "true");
      }
      else {
         context.put("noarchive", "false");
         String type = request.getParameter("entrytype");

         if (type != null) {
            context.put("isTemplate", ("archive".equalsIgnoreCase(type)) ?
                        "" : "checked");
         }
         else {
            if ("savingarchive".equalsIgnoreCase(action)) {
               context.put("isTemplate", "");
            }
            else {
               context.put("isTemplate", "checked");
            }
         }
      }

      // PORTLET is set only when the Dashboard component is available and dashboard.enabled is
      // "true".
      if(Tool.isComponentAvailable("Dashboard") &&
         "true".equals(SreeEnv.getProperty("dashboard.enabled", "false")))
      {
         context.put("PORTLET", "true");
      }
      else {
         context.remove("PORTLET");
      }

      // The dialog always starts with overwrite "false". The save actions later ask the client to
      // confirm an overwrite by replying with an overwrite flag.
      context.put("overwrite", "false");
      context.put("format.list", format_strs);
      context.put("isBursting", isBursting);
      String name_temp = "/fendato/sree/web/markup/replet.html";
      // The template output goes through a PrintWriter over a UTF-8 stream writer, matching the
      // encoding key put in the context. The flush before close pushes buffered output into the
      // response.
      HTMLUtil.copyTemplate(name_temp, writer, context);
      writer.flush();
      writer.close();
   }

   /**
    * Show export options.
    */
   private void processExport(ServiceRequest request,
      ServiceResponse response) throws Exception
   {
      String servletURI = request.getLinkURI();
      Hashtable context = new Hashtable();
      context.put("SERVLET", servletURI);
      context.put("url", servletURI);
      context.put("SERVLET_PREF", getResourceURI(request));
      context.put("cssUrl", SreeEnv.getProperty("html.tool.dialog.css", "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss"));
      response.setContentType("text/html");
      OutputStream os = response.getOutputStream();
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF8"));

      Principal user = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(user);

      // localize format strings
      String[] localizedStrs = new String[formatTypes.length];

      for(int i = 0; i < formatTypes.length; i++) {
         localizedStrs[i] = catalog.getString(Builder.getFormatString(formatTypes[i]));
      }

      // export.menu.options is a comma-separated list of format options. When it is empty, every
      // format whose exporter supports export is offered, in formatTypes order. Otherwise options
      // follow the listed order: names not found in formatOpts are skipped, and so are formats
      // that are found but not supported. For example, a list naming two known, supported options
      // yields exactly those two, and the first is pre-selected.
      String str = SreeEnv.getProperty("export.menu.options");
      String[] exportOptions = Tool.split(str, ',');
      String[] formatOpts = PortalService.formatOpts;
      String[] formatStrs = localizedStrs;
      ArrayList<Integer> options = new ArrayList<>();
      StringBuffer buf = new StringBuffer();

      if(exportOptions.length == 0) {
         for(int i = 0; i < formatOpts.length; i++) {
            if(Builder.getExportType(formatTypes[i]).isExportSupported()) {
               options.add(new Integer(i));
            }
         }
      }
      else {
         for(int i = 0; i < exportOptions.length; i++) {
            for(int j = 0; j < formatOpts.length; j++) {
               if(exportOptions[i].equals(formatOpts[j])) {
                  if(Builder.getExportType(formatTypes[j]).isExportSupported()) {
                     options.add(new Integer(j));
                  }

                  // The break stops at the first matching option, so each listed name adds at most
                  // one entry. A name repeated in the property is added once per occurrence.
                  break;
               }
            }
         }
      }

      // The collected indices point into the parallel formatOpts and localized arrays. The first
      // option is marked selected. An empty index list produces a menu with no options.
      for(int i = 0; i < options.size(); i++) {
         int idx = options.get(i).intValue();
         String op = formatOpts[idx];
         String opName = formatStrs[idx];
         buf.append("<option value='" + op + "'" + (i == 0? " selected":"")
            + ">" + opName + "</option>");
      }

      context.put("ExportMenus", buf);
      // Decoding and then encoding again puts the report ID in the encoded form placed in the
      // template context.
      String reportID = Tool.byteEncode(Tool.byteDecode(request.getParameter("reportID")));
      context.put("reportID", reportID);
      context.put("page", request.getParameter("page"));
      context.put("pageCnt", request.getParameter("pageCnt"));
      context.put("windowName", request.getParameter("windowName"));
      String name_template = "/fendato/sree/web/markup/export.html";
      HTMLUtil.copyTemplate(name_template, writer, context);
      writer.flush();
      writer.close();
   }

   /**
    * process save as template operation.
    */
   private void processSaveTemplate(ServiceRequest request,
                                    ServiceResponse response)
      throws Exception
   {
      // A null container means the request parameters could not be read, and the client receives a
      // plain error string.
      XMLContainer container = createContainer(request);

      if(container == null) {
         String message = "Get parameter error.";
         HTMLUtil.writeAJAXResult(message, response);
         return;
      }

      Principal principal = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(principal);
      String reportID = (String) container.get("reportID");
      // The target path comes from a report property keyed by "__REPLET__PATH__" plus the
      // requested full name, not directly from the request. The parent folder for every check
      // below is derived from that path.
      String path = ((AnalyticRepository) engine).getReportProperty(reportID,
         "__REPLET__PATH__" + (String) container.get("replet_fullname"));
      String description = (String) container.get("replet_description");
      String overwrite = (String) container.get("overwrite");
      String displaySaveas = (String) container.get("displaySaveas");
      String layout = (String) container.get("layout");
      String permission = (String) container.get("permission");
      String paramOnly = (String) container.get("paramOnly");
      String portlet = (String) container.get("portlet");
      String parentpath = getParentpath(null, path);

      // The parent folder is listed twice with type code 2: once unfiltered and once with write
      // access. These two lists and the folder's write permission decide among the four outcomes
      // below.
      RepositoryEntry[] entries =
         engine.getRepositoryEntries(parentpath, principal, null, 2);
      RepositoryEntry[] ventries =
         engine.getRepositoryEntries(parentpath, principal, "w", 2);
      Vector allPaths = new Vector();
      Vector writePaths = new Vector();

      for (int i = 0; i < entries.length; i++) {
         allPaths.add(entries[i].getPath());
      }

      for (int i = 0; i < ventries.length; i++) {
         writePaths.add(ventries[i].getPath());
      }

      boolean canWrite = engine.checkPermission(principal, parentpath, 'w');

      // Decision order: a new entry in a folder the user cannot write is refused. An existing
      // writable entry without overwrite "true" makes the client confirm, by replying with
      // overwrite "true". An existing entry the user cannot write is refused. Everything else is
      // saved.
      if(!allPaths.contains(path) &&  !canWrite) { // no permisson to save report
         String message = catalog.getString("viewer.saveas.noFolderPermission")
            + ": " + parentpath;
         HTMLUtil.writeAJAXResult(message, response);
      }
      else if(writePaths.contains(path) &&
         !"true".equals(overwrite)) {
         XMLContainer container1 = new XMLContainer();
         container1.put("overwrite", "true");
         HTMLUtil.writeAJAXResult(container1, response);
      }
      else if(!writePaths.contains(path) && allPaths.contains(path)) {
         String message = catalog.getString("viewer.saveas.noOverwritePermission")
            + ": " + path;
         HTMLUtil.writeAJAXResult(message, response);
      }
      else {
         if("true".equals(overwrite)) {
            // do nothing
         }
         else {
            // The duplicate-name check runs only when overwrite is not "true", because with
            // overwrite the existing entry is the target. Exceptions from the check are swallowed,
            // and saving continues.
            try {
               if(SUtil.isDuplicatedRepositoryPath(path, principal.getName()))
               {
                  HTMLUtil.writeAJAXResult(catalog.getString("em.viewsheet.duplicateName"), response);
                  return;
               }
            }
            catch(Exception e) {
               // ignore, continue saving
            }
         }

         // "ownPermission" becomes the own flag passed to engine.save.
         boolean own = "ownPermission".equals(permission);
         // save option flags
         int option = 1;
         option = "true".equals(overwrite) ? 2 : option;
         option = "true".equals(overwrite) && SUtil.isMyReport(path) ? 3 : option;
         option = "true".equals(paramOnly) ? 4 : option;
         option = "true".equals(portlet) ? option | 8 : option;
         // The save runs on DHTMLService's engine, which shadows the field here. The permission
         // checks above used the field's engine.
         AnalyticRepository engine = DHTMLService.getDHTMLService().getEngine();
         AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
         String sessionID =  (principal == null) ?
                           XSessionService.createSessionID("usr_", path) :
                           ((XPrincipal) principal).getSessionID();
         String strActionName = "create";
         String strObjectName = path;
         String strObjectType = "report";
         Date actionTimestamp = new Date(System.currentTimeMillis());
         ActionRecord actionRecord = new ActionRecord(sessionID, strActionName,
                  strObjectName, strObjectType, actionTimestamp,
                  "failure", null);

         // Both a false return and an exception from save are reported to the client and marked as
         // failure in the audit record. The record is inserted after this block.
         try {
            if(!engine.save(principal, reportID, path, null, description,
               layout, option, own))
            {
               String message = catalog.getString("viewer.common.saveReportFail");
               actionRecord.setActionStatus("failure");
               actionRecord.setActionError(message);
               HTMLUtil.writeAJAXResult(message, response);
            }
            else {
               actionRecord.setActionStatus("success");
               HTMLUtil.writeAJAXResult(null, response);
            }
         }
         catch(Exception e) {
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(e.getMessage());
            HTMLUtil.writeAJAXResult(e, response);
         }

         // One record is inserted per save attempt. The refusals, confirmation prompt and
         // duplicate-name reply above create no record.
         actionRecord.executeInsert(auditDAO);
      }
   }

   /**
    * process save in archive operation.
    */
   private void processSaveArchive(ServiceRequest request,
                                   ServiceResponse response)
      throws Exception
   {
      XMLContainer container = createContainer(request);

      if(container == null) {
         String message = "Get parameter error.";
         HTMLUtil.writeAJAXResult(message, response);
         return;
      }

      String reportID = (String) container.get("reportID");
      String name = (String) container.get("path");
      String parentpath = getParentpath(null, name);
      String permission_type = (String) container.get("permission");
      Principal principal = request.getPrincipal();
      // archivefmt is an index into format_strs, which getFormat turns into a descriptor's format
      // code. A non-numeric or out-of-range value throws out of this method.
      int format = getFormat(Integer.parseInt((String) container.get("archivefmt")));
      String label = (String) container.get("comment");
      String rule_type = (String) container.get("ruletype");
      String rule_expr = (String) container.get("ruledata");
      Permission permission = null;
      ArchiveRule rule = null;

      // With "ownPermission", read, write and delete access are limited to the current user's
      // name. Otherwise permission stays null.
      if("ownPermission".equalsIgnoreCase(permission_type)) {
         permission = new Permission();
         String owner = principal.getName();
         permission.setReadUsers(new String[] { owner });
         permission.setWriteUsers(new String[] { owner });
         permission.setDeleteUsers(new String[] { owner });
      }

      // For "version", ruledata is parsed as one integer. "age" and "date" expect three
      // dash-separated integers. "date" passes the middle number minus one, while "age" passes it
      // unchanged; for example, "1-2-3" gives AgeArchiveRule(1, 2, 3). Any other rule type leaves
      // rule null.
      if("version".equalsIgnoreCase(rule_type)) {
         rule = new VersionArchiveRule(Integer.parseInt(rule_expr));
      }
      else if("age".equalsIgnoreCase(rule_type) ||
              "date".equalsIgnoreCase(rule_type)) {
         String[] vals = Tool.split(rule_expr, "-");
         int yr = Integer.parseInt(vals[0]);
         int month = Integer.parseInt(vals[1]);
         int day = Integer.parseInt(vals[2]);

         if("date".equalsIgnoreCase(rule_type)) {
            rule = new DateArchiveRule(yr, month - 1, day);
         }
         else {
            rule = new AgeArchiveRule(yr, month, day);
         }
      }

      // Writable entries of type code 4 are keyed by their exact path. All entries are stored
      // uppercased, so the existence tests below ignore case while the writability tests are
      // exact.
      RepositoryEntry[] vpaths =
         engine.getRepositoryEntries(parentpath, principal, "w", 4);
      RepositoryEntry[] paths =
         engine.getRepositoryEntries(parentpath, principal, null, 4);
      Hashtable writePaths = new Hashtable();
      Vector vallpaths = new Vector();
      // A leading "/" is stripped, and the name is mapped through the report property in the same
      // way as for templates. The variable overwrite is borrowed for this step and reassigned to
      // the overwrite flag further down.
      String overwrite = name.startsWith("/") ? name.substring(1,
         name.length()) : name;
      name = ((AnalyticRepository) engine).getReportProperty(reportID,
         "__REPLET__PATH__" + overwrite);

      // The suffix is the file type of the chosen format's descriptor. Every check below, and the
      // stored name, uses name + "." + suffix.
      String suffix = getFiletype(format);

      for (int i = 0; i < vpaths.length; i++) {
         writePaths.put(vpaths[i].getPath(), vpaths[i]);
      }

      for (int i = 0; i < paths.length; i++) {
         vallpaths.add(paths[i].getPath().toUpperCase());
      }

      overwrite = (String) container.get("overwrite");
      String displaySaveas = (String) container.get("displaySaveas");
      boolean f = engine.checkPermission(principal, parentpath, 'w');
      String message;
      Catalog catalog = Catalog.getCatalog(principal);
      AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
      String sessionID = (principal == null) ?
                           XSessionService.createSessionID("usr_", name + "." + suffix) :
                           ((XPrincipal) principal).getSessionID();
      String strActionName = "create";
      String strObjectName = name + "." + suffix;
      String strObjectType = "report";
      Date actionTimestamp = new Date(System.currentTimeMillis());
      ActionRecord actionRecord = new ActionRecord(sessionID, strActionName,
               strObjectName, strObjectType, actionTimestamp,
               "failure", null);

      try {
         // This follows the same ladder as templates, except that the overwrite prompt is skipped
         // under VERSIONED_ARCHIVE. There an existing writable entry falls through to the save
         // branch, after a duplicate check when overwrite is not "true".
         if(!vallpaths.contains((name + "." + suffix).toUpperCase()) && !f) {
            message = catalog.getString("viewer.saveas.noFolderPermission") + ": '" +
               parentpath + "' .";
            HTMLUtil.writeAJAXResult(message, response);
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(message);
         }
         else if(writePaths.containsKey(name + "." + suffix) &&
            !"true".equalsIgnoreCase(overwrite) &&
            engine.getArchiveOption() != RepletRepository.VERSIONED_ARCHIVE)
         {
            XMLContainer container1 = new XMLContainer();
            container1.put("overwrite", "true");
            HTMLUtil.writeAJAXResult(container1, response);
            // Nulling the record skips the audit for a confirmation prompt, since the finally
            // block inserts only a non-null record.
            actionRecord = null;
         } // no write permission
         else if(vallpaths.contains((name + "." + suffix).toUpperCase()) &&
            !writePaths.containsKey(name + "." + suffix))
         {
            message = catalog.getString("viewer.saveas.noOverwritePermission") +
               ": '" + name + "." + suffix + "'.";
            HTMLUtil.writeAJAXResult(message, response);
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(message);
         }
         else {
            if(!"true".equalsIgnoreCase(overwrite) &&
               SUtil.isDuplicatedRepositoryPath(name + "." + suffix,
               principal.getName(), 4))
            {
               message = catalog.getString("em.schedule.action.dupFolder");
               HTMLUtil.writeAJAXResult(message, response);
               actionRecord.setActionStatus("failure");
               actionRecord.setActionError(message);
            }
            else {
               name = name + "." + suffix;
               engine.saveInArchive(reportID, name, format, permission, rule, label);
               HTMLUtil.writeAJAXResult(null, response);
               actionRecord.setActionStatus("success");
            }
         }
      }
      catch(Exception ex) {
         actionRecord.setActionStatus("failure");
         actionRecord.setActionError(ex.getMessage());
         throw ex;
      }
      finally {
         if(actionRecord != null && auditDAO != null) {
            actionRecord.executeInsert(auditDAO);
         }
      }
   }

   /**
    * process select path to save as template/archive.
    */
   public void processSelectEntries(ServiceRequest request,
                                    ServiceResponse response,
                                    RepletRepository engine, String servletURI)
      throws Exception
   {
      // Lists the names of writable entries under the given path for the browse dialog. "template"
      // lists type code 2 and "archive" lists type code 4; any other type throws.
      String entrypath = Tool.byteDecode(request.getParameter("path"));
      String entrytype = request.getParameter("type");
      Principal principal = request.getPrincipal();
      Vector addreportlist = new Vector();
      StringBuffer afmts = new StringBuffer();

      if ("template".equalsIgnoreCase(entrytype)) {
         RepositoryEntry[] entries = engine.getRepositoryEntries
            (entrypath, principal, "w", 2);

         for (int x = 0; x < entries.length; x++) {
            addreportlist.add(entries[x].getName());
         }
      }
      else if ("archive".equalsIgnoreCase(entrytype)) {
         RepositoryEntry[] entries = engine.getRepositoryEntries
            (entrypath, principal, "w", 4);
         ReportDataDescriptor[] ds = ReportDataDescriptor.getDescriptors();
         Hashtable fmtIdxs = new Hashtable();
         // fmtstr is the index of the chosen format in format_strs. Its label selects the first
         // descriptor with that label, and that descriptor's file type becomes suffix, which stays
         // null when no label matches.
         String afmtstr = Tool.byteDecode(request.getParameter("fmtstr"));
         String lb = format_strs[Integer.parseInt(afmtstr)];
         String suffix = null;

         // Builds a reverse map from each label to its index, as a string, for the afmts entries
         // below.
         for (int j = 0; j < format_strs.length; j++) {
            fmtIdxs.put(format_strs[j], String.valueOf(j));
         }

         for (int j = 0; j < ds.length; j++) {
            if (ds[j].label.equals(lb)) {
               suffix = ds[j].type;
               break;
            }
         }

         // afmts gets one "name|index-" chunk per archive entry whose file type is not "srb". The
         // index belongs to the first descriptor whose type equals the entry's file type. When
         // that type equals the chosen suffix, the chosen label's index is used instead. For
         // example, two entries give "A|i-B|j-". An entry with no matching descriptor gives "A|-".
         // A matching label absent from format_strs appends the text "null".
         for (int x = 0; x < entries.length; x++) {
            // The cast relies on archive listings returning ArchiveEntry objects.
            ArchiveEntry entry = (ArchiveEntry) entries[x];
            entry.getPath();

            if (!entry.getFileType().equals("srb")) {
               addreportlist.add(entry.getName());
               afmts.append(entry.getName());
               afmts.append("|");

               for (int y = 0; y < ds.length; y++) {
                  if (!ds[y].type.equals(entry.getFileType())) {
                     continue;
                  }

                  if (suffix != null && suffix.equals(entry.getFileType())) {
                     afmts.append(((String) fmtIdxs.get(lb)));
                  }
                  else {
                     afmts.append(((String) fmtIdxs.get(ds[y].label)));
                  }

                  break;
               }

               afmts.append("-");
            }
         }
      }
      else {
         throw new Exception("entry type is not correct.");
      }

      // The Vector is copied into an array for the template's report.list key.
      String[] reportlist = new String[addreportlist.size()];
      addreportlist.copyInto(reportlist);

      Hashtable context = new Hashtable();
      context.put("SERVLET", servletURI);
      context.put("SERVLET_PREF", getResourceURI(request));
      response.setContentType("text/html");
      OutputStream os = response.getOutputStream();
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(os, "UTF8"));
      String name_template = "/fendato/sree/web/markup/entry_select_path.html";
      context.put("report.list", reportlist);
      context.put("selectedPath", Tool.byteEncode(entrypath));
      context.put("reportID", request.getParameter("reportID"));
      context.put("entrytype", entrytype);
      context.put("afmts", Tool.byteEncode(afmts.toString()));
      context.put("cssUrl", SreeEnv.getProperty("html.tool.dialog.css", "%2Ffendato%2Fsree%2Finternal%2Fmarkup%2Fdefault%2Ecss"));
      HTMLUtil.copyTemplate(name_template, writer, context);
      writer.flush();
      writer.close();
   }

   /**
    * Process save operation.
    */
   private void processSave(ServiceRequest request,
                           ServiceResponse response)
      throws Exception
   {
      // Saves the current report back in place: the path, name, description and layout are passed
      // as null, the option starts at 3, and own is true.
      XMLContainer container = createContainer(request);

      if(container == null) {
         String message = "Get parameter error.";
         HTMLUtil.writeAJAXResult(message, response);
         return;
      }

      Principal principal = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(principal);
      String reportID = (String) container.get("reportID");
      AnalyticRepository engine = DHTMLService.getDHTMLService().getEngine();
      int option = 3;
      // The path is read from the field engine's replet context, while the save itself runs on
      // DHTMLService's engine.
      String path = this.engine.getRepletContext(reportID).getName();
      // The global registry is consulted first. When the path is not a replet there, the user's
      // registry is used, which may be null, so the portlet test guards against that. A portlet
      // raises the option to 3|8 = 11.
      RepletRegistry registry = RepletRegistry.getRegistry();

      if(!registry.isReplet(path)) {
         registry = RepletRegistry.getRegistry(request.getPrincipal().getName());
      }

      if(registry != null && registry.isPortlet(path)) {
         option = option | 8;
      }

      AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
      // The audit entry records an "edit" of the report path, starting as failure and inserted
      // after the save attempt.
      String sessionID =
                  (principal == null) ? XSessionService.createSessionID("usr_", path) :
                  ((XPrincipal) principal).getSessionID();
      String strActionName = "edit";
      String strObjectName = path;
      String strObjectType = "report";
      Date actionTimestamp = new Date(System.currentTimeMillis());
      ActionRecord actionRecord = new ActionRecord(sessionID, strActionName,
              strObjectName, strObjectType, actionTimestamp,
              "failure", null);

      try {
         if(!engine.save(request.getPrincipal(), reportID, null, null, null, null, option, true)) {
            String message = catalog.getString("viewer.common.saveReportFail");
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(message);
            HTMLUtil.writeAJAXResult(message, response);
         }
         else {
            actionRecord.setActionStatus("success");
            HTMLUtil.writeAJAXResult(null, response);
         }
      }
      catch (Exception e) {
         actionRecord.setActionStatus("failure");
         actionRecord.setActionError(e.getMessage());
         HTMLUtil.writeAJAXResult(e, response);
      }

      actionRecord.executeInsert(auditDAO);
   }

   /**
    * Process organize .
    */
   private void processOrganize(ServiceRequest request,
      ServiceResponse response, AnalyticRepository engine, String servletURI)
      throws Exception
   {
      // The same context is handed to each organize page, so the servlet keys, op and encoding set
      // here reach every template.
      Hashtable context = new Hashtable();
      context.put("SERVLET", servletURI);
      context.put("SERVLET_PREF", getResourceURI(request));
      String op = request.getParameter("op");
      context.put("op", op);
      context.put("html.character.encode", SreeEnv.getProperty(
         "html.character.encode", "UTF-8"));

      // "organizetree" has no underscore to split, so it goes straight to the bottom page.
      if(op.equalsIgnoreCase("organizetree")) {
         showOrganizeBottom(request, response, engine, context);
         return;
      }

      response.setContentType("text/html");
      // The op is split at its first underscore: "portal_organize_renamesave" gives type "portal"
      // and action "organize_renamesave". processRequest routes here only ops starting with
      // "portal_organize", so the underscore is present. Unmatched actions, such as "organize" or
      // "organize_content", leave the response with only its content type set.
      int subIdx = op.indexOf('_');
      String type = op.substring(0, subIdx);
      String action = op.substring(subIdx + 1);

      if (type == null || action == null) {
         Catalog catalog = Catalog.getCatalog(request.getPrincipal());
         HTMLUtil.showError(catalog.getString("viewer.portalHandler.actionOpError"), response);
         return;
      }

      if (action.equalsIgnoreCase("organize_bottompage")) {
         showOrganizeBottom(request, response, engine, context);
      }
      else if (action.equalsIgnoreCase("organize_deletesave")) {
         processDeleteSave(request, response, engine, context);
      }
      else if (action.equalsIgnoreCase("organize_renamepage")) {
         processRenamePage(request, response, context);
      }
      else if (action.equalsIgnoreCase("organize_renamesave")) {
         processRenameSave(request, response,  engine, context);
      }
      else if (action.equalsIgnoreCase("organize_changefolderpage")) {
         processChangeFolderPage(request, response, engine, context);
      }
      else if (action.equalsIgnoreCase("organize_changefoldersave")) {
         processChangeFolderSave(request, response, engine, context);
      }
      else if (action.equalsIgnoreCase("organize_warning")) {
         processShowWarning(request, response, context);
      }
   }

   private void processShowWarning(ServiceRequest request, ServiceResponse response,
      Hashtable context) throws IOException, RepletException
   {
      // The warning page receives the session ID and servlet URI so its links post back to this
      // servlet.
      context.put("sessionID", HTMLUtil.getSessionID(request));
      context.put("SERVLET", request.getLinkURI());
      PrintWriter writer = getWriter(response);
      String name = "/fendato/sree/web/organizeWarning.html";
      HTMLUtil.copyTemplate(name, writer, context);
      writer.flush();
      writer.close();
   }

   private void showOrganizeBottom(ServiceRequest request, ServiceResponse response,
      RepletRepository engine, Hashtable context) throws Exception
   {
      response.setContentType("text/html");
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      // The close image URL is built from the configured buttonset folder and served through this
      // servlet's Resource op.
      String buttonsetPath = SreeEnv.getProperty("repository.buttonset",
         "/fendato/sree/web/images/buttonsets/");
      String delstr = "<a id=\"delete\" href=\"javascript: deleteNode();\">" +
          catalog.getString("Delete") + "</a>";
      String changefolderstr = "<a id=\"changefolder\" href=\"javascript: changefolder();\">" +
         catalog.getString("Change Folder") + "</a>";
      String renamestr = "<a id=\"rename\" href=\"javascript: rename();\">" +
         catalog.getString("Rename") + "</a>";
      context.put("sessionID", HTMLUtil.getSessionID(request));
      String temp = request.getLinkURI() + "?op=Resource&name=" +
         Tool.encodeURL(buttonsetPath + "close.gif");
      context.put("close.img.src", temp);
      context.put("welcomePage", request.getLinkURI() + "?op=" + "portal_portalWelcome");
      String path = Tool.byteDecode(request.getParameter("name"));
      // A missing entrytype becomes -1. A present but non-numeric value makes parseInt throw.
      int type = request.getParameter("entrytype") == null ? -1 : Integer.parseInt(request.getParameter("entrytype"));
      String scope = Tool.byteDecode(request.getParameter("scope"));

      // Links are offered only when supportedop and name are both given. "D" adds delete when
      // delete permission holds. "R" and "C" each need both write and delete permission. Type 64
      // entries with scope "user" are granted both permissions without the repository check.
      if(request.getParameter("supportedop") != null && path != null) {
         String op = request.getParameter("supportedop");
         boolean permission_del = engine.checkPermission(request.getPrincipal(),
            path, 'd');
         boolean permission_w = engine.checkPermission(request.getPrincipal(),
            path, 'w');

         if(type == 64 && "user".equals(scope)) {
            permission_del = true;
            permission_w = true;
         }

         if(op.indexOf("D") > -1 && permission_del) {
            context.put("delete", delstr);
         }

         if(op.indexOf("R") > -1 && permission_w && permission_del) {
            context.put("rename", renamestr);
         }

         if(op.indexOf("C") > -1 && permission_w && permission_del) {
            context.put("changefolder", changefolderstr);
         }
      }

      // Node details are filled only when entrytype is non-empty and a name is present. Otherwise
      // the page is rendered without them.
      if(request.getParameter("entrytype") != null &&
         !request.getParameter("entrytype").equals("") &&
         request.getParameter("name") != null)
      {
         path = Tool.byteDecode(request.getParameter("name"));
         String showPath;

         // showPath is the last segment when a "/" appears after the first character:
         // "Sales/East/Summary" gives "Summary". "/Summary" stays whole, because its first "/" is
         // at position 0.
         if(path.indexOf("/") > 0 && path.lastIndexOf("/") < path.length()) {
            showPath = path.substring(path.lastIndexOf("/") + 1, path.length());
         }
         else {
            showPath = path;
         }

         // Type codes map to page labels, and code 64 is further split by snapshot "true". Codes
         // not listed set no Type key.
         if(Integer.parseInt(request.getParameter("entrytype")) == 2) {
            context.put("Type", "REPLET");
         }
         else if(Integer.parseInt(request.getParameter("entrytype")) == 1) {
            context.put("Type", "FOLDER");
         }
         else if(Integer.parseInt(request.getParameter("entrytype")) == 4) {
            context.put("Type", "ARCHIVE");
         }
         else if(Integer.parseInt(request.getParameter("entrytype")) == 64) {
            String snapshot = request.getParameter("snapshot");

            if(snapshot != null) {
               context.put("snapshot", snapshot);
            }

            if(request.getParameter("scope") != null) {
               context.put("scope", request.getParameter("scope"));
            }

            if(request.getParameter("user") != null) {
               context.put("user", Tool.byteDecode(request.getParameter("user")));
            }

            if("true".equals(snapshot)) {
               context.put("Type", "SNAPSHOT");
            }
            else {
               context.put("Type", "VIEWSHEET");
            }
         }
         else if(Integer.parseInt(request.getParameter("entrytype")) == 12)
         {
            context.put("Type", "COMPOSITE ARCHIVE");
         }
         else if(Integer.parseInt(request.getParameter("entrytype")) == -1) {
            context.put("Type", "ALERT");
         }

         if(request.getParameter("versioned") != null) {
            context.put("entryversioned", request.getParameter("versioned"));
         }
         if(request.getParameter("version") != null) {
            context.put("entryversion", request.getParameter("version"));
         }

         context.put("nodeType", Tool.byteDecode(request.getParameter("entrytype")));
         context.put("nodeName", path);
         context.put("showName", showPath);
         context.put("NOTNULL", "NOTNULL");
      }

      PrintWriter writer = getWriter(response);
      String name = "/fendato/sree/web/organizeOperation.html";
      HTMLUtil.copyTemplate(name, writer, context);

      writer.flush();
      writer.close();
   }

   private void processRenamePage(ServiceRequest request,
      ServiceResponse response, Hashtable context) throws IOException,
      RepletException
   {
      context.put("servlet", request.getLinkURI());
      context.put("sessionID", HTMLUtil.getSessionID(request));

      if(request.getParameter("entrytype") != null && request.getParameter("name") != null) {
         String path = Tool.byteDecode(request.getParameter("name"));
         context.put("renameName", path);
         context.put("entrytype", request.getParameter("entrytype"));

         if(request.getParameter("snapshot") != null) {
            context.put("snapshot", request.getParameter("snapshot"));
         }

         if(request.getParameter("scope") != null) {
            context.put("scope", request.getParameter("scope"));
         }

         if(request.getParameter("user") != null) {
            context.put("user", Tool.byteDecode(request.getParameter("user")));
         }

         // A path with a "/" after its first character splits into folderName, which keeps the
         // trailing "/", and the last segment. For example, "Sales/Monthly.pdf" gives folderName
         // "Sales/", and for types 12 and 4 also showName "Monthly" and suffix ".pdf". Other types
         // show the whole last segment.
         if(path.lastIndexOf("/")>0 && path.lastIndexOf("/") < path.length()){
            String folderName = path.substring(0,path.lastIndexOf("/")+1);
            String rpt = path.substring(path.lastIndexOf("/")+1, path.length());
            context.put("folderName", folderName);

            if(12 == Integer.parseInt(
               request.getParameter("entrytype")) || 4 == Integer.parseInt(request.getParameter("entrytype")))
            {
               // The split is at the first ".", so "A.b.c" gives showName "A" and suffix ".b.c".
               // An archive name with no "." after its first character sets no showName.
               if(rpt.indexOf(".") > 0 && rpt.indexOf(".") < rpt.length()) {
                  context.put("showName", rpt.substring(0, rpt.indexOf(".")));
                  context.put("suffix", rpt.substring(rpt.indexOf("."), rpt.length()));
               }
            }
            else {
               context.put("showName", rpt);
            }
         }
         else if(12 == Integer.parseInt(
            request.getParameter("entrytype")) || 4 == Integer.parseInt(request.getParameter("entrytype")))
         {
            if(path.indexOf(".") > 0 && path.indexOf(".") < path.length()) {
               context.put("showName", path.substring(0, path.indexOf(".")));
               context.put("suffix", path.substring(path.indexOf("."), path.length()));
            }
         }
         else {
            context.put("showName", path);
         }
      }

      if(request.getParameter("entryversioned") != null) {
         context.put("entryversioned", Tool.byteDecode(request.getParameter("entryversioned")));
      }

      if(request.getParameter("entryversion") != null) {
         context.put("entryversion", Tool.byteDecode(request.getParameter("entryversion")));
      }

      PrintWriter writer = getWriter(response);
      String name = "/fendato/sree/web/organizeRenamePage.html";
      HTMLUtil.copyTemplate(name, writer, context);

      writer.flush();
      writer.close();
   }

   private void processRenameSave(ServiceRequest request,
      ServiceResponse response, RepletRepository engine, Hashtable context)
      throws IOException, RemoteException, RepletException
   {
      XMLContainer container = createContainer(request);
      Principal principal = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(principal);

      if(container == null) {
         String message = "Get parameter error.";
         HTMLUtil.writeAJAXResult(message, response);
         return;
      }

      String newName = (String) container.get("newName");
      String entryName = (String) container.get("entryPath");
      String entrytype = (String) container.get("entrytype");
      boolean force = "true".equals(container.get("force"));
      // The entry object is built from the container's entry fields by getEntry, which parses
      // entrytype as an integer.
      Object entry = getEntry(container);

      // When entrytype is empty or the name is unchanged, nothing is renamed and an empty success
      // is returned.
      if(entrytype != null && !entrytype.equals("") &&
         !newName.equals(entryName))
      {
         // "My Reports" is refused as a new name with a localized message.
         if(newName.equals("My Reports")) {
            HTMLUtil.writeAJAXResult(catalog.getString(
               "em.repletFolderName.rename"), response);
            return;
         }

         // new name duplicated in the same folder.
         int entryType = (entry instanceof AssetEntry) ? 64 : -1;

         if(SUtil.isDuplicatedRepositoryPath(newName, principal.getName(), entryType)) {
            HTMLUtil.writeAJAXResult(
               catalog.getString("em.schedule.action.dupFolder"), response);
            return;
         }

         AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
         String sessionID =
                  (principal == null) ? XSessionService.createSessionID("usr_", entryName) :
                  ((XPrincipal) principal).getSessionID();
         String strActionName = "rename";
         // Asset entries are audited by description, as "snapshot" or "view". Other entries are
         // audited by path, as "report".
         String strObjectName =
                 (entry instanceof AssetEntry) ? ((AssetEntry) entry).getDescription() : entryName;
         String strObjectType = (entry instanceof AssetEntry) ? (((AssetEntry) entry).isVSSnapshot() ?
                 "snapshot" : "view")
                 : "report";
         Date actionTimestamp = new Date(System.currentTimeMillis());
         ActionRecord actionRecord = new ActionRecord(sessionID, strActionName, strObjectName,
                 strObjectType, actionTimestamp, "failure", null);
         String renameTarget = newName;

         try {
            // check write permission
            if(!SUtil.checkPermission(principal, entry, engine, 'w')) {
               actionRecord.setActionStatus("failure");
               actionRecord.setActionError("Write access denied: " + strObjectName +
                      ", Target Entry: " + renameTarget);
               throw new RemoteException(catalog.getString(
                  "common.composition.writeAuthority", strObjectName));
            }

            if(entry instanceof RepositoryEntry) {
               engine.renameRepositoryEntry((RepositoryEntry) entry,
                  newName, principal);
            }
            // rename viewsheet or snapshot
            else if(entry instanceof AssetEntry) {
               // The renamed asset keeps the old scope, type and user plus copied properties. It
               // is checked for duplicates only when it differs from the old entry, and
               // changeSheet receives the container's force flag. renameTarget then becomes the
               // new description for the audit text.
               AssetEntry oassetEntry = (AssetEntry) entry;
               AssetEntry assetEntry = new AssetEntry(oassetEntry.getScope(),
                  oassetEntry.getType(), newName, oassetEntry.getUser());
               assetEntry.copyProperties(oassetEntry);
               AssetRepository assetRepository = AssetUtil.getAssetRepository(false);

               if(!assetEntry.equals(oassetEntry)
                     && SUtil.isDuplicatedEntry(assetRepository, assetEntry))
               {
                  HTMLUtil.writeAJAXResult(Catalog.getCatalog().getString(
                        "common.composition.duplicateName"), response);
                  return;
               }

               AssetUtil.getAssetRepository(false).changeSheet(
                  oassetEntry, assetEntry, principal, force);
               renameTarget = assetEntry.getDescription();
            }

            actionRecord.setActionStatus("success");
            actionRecord.setActionError("Target Entry: " + renameTarget);
            HTMLUtil.writeAJAXResult(null, response);
         }
         catch (Exception e) {
            // A ConfirmException sends its message back as a "confirm" reply. The record is
            // cleared so that no audit entry is written for the prompt.
            if(e instanceof ConfirmException) {
               XMLContainer confirmContainer = new XMLContainer();
               confirmContainer.put("confirm", e.getMessage());
               actionRecord = null;
               HTMLUtil.writeAJAXResult(confirmContainer, response);
               return;
            }

            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(e.getMessage() +
                  ", Target Entry: " + renameTarget);
            SreeLog.print(e, SreeLog.ERROR);
            HTMLUtil.writeAJAXResult(e, response);
         }
         finally {
            // A failure while inserting the audit record is only logged, so it does not replace
            // the reply already written.
            try {
               if (actionRecord != null) {
                  actionRecord.executeInsert(auditDAO);
               }
            }
            catch (Exception ex) {
               SreeLog.print(ex, SreeLog.ERROR);
            }
         }
      }
      else {
         HTMLUtil.writeAJAXResult(null, response);
      }
   }

   private void processChangeFolderPage(ServiceRequest request,
      ServiceResponse response, AnalyticRepository engine, Hashtable context)
      throws IOException, RepletException
   {
      try {
         // The current folder is taken from the decoded name, and the candidate targets are all
         // folders the user can read and write.
         String oldFolderName =
            SUtil.getFolder(Tool.byteDecode(request.getParameter("name")));
         Vector newFolders = new Vector();
         RepositoryEntry[] entries = engine.getFolders(
            request.getPrincipal(), "rw");

         for(int i = 0; i < entries.length; i++) {
            // The cast relies on getFolders returning RepletFolderEntry objects.
            RepletFolderEntry entry = (RepletFolderEntry) entries[i];

            // A folder is excluded when it is the current folder, a My Reports path, or a file
            // folder. When the moved entry is a folder (type 1), any folder whose path starts with
            // the moved folder's path is also excluded, so a folder cannot move into itself or
            // below itself.
            if(!entry.getPath().equals(oldFolderName)
               && !SUtil.isMyReport(entry.getPath()) && !entry.isFileFolder()
               && !(request.getParameter("name") != null //cannot move folder to itself
               && request.getParameter("entrytype") != null && 1 ==
               Integer.parseInt(request.getParameter("entrytype")) &&
                  (entry.getPath()).indexOf(Tool.byteDecode(request.getParameter("name"))) == 0))
            {
               newFolders.add(entry.getPath());
            }
         }

         context.put("oldFolder", oldFolderName);
         context.put("entryName", Tool.byteDecode(request.getParameter("name")));
         context.put("entrytype", Tool.byteDecode(request.getParameter("entrytype")));
         context.put("servlet", request.getLinkURI());
         context.put("sessionID", HTMLUtil.getSessionID(request));
         // The template reads the folder list under this exact key spelling.
         context.put("portal_organizeForler", newFolders);

         if(request.getParameter("snapshot") != null) {
            context.put("snapshot", request.getParameter("snapshot"));
         }

         if(request.getParameter("scope") != null) {
            context.put("scope", request.getParameter("scope"));
         }

         if(request.getParameter("user") != null) {
            context.put("user", Tool.byteDecode(request.getParameter("user")));
         }

         if(request.getParameter("entryversioned") != null) {
            context.put("entryversioned", Tool.byteDecode(request.getParameter("entryversioned")));
         }

         if(request.getParameter("entryversion") != null) {
            context.put("entryversion", Tool.byteDecode(request.getParameter("entryversion")));
         }

         PrintWriter writer = getWriter(response);
         String name = "/fendato/sree/web/organizeChangeFolder.html";
         HTMLUtil.copyTemplate(name, writer, context);
         writer.flush();
         writer.close();
      }
      catch (Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         // Any failure building the page is logged and rethrown as a RepletException.
         throw new RepletException(e);
      }
   }

   private void processChangeFolderSave(ServiceRequest request,
                                        ServiceResponse response,
                                        AnalyticRepository engine,
                                        Hashtable context)
      throws IOException, RepletException
   {
      XMLContainer container = createContainer(request);
      Principal principal = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(principal);

      if(container == null) {
         String message = "Get parameter error.";
         HTMLUtil.writeAJAXResult(message, response);
         return;
      }

      Object entry = getEntry(container);
      String entryName = (String) container.get("entryPath");
      String newFolder = (String) container.get("newFolder");
      String entrytype = (String) container.get("entrytype");
      boolean force = "true".equals(container.get("force"));

      // Moving an entry whose last path segment is "My Reports" to the root is refused with a
      // localized message.
      if(newFolder.equals("/") &&
         entryName.indexOf("/") > -1 &&
         entryName.substring(entryName.lastIndexOf("/") + 1).
         equals("My Reports"))
      {
         HTMLUtil.writeAJAXResult(catalog.getString(
            "em.repletFolderName.changeFolder"), response);
         return;
      }

      try {
         // The target path keeps only the entry's last segment: "A/B/Report" moved to "C" gives
         // "C/Report", and moved to "/" gives "Report". Errors from the duplicate check are logged
         // and rethrown as RemoteException before any audit record exists.
         String entryname = entryName;
         int sepidx = entryname.lastIndexOf("/");
         entryname = (sepidx >= 0) ? entryname.substring(sepidx + 1) : entryname;
         entryname = "/".equals(newFolder) ? entryname : newFolder + "/" + entryname;

         // new name duplicated in the same folder.
         if(SUtil.isDuplicatedRepositoryPath(entryname, principal.getName())) {
            HTMLUtil.writeAJAXResult(
               catalog.getString("em.schedule.action.dupFolder"), response);
            return;
         }
      }
      catch(Exception e) {
         SreeLog.print(e, SreeLog.ERROR);
         throw new RemoteException(e.getMessage());
      }

      AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
      String sessionID = (principal == null) ? XSessionService.createSessionID("usr_", entryName) :
         ((XPrincipal) principal).getSessionID();
      String strActionName = "move";
      String strObjectName =
              (entry instanceof AssetEntry) ? ((AssetEntry) entry).getDescription() : entryName;
      String strObjectType = (entry instanceof AssetEntry) ? (((AssetEntry) entry).isVSSnapshot() ?
              "snapshot" : "view")
              : "report";
      Date actionTimestamp = new Date(System.currentTimeMillis());
      ActionRecord actionRecord = new ActionRecord(sessionID, strActionName, strObjectName,
              strObjectType, actionTimestamp, "failure", null);

      try {
         // Both the entry and the target folder must be writable. Each denial is set on the record
         // and thrown, and the catch turns it into the failure reply.
         if(entrytype != null && !entrytype.equals("")) {
            if(!SUtil.checkPermission(principal, entry, engine, 'w')) {
               actionRecord.setActionStatus("failure");
               actionRecord.setActionError("Write access denied: " + strObjectName +
                        ", move to folder: " + newFolder);
               throw new RemoteException(catalog.getString(
                  "common.composition.writeAuthority", strObjectName));
            }

            if(!engine.checkPermission(principal, newFolder, 'w')) {
               actionRecord.setActionStatus("failure");
               actionRecord.setActionError("Write access denied: " + newFolder);
               throw new RemoteException(catalog.getString(
                  "common.composition.writeAuthority", newFolder));
            }

            String changeResult = "";

            if(entry instanceof RepositoryEntry) {
               engine.changeFolder((RepositoryEntry) entry, newFolder, principal);
               // changeResult records the new path for the audit text, with no separator added at
               // the root.
               changeResult = "/".equals(newFolder) ? ((RepositoryEntry) entry).getName() :
                       (newFolder + "/" + ((RepositoryEntry) entry).getName());
            }
            // move viewsheet or snapshot
            else if(entry instanceof AssetEntry) {
               AssetEntry oassetEntry = (AssetEntry) entry;
               AssetRepository assetRepository = AssetUtil.getAssetRepository(false);
               String newName = newFolder.equals("/") ? oassetEntry.getName() : newFolder + "/" +
                  oassetEntry.getName();

               AssetEntry assetEntry = new AssetEntry(oassetEntry.getScope(),
                  oassetEntry.getType(), newName, oassetEntry.getUser());

               // For viewsheets, the onReport flag is copied onto the old entry's properties
               // before copyProperties, so the new entry keeps it. Snapshots skip loading the
               // sheet.
               if(!oassetEntry.isVSSnapshot()) {
                  Viewsheet vs = (Viewsheet) assetRepository.getSheet(oassetEntry, principal, false, false);

                  // if the viewsheet is on a report, keep the onReport property
                  // so it is copied to the new entry
                  boolean flag = vs.getViewsheetInfo().isOnReport();

                  if(flag) {
                     oassetEntry.setProperty("onReport", flag + "");
                  }
               }

               assetEntry.copyProperties(oassetEntry);

               // A duplicate target is refused only when the new entry differs from the old one.
               if(!assetEntry.equals(entry)
                  && SUtil.isDuplicatedEntry(assetRepository, assetEntry))
               {
                  HTMLUtil.writeAJAXResult(catalog.getString(
                        "common.composition.duplicateName"), response);
                  return;
               }

               assetRepository.changeSheet((AssetEntry) entry, assetEntry,
                  request.getPrincipal(), force);
               changeResult = assetEntry.getDescription();
            }

            actionRecord.setActionStatus("success");
            actionRecord.setActionError("Target Entry: " + changeResult);
            HTMLUtil.writeAJAXResult(null, response);
         }
         else {
            HTMLUtil.writeAJAXResult(null, response);
         }
      }
      catch (Exception e) {
         // As with rename, a ConfirmException becomes a "confirm" reply without an audit record.
         if(e instanceof ConfirmException) {
            XMLContainer confirmContainer = new XMLContainer();
            confirmContainer.put("confirm", e.getMessage());
            actionRecord = null;
            HTMLUtil.writeAJAXResult(confirmContainer, response);
            return;
         }

         actionRecord.setActionStatus("failure");
         actionRecord.setActionError(e.getMessage() +
               ", move to folder: " + newFolder);
         SreeLog.print(e, SreeLog.ERROR);
         HTMLUtil.writeAJAXResult(e, response);
      }
      finally {
         try {
            if (actionRecord != null) {
               actionRecord.executeInsert(auditDAO);
            }
         }
         catch (Exception e) {
            SreeLog.print(e, SreeLog.ERROR);
         }
      }
   }

   /**
    * process delete event.
    */
   private void processDeleteSave(ServiceRequest request,
      ServiceResponse response, AnalyticRepository engine, Hashtable context)
      throws IOException, RemoteException, RepletException
   {
      XMLContainer container = createContainer(request);

      if(container == null) {
         String message = "Get parameter error.";
         HTMLUtil.writeAJAXResult(message, response);
         return;
      }

      Object entry = getEntry(container);
      String entryName = (String) container.get("entryPath");
      String entrytype = (String) container.get("entrytype");
      Principal principal = request.getPrincipal();
      String sessionID =
                  (principal == null) ? XSessionService.createSessionID("usr_", entryName) :
                  ((XPrincipal) principal).getSessionID();

      // Deletion and its checks are done by SUtil.deleteReplet, which receives the session ID
      // derived above. A failure returns only the exception's message text. An empty entrytype
      // deletes nothing and replies with success.
      if(entrytype != null && !entrytype.equals("")) {
         try {
            SUtil.deleteReplet(entry, sessionID, principal, engine);
         }
         catch (Exception e) {
            HTMLUtil.writeAJAXResult(e.getMessage(), response);
            return;
         }

         HTMLUtil.writeAJAXResult(null, response);
      }
      else {
         HTMLUtil.writeAJAXResult(null, response);
      }
   }


   /**
    * Get the specified or default parent path.
    */
   private String getParentpath(String selected, String name) {
      // A non-empty selected folder wins. Otherwise the parent of name is returned:
      // "Sales/East/Report" gives "Sales/East". A name with no "/" or only a leading "/" gives
      // "/". When both inputs are null or empty, the result is null.
      String path = null;

      if (selected != null && !selected.equals("")) {
         path = selected;
      }
      else if (name != null && !name.equals("")) {
         path = (name.indexOf("/") > 0) ? name.substring(0,
            name.lastIndexOf("/")) : "/";
      }

      return path;
   }

   /**
    * Get the output format.
    */
   private int getFormat(int index) {
      // index selects a label from format_strs, and the method returns the format of the first
      // descriptor carrying that label. An out-of-range index throws.
      String name = format_strs[index];
      ReportDataDescriptor[] ds = ReportDataDescriptor.getDescriptors();
      int j = 0;

      for (; j < ds.length; j++) {
         if (name.equals(ds[j].label)) {
            break;
         }
      }

      // When no descriptor has the label, the first descriptor's format is used.
      return (j < ds.length) ? ds[j].format : ds[0].format;
   }

   /**
    * Get the file type.
    */
   private String getFiletype(int format) {
      // Returns the file type of the first descriptor with the given format, or null when none
      // matches.
      ReportDataDescriptor[] ds = ReportDataDescriptor.getDescriptors();

      for (int j = 0; j < ds.length; j++) {
         if (ds[j].format == format) {
            return ds[j].type;
         }
      }

      return null;
   }

   private Object getEntry(XMLContainer container) {
      String entryName = (String) container.get("entryPath");
      String entrytype = (String) container.get("entrytype");
      String entryversion = (String) container.get("entryversion");
      String entryversioned = (String) container.get("entryversioned");
      String snapshot = (String) container.get("snapshot");

      // entrytype must be a numeric string. Codes 12 and 4 give archive entries, and a versioned
      // archive needs entryversioned "true" and a non-empty version. Code 64 gives an asset entry.
      if(12 == Integer.parseInt(entrytype)) {
         return new CompositeArchiveEntry(entryName);
      }
      else if(4 == Integer.parseInt(entrytype)) {
         ArchiveEntry entry = new ArchiveEntry(entryName);

         if("true".equals(entryversioned) && entryversion != null && !entryversion.equals("")) {
            entry.setVersionedArchive(true);
            entry.setVersion(entryversion);
         }

         return entry;
      }
      else if(64 == Integer.parseInt(entrytype)) {
         // The asset type depends on the snapshot flag, and scope "user" selects 4, otherwise 1.
         // The user comes from the container.
         int type = "true".equalsIgnoreCase(snapshot) ? 8320 : 128;
         String user = (String) container.get("user");
         int scope = "user".equals(container.get("scope")) ? 4 : 1;
         return new AssetEntry(scope, type, entryName, user);
      }

      // Any other code becomes a plain RepositoryEntry carrying that code as its type.
      return new RepositoryEntry(entryName, Integer.parseInt(entrytype));
   }

   /**
    * Holds the labels of the visible descriptors, sorted alphabetically. Clients send indexes into
    * this array as archivefmt and fmtstr, so the indexes depend on the sort order.
    */
   public static String[] format_strs = null;

   private String getResourceURI(ServiceRequest request) {
      // The resource prefix uses replet.repository.servlet when it is set, otherwise the request's
      // link URI, followed by whatever SUtil.getConcat returns for it.
      String guiservlet = SreeEnv.getProperty("replet.repository.servlet", "");
      guiservlet = "".equals(guiservlet) ? request.getLinkURI() : guiservlet;
      return guiservlet + SUtil.getConcat(guiservlet);
   }

   /**
    * These entries must stay lowercase and in ascending order, because supportsOperation searches
    * the array with binarySearch.
    */
   public static final String[] opCodes = {
      "",
      "dashboard_configuration",
      "dashboard_edit",
      "dashboard_new",
      "embeddedtree",
      "export_template",
      "organizetree",
      "password",
      "portal_dashboard",
      "portal_design",
      "portal_getportaltabs",
      "portal_logo",
      "portal_organize",
      "portal_organize_bottompage",
      "portal_organize_changefolderpage",
      "portal_organize_changefoldersave",
      "portal_organize_content",
      "portal_organize_deletepage",
      "portal_organize_deletesave",
      "portal_organize_renamepage",
      "portal_organize_renamesave",
      "portal_organize_tree",
      "portal_organize_warning",
      "portal_portallist",
      "portal_portaltree",
      "portal_portalwelcome",
      "portal_preferences",
      "portal_report",
      "portal_showportaltabs",
      "portal_welcome",
      "portalhelp_dashboard",
      "replettree",
      "saveas",
      "saveas_browse",
      "scheduler_tasks"
   };

   // Fields
   private RepletRepository engine;
   /**
    * Each service instance owns its own portal handler, which is asked first in processRequest.
    */
   private  PortalHandler portalHandler = new PortalHandler();

   /**
    * formatTypes and formatOpts are parallel arrays: index i of formatOpts is the option string
    * for formatTypes[i].
    */
   static final int[] formatTypes;	// export types
   static final String[] formatOpts;	// export options
   static final String[] formatStrs;	// localized format strings

   static {
      // The export tables come from Builder once, at class load, and processExport reads them on
      // every request.
      formatTypes = Builder.getSupportedExportTypes();
      formatOpts = new String[formatTypes.length];
      formatStrs = new String[formatTypes.length];

      for(int i = 0; i < formatTypes.length; i++) {
          formatOpts[i] = Builder.getFormatOption(formatTypes[i]);
      }

      ReportDataDescriptor[] ds = ReportDataDescriptor.getDescriptors();
      List list = new ArrayList();

      // Only visible descriptors contribute labels.
      for (int i = 0; i < ds.length; i++) {
         if (ds[i].visible) {
            list.add(ds[i].label);
         }
      }

      format_strs = new String[list.size()];
      list.toArray(format_strs);
      // Sorting fixes the index meaning shared by getFormat, processSelectEntries and the client
      // dialogs.
      Arrays.sort(format_strs);
   }
}
