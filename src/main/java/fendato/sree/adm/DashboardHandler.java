/*
 * Serves the dashboard pages and their background calls by reading the request's "op" parameter in
 * process and then, inside each page method, the "action" parameter; with no action a page
 * template is rendered from a Hashtable of values, and any other action reads posted XML and
 * writes a result through writeAJAXResult. Dashboards come from the current user's
 * DashboardRegistry, global ones from DashboardRegistry.getRegistry(), and layouts from
 * DashboardRegistry.getLayouts(), and most changes end with a save on the registry they touched.
 * The one piece of shared state is the dashboardInitialized flag, which process must find true
 * before any op other than "dashboard_" is served. Several actions build an ActionRecord for
 * viewers, mark it "failure" on creation, set "success" after the work, and insert it in a finally
 * block so failed attempts are logged too. Viewsheets created for composed dashboards are marked
 * so that removeDashboardViewsheet can later delete only those.
 */
package fendato.sree.adm;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.ViewsheetService;
import fendato.report.Size;
import fendato.report.internal.Common;
import fendato.sree.AnalyticRepository;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.ViewsheetEntry;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.SecurityEngine;
import fendato.sree.security.SecurityProvider;
import fendato.sree.web.WebExtManager;
import fendato.sree.web.dashboard.Dashboard;
import fendato.sree.web.dashboard.DashboardFactory;
import fendato.sree.web.dashboard.DashboardManager;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.LayoutIcon;
import fendato.sree.web.dashboard.PortletDashboard;
import fendato.sree.web.dashboard.PortletRegistry;
import fendato.sree.web.dashboard.VSDashboard;
import fendato.sree.web.dashboard.pluto.PlutoUtil;
import fendato.sree.web.dashboard.pluto.SreePageFragment;
import fendato.sree.web.dashboard.pluto.SreeRootFragment;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.uql.util.XSessionService;
import fendato.uql.viewsheet.VSSnapshot;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.XMLSerializable;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.awt.Dimension;
import java.awt.Image;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.security.Principal;
import java.sql.Date;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.pluto.portalImpl.aggregation.RootFragment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Request handler for every dashboard op; apart from the initialization flag it keeps no
 * per-request state, so each request's values live in locals and in the Hashtable handed to the
 * page methods.
 */
public class DashboardHandler extends AdmHandler {
   /**
    * Registers the handler on its own property-change listener list, so the events fired by the
    * setInfo action in processDashboardPage are delivered back to this same object.
    */
   public DashboardHandler() {
      addPropertyChangeListener(this);
   }

   /**
    * Checks initialization, fills the SERVLET entry shared by all templates, then dispatches on
    * "op"; any exception from a page method ends here and is logged and reported rather than
    * propagated to the container.
    */
   public void process(HttpServletRequest req, HttpServletResponse resp) {
      // The check-and-set runs under the lock so concurrent first requests do not test the servlet
      // at the same time; once the flag is true the whole test is skipped, and while it is false
      // it is retried on every request.
      synchronized (this) {
         if (!dashboardInitialized && WebExtManager.getWebExtManager()
            .isRegistered("Dashboard")) {
            String servlet = SreeEnv.getProperty("replet.repository.servlet");

            // A missing repository servlet property is turned into an empty string before
            // isServletRunning is called with it.
            if (servlet == null) {
               servlet = "";
            }

            dashboardInitialized = SUtil.isServletRunning(servlet, req);
         }
      }

      // Values placed here are the substitutions for whichever template showPage renders; SERVLET
      // carries this request's URI.
      Hashtable table = new Hashtable();
      table.put("SERVLET", req.getRequestURI());

      try {
         String op = req.getParameter("op");

         // The settings page is handled before the initialization check, so it stays reachable
         // when the dashboard is not yet initialized, and it works without a per-user registry.
         if("dashboard_".equals(op)) {
            processDashboardPage(req, resp, table);
            return;
         }

         // Every other op fails with the localized init error, which the catch below reports like
         // any other failure.
         if(!dashboardInitialized) {
            throw new Exception(Catalog.getCatalog().getString(
               "dashboard.init.error"));
         }

         // The registry is chosen by the context principal's name; with no principal the name
         // passed is null.
         Principal principal = KeyRing.getContextPrincipal();
         String user = principal == null ? null : principal.getName();
         DashboardRegistry registry = DashboardRegistry.getRegistry(user);

         // An op that matches none of these names falls through and nothing is written to the
         // response.
         if("dashboard_new".equals(op)) {
            processDashboardNewPage(req, resp, table, registry);
         }
         else if("dashboard_edit".equals(op)) {
            processDashboardEditPage(req, resp, table, registry);
         }
         else if("dashboard_configuration".equals(op)) {
            processDashboardConfigurationPage(req, resp, table, registry);
         }
         else if("dashboard_manager".equals(op)) {
            processDashboardManagerPage(req, resp, table, registry);
         }
         else if("dashboard_new_layout".equals(op)) {
            processLayoutNewPage(req, resp, table, registry);
         }
         else if("dashboard_edit_layout".equals(op)) {
            processLayoutEditPage(req, resp, table, registry);
         }
      }
      catch(Exception exc) {
         // Failures are always logged first; the reply then takes the form the caller expects, an
         // AJAX result for script calls and an HTML error page for page loads.
         SreeLog.print(exc, SreeLog.ERROR);

         if(isAJAXRequest(req)) {
            writeAJAXResult(exc, resp);
         }
         else {
            HTMLUtil.showError(exc.toString(), resp);
         }
      }
   }

   /**
    * Covers the edit page and its actions: reading and storing user dashboards, copying a global
    * dashboard, and looking up or registering portlets by path or id.
    */
   private void processDashboardEditPage(HttpServletRequest req,
      HttpServletResponse resp, Hashtable table, DashboardRegistry registry)
      throws Exception
   {
      String action = req.getParameter("action");
      Principal principal = getPrincipal(req);
      Catalog catalog = Catalog.getCatalog(principal);

      if(action == null) {
         // The suffix flag defaults to "true" when archive.fullName is not configured.
         table.put("showSuffix", SreeEnv.getProperty("archive.fullName",
            "true"));
         String dashboardName =
            Tool.byteDecode(req.getParameter("dashboardName"));
         table.put("dashboardName", dashboardName);
         String dashboardType =
            Tool.byteDecode(req.getParameter("dashboardType"));
         table.put("dashboardType", dashboardType);

         // Missing inplace and selectedtab parameters default to "false" and tab "0", so the
         // template always receives both keys.
         if(req.getParameter("inplace") != null) {
            table.put("inplace", req.getParameter("inplace"));
         }
         else {
            table.put("inplace", "false");
         }

         if(req.getParameter("selectedtab") != null) {
            table.put("selected.tab", req.getParameter("selectedtab"));
         }
         else {
            table.put("selected.tab", "0");
         }

         // the page needs to know whether the dashboard is global
         Dashboard dashboard = DashboardRegistry.getRegistry().getDashboard(dashboardName);
         // A name found in the global registry marks the dashboard as global even though the
         // values below come from the user's own registry.
         boolean isGlobal = dashboard != null;
         table.put("isGlobal", Boolean.toString(isGlobal));

         // A name missing from the user's registry leaves dashboard null and the next call throws,
         // which process reports as an error.
         dashboard = registry.getDashboard(dashboardName);
         String description = dashboard.getDescription();

         if(description != null) {
            table.put("description", description);
         }

         // Only portlet dashboards supply reloadOnSelect; for a viewsheet dashboard the key is
         // absent from the table.
         if (dashboard instanceof PortletDashboard) {
            table.put("reloadOnSelect", ((PortletDashboard) dashboard).isReloadOnSelect() + "");
         }

         table.put("isViewer", isViewer() + "");

         if(isViewer()) {
            table.put("END_USER", "END_USER");
         }

         // Only the exact type "vs" selects the viewsheet template; any other value, null
         // included, gets the portlet editor.
         if("vs".equals(dashboardType)) {
            showPage("/fendato/sree/adm/markup/dashboard_edit_vs.html",
               resp, table);
         }
         else {
            showPage("/fendato/sree/adm/markup/dashboard_edit.html",
               resp, table);
         }
      }
      else if("copyGlobal".equals(action)) {
         AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
         String dashboardName = Tool.byteDecode(req.getParameter("dashboardName"));
         // The audit object name shows the localized copy label in place of the marker, so
         // "Sales__GLOBAL" is logged as "Sales" followed by that label.
         String oname = dashboardName.replaceAll("__GLOBAL",
                          catalog.getString("dashboard.globalCopyLabel"));

         // The session id comes from the principal, which is cast to XPrincipal; with no principal
         // a fresh id with prefix "usr_" is generated for the record.
         String sessionID = (principal == null) ?
            XSessionService.createSessionID("usr_", null) :
            ((XPrincipal) principal).getSessionID();
         String name = "create";
         String type = "dashboard";
         Date timestamp = new Date(System.currentTimeMillis());
         // The record starts as "failure", so if the work throws before success is set, the entry
         // inserted in finally still reads failure.
         ActionRecord record = new ActionRecord(sessionID, name, oname,
            type, timestamp, "failure", null);

         try {
            PortletDashboard dashboard1 = (PortletDashboard)
               DashboardRegistry.getRegistry().getDashboard(dashboardName);
            // The new dashboard takes the fragment returned by copyFragment, the servlet config,
            // and the source's description and reload flag, then is stored under the unchanged
            // global key.
            RootFragment rootFragment =
               (RootFragment) PlutoUtil.copyFragment(dashboard1.getRootFragment(), null);
            PortletDashboard dashboard =  new PortletDashboard();
            dashboard.setServletConfig(DashboardRegistry.servletConfig);
            dashboard.setRootFragment(rootFragment);
            dashboard.setDescription(dashboard1.getDescription());
            dashboard.setReloadOnSelect(dashboard1.isReloadOnSelect());
            registry.addDashboard(dashboardName, dashboard);
            // Saving is what persists the copy; addDashboard alone changes only the registry in
            // memory.
            registry.save();
            record.setActionStatus("success");
            writeAJAXResult(null, resp);
         }
         catch(Exception exc) {
            if(record != null) {
               record.setActionStatus("failure");
               record.setActionError(exc.getMessage());
            }

            // Rethrowing lets process report the error, while finally still writes the audit
            // record.
            throw exc;
         }
         finally {
            // Without an audit DAO the record is built but never inserted.
            if(record != null && auditDAO != null) {
               record.executeInsert(auditDAO);
            }
         }
      }
      else if("getDashboard".equals(action)) {
         String dashboardName =
            Tool.byteDecode(req.getParameter("dashboardName"));
         // Returns the user's dashboard by decoded name; an unknown name passes null to
         // writeAJAXResult.
         Dashboard dashboard = registry.getDashboard(dashboardName);

         writeAJAXResult(dashboard, resp);
      }
      else if("setDashboard".equals(action) ||
         "setVSDashboard".equals(action))
      {
         // Both actions share one flow: read name, oname and description from the posted XML,
         // refuse a rename onto an existing name, build the new dashboard, rename if needed, then
         // add and save under the new name.
         AuditDAO auditDAO = null;
         ActionRecord record = null;

         String newName = null;
         String oname = null;
         String path;
         XMLContainer result = new XMLContainer();

         // Only viewer requests are audited; the action name starts null and becomes "edit" or
         // "rename" once the posted names are known.
         if(isViewer()) {
            auditDAO = AuditDAOManager.getAuditDAO();
            String sessionID = (principal == null) ?
               XSessionService.createSessionID("usr_", null) :
               ((XPrincipal) principal).getSessionID();
            String name = null;
            oname = null;
            String type = "dashboard";
            Date timestamp = new Date(System.currentTimeMillis());
            record = new ActionRecord(sessionID, name, oname,
               type, timestamp, "failure", null);
         }

         try {
            InputStream  in = req.getInputStream();
            Document doc = Tool.parseXML(in);
            // The body must be one root element holding a "container" child, whose first child is
            // the XMLContainer with the field values.
            Element fel = (Element) doc.getFirstChild();
            Element container = Tool.getChildNodeByTagName(fel, "container");
            XMLContainer xmlContainer = XMLContainer.createXMLContainer(
               (Element) container.getFirstChild());

            newName = (String) xmlContainer.get("name");
            oname = (String) xmlContainer.get("oname");
            String description = (String) xmlContainer.get("description");
            Object reloadOnSelect = xmlContainer.get("reloadOnSelect");
            boolean compose = "true".equals(xmlContainer.get("compose"));

            Dashboard dashboard = null;
            // The original is fetched before any rename so its viewsheet can be compared with the
            // new one further down.
            Dashboard originDashboard = registry.getDashboard(oname);

            if(record != null) {
               record.setObjectName(oname.replaceAll("__GLOBAL",
                  catalog.getString("dashboard.globalCopyLabel")));
               record.setActionName(oname.equals(newName) ? "edit" : "rename");
            }

            // A rename onto a taken name is rejected with the localized "Duplicate Name" text;
            // nulling the record skips the audit insert in finally, and saving the same name again
            // is never blocked.
            if(!oname.equals(newName) && registry.getDashboard(newName) != null) {
               writeAJAXResult(catalog.getString("Duplicate Name"), resp);
               record = null; // do not audit this error
               return;
            }

            // The viewsheet variant either reuses the posted identifier or, when none is posted,
            // creates a new empty viewsheet for the user.
            if("setVSDashboard".equals(action)) {
               dashboard = new VSDashboard();
               path = (String) xmlContainer.get("identifier");
               String owner;
               AssetEntry nentry;

               if(path == null) {
                  AssetRepository rep = AssetUtil.getAssetRepository(false);
                  // Creating a viewsheet needs a logged-in principal; with none, getName throws
                  // and the request fails.
                  owner = principal.getName();
                  nentry = new AssetEntry(AssetRepository.USER_SCOPE, 128, newName, owner);
                  int inc = 2;

                  // find an unused name for the new viewsheet
                  while(SUtil.isDuplicatedEntry(rep, nentry)) {
                     // The counter starts at 2 and is appended to the requested name, so with
                     // "Sales" and "Sales2" both taken the entry becomes "Sales3".
                     nentry = new AssetEntry(AssetRepository.USER_SCOPE, 128, newName + inc, owner);
                     inc++;
                  }

                  ViewsheetService engine = ViewsheetEngine.getViewsheetEngine();
                  Viewsheet vs = new Viewsheet();
                  // The composed-dashboard flag set here is the same flag removeDashboardViewsheet
                  // checks before it deletes a sheet, so only viewsheets created by this path can
                  // be removed that way.
                  vs.getViewsheetInfo().setOnReport(false);
                  vs.getViewsheetInfo().setComposedDashboard(true);
                  engine.setViewsheet(vs, nentry, principal, true);

                  path = nentry.toIdentifier();
               }
               else {
                  // For an existing viewsheet the owner comes from the posted data, not from the
                  // entry parsed from the identifier.
                  owner = (String) xmlContainer.get("owner");
                  nentry = AssetEntry.createAssetEntry(path);
               }

               // Path, owner and identifier go back to the client so it can refer to the
               // viewsheet, including one just created here.
               result.put("path", nentry.getPath());
               result.put("owner", nentry.getUser());
               result.put("identifier", nentry.toIdentifier());

               // The owner-less ViewsheetEntry is used when the posted data carries no owner.
               ViewsheetEntry vse = (owner != null) ?
                  new ViewsheetEntry(nentry.getPath(), owner) :
                  new ViewsheetEntry(nentry.getPath());
               vse.setIdentifier(path);

               ((VSDashboard) dashboard).setViewsheet(vse);
            }
            else if("setDashboard".equals(action)) {
               dashboard = new PortletDashboard();
               // The portlet variant reads its layout from a "dashboard" child of the root, whose
               // first child is the dashboard XML.
               Element de1 = Tool.getChildNodeByTagName(fel, "dashboard");
               Element de2 = (Element) de1.getFirstChild();
               dashboard.parseXML(de2);

               ((PortletDashboard) dashboard).setReloadOnSelect(
                  "true".equals(reloadOnSelect));
            }

            dashboard.setDescription(description);

            // Rename happens before the add, so the freshly built dashboard is stored under
            // newName after the registry entry has been moved.
            if(!oname.equals(newName)) {
               registry.renameDashboard(oname, newName);
            }

            // When the edit swaps in a different viewsheet, the old one is handed to
            // removeDashboardViewsheet, which deletes it only if it is a composed-dashboard sheet
            // of the current user.
            if(originDashboard != null && originDashboard instanceof VSDashboard &&
               dashboard instanceof VSDashboard)
            {
               VSDashboard vsDash = (VSDashboard) originDashboard;
               VSDashboard vsDash2 = (VSDashboard) dashboard;

               if(!Tool.equals(vsDash2.getViewsheet(), vsDash.getViewsheet())) {
                  removeDashboardViewsheet(vsDash);
               }
            }

            registry.addDashboard(newName, dashboard);
            registry.save();
            String user = principal == null ? null : principal.getName();

            // add an entry to the EM dashboard for the current user when one
            // is created in the portal
            if(user != null && isViewer()) {
               // The dashboard manager entry is keyed by a USER identity built from the
               // principal's name and saved at once.
               DefaultIdentity id = new DefaultIdentity(user, Identity.USER);
               DashboardManager manager = DashboardManager.getManager();
               manager.addDashboard(id, newName);
               manager.save();
            }

            // The response is written before the record is marked success, so a failure while
            // writing it still records "failure".
            writeAJAXResult(result, resp);

            if(record != null) {
               record.setActionStatus("success");

               if(!oname.equals(newName)) {
                  // A successful rename is noted in the error field as "new name: " plus the new
                  // name.
                  record.setActionError("new name: " + newName);
               }
            }
         }
         catch(Exception exc) {
            if(record != null) {
               record.setActionStatus("failure");
               // On failure after a rename the message and note are joined with no separator, so
               // "boom" renaming to "B" is stored as "boomnew name: B".
               record.setActionError(Tool.equals(oname, newName) ? exc.getMessage() :
                  exc.getMessage() + "new name: " + newName);
            }

            throw exc;
         }
         finally {
            if(record != null && auditDAO != null) {
               record.executeInsert(auditDAO);
            }
         }
      }
      // portlets
      else if("selectPortlet".equals(action)) {
         // Renders the portlet picker with the same suffix and viewer flags as the edit page.
         table.put("showSuffix", SreeEnv.getProperty("archive.fullName",
            "true"));
         table.put("isViewer", isViewer() + "");
         showPage("/fendato/sree/web/dashboard/pluto/markup/select-portlet.html", resp, table);
      }
      else if("getPortletName".equals(action)) {
         // Maps a posted portlet id to its reportlet name and returns it as the single field
         // "name".
         XMLContainer container = createContainer(req);
         String pid = (String) container.get("id");
         String name =
             DashboardFactory.getPortletRegistry().getReportletName(pid);
         container = new XMLContainer();
         container.put("name", name);
         writeAJAXResult(container, resp);
      }
      else if("getPortletDefinition".equals(action)) {
         XMLContainer container = createContainer(req);
         String pid = (String) container.get("portletId");
         String path = (String) container.get("path");
         String type = (String) container.get("type");
         String version = (String) container.get("version");
         PortletRegistry registry2 =
             DashboardFactory.getPortletRegistry();

         if(pid == null) {
            Principal user = KeyRing.getContextPrincipal();
            String userName = user == null ? null : user.getName();
            // Only paths under "My Reports/" are bound to the current user as owner; any other
            // path is registered with no owner.
            String owner = path.startsWith("My Reports/") ? userName : null;
            pid = registry2.getReportletID(path, owner, type, version);

            if(pid == null) {
               pid = registry2.registerReportlet(path, owner, type, version);
            }
         }
         else {
            // Given an id, path, type and version are taken from the registry, overriding anything
            // posted.
            path = registry2.getReportletPath(pid);
            type = registry2.getReportletType(pid);
            version = registry2.getReportletVersion(pid);
         }

         String name = path;
         String title = path;
         int width = registry2.getReportletWidth(pid);
         int height = registry2.getReportletHeight(pid);
         AnalyticRepository rep = SUtil.getRepletRepository();

         // A negative stored width or height means the size is unknown; for report portlets it is
         // then read from the repository.
         if("RepletPortlet".equals(type)) {
            if(width < 0 || height < 0) {
               Size size = rep.getReportSize(path, version, principal);

               if(size.width < 0 || size.height < 0) {
                  // The 180 by 144 fallback is not stored, so the next request asks the repository
                  // again.
                  width = 180;
                  height = 144;
               }
               else {
                  // Repository sizes are multiplied by 72 and rounded up, so a width of 8.5
                  // becomes 612, and the result is stored for later requests.
                  width = (int)Math.ceil(size.width * 72);
                  height = (int)Math.ceil(size.height * 72);
                  registry2.setReportletSize(pid, width, height);
               }
            }
         }
         else {
            // Non-report portlets carry an asset identifier as path; the display name is the
            // entry's path, prefixed with "My Reports/" for user-scoped assets.
            AssetEntry assetEntry = AssetEntry.createAssetEntry(path);
            name = assetEntry.getPath();
            title = name;

            if(assetEntry.getScope() == AssetRepository.USER_SCOPE) {
               name = "My Reports/" + name;
            }

            if(width < 0 || height < 0) {
               AssetRepository arep = AssetUtil.getAssetRepository(false);
               AbstractSheet sheet = arep.getSheet(assetEntry, null, false, false);
               // The size defaults to 400 by 400 unless the sheet is a viewsheet or snapshot; a
               // snapshot uses the view size of its first outer dependent, and whatever results is
               // stored.
               Dimension dim = new Dimension(400, 400);

               if(sheet instanceof Viewsheet) {
                  dim = ((Viewsheet) sheet).getViewSize();
               }
               else if(sheet instanceof VSSnapshot) {
                  Viewsheet vs = (Viewsheet) arep.getSheet(
                     ((VSSnapshot) sheet).getOuterDependents()[0], null, false, false);
                  dim = vs.getViewSize();
               }

               width = dim.width;
               height = dim.height;
               registry2.setReportletSize(pid, width, height);
            }
         }

         // The short title is the last path segment, so "Sales/Q1" gives "Q1"; the "My Reports/"
         // prefix is added only to name, never to title.
         int idx = title.lastIndexOf('/');

         if(idx >= 0) {
            title = title.substring(idx + 1);
         }

         container = new XMLContainer();
         container.put("id", pid);
         container.put("title", title);
         container.put("fullTitle", name);
         container.put("width", Integer.toString(width));
         container.put("height", Integer.toString(height));
         writeAJAXResult(container, resp);
      }
      else if("regPortlet".equals(action)) {
         XMLContainer container = createContainer(req);
         String path = (String) container.get("path");
         String type = (String) container.get("type");
         String owner = null;
         Principal user = KeyRing.getContextPrincipal();

         if("VSPortlet".equals(type)) {
            AssetEntry assetEntry = AssetEntry.createAssetEntry(path);
            owner = assetEntry.getUser();
         }
         else {
            owner = path.startsWith("My Reports/") ?
               (user == null ? null : user.getName()) : null;
         }

         String version = (String) container.get("version");
         PortletRegistry registry3 =
             DashboardFactory.getPortletRegistry();
         XMLContainer portletContainer = null;
         String pid = registry3.getReportletID(path, owner, type, version);

         // An unknown path, owner, type and version combination is registered, so repeated calls
         // return the same id.
         if(pid == null) {
            pid = registry3.registerReportlet(path, owner, type, version);
         }

         container = new XMLContainer();
         container.put("id", pid);
         container.put("name", registry3.getReportletName(pid));
         writeAJAXResult(container, resp);
      }
      else if("getVSDashboard".equals(action)) {
         String dashboardName =
            Tool.byteDecode(req.getParameter("dashboardName"));
         // The cast requires the named dashboard to be a VSDashboard; a dashboard with no
         // viewsheet is reported with an empty path and no owner.
         VSDashboard dashboard = (VSDashboard)
            registry.getDashboard(dashboardName);
         ViewsheetEntry viewsheet = dashboard.getViewsheet();
         String path = (viewsheet != null) ? viewsheet.getPath() : "";

         XMLContainer container = new XMLContainer();
         container.put("path", path);

         if(viewsheet != null && viewsheet.getOwner() != null) {
            container.put("owner", viewsheet.getOwner());
         }

         writeAJAXResult(container, resp);
      }
   }

   /**
    * Renders the new-dashboard page and answers its calls: layout names, layout preview images,
    * and creation of a dashboard.
    */
   private void processDashboardNewPage(HttpServletRequest req,
      HttpServletResponse resp, Hashtable table, DashboardRegistry registry)
      throws Exception
   {
      String action = req.getParameter("action");

      if(action == null) {
         table.put("isViewer", Boolean.toString(isViewer()));
         // Report support depends on component availability, while viewsheet dashboards are always
         // offered.
         table.put("reportEnabled", Tool.isComponentAvailable("Report") + "");
         table.put("vsEnabled", "true");

         showPage("/fendato/sree/adm/markup/dashboard_new.html",
            resp, table);
      }
      else if("getLayoutNames".equals(action)) {
         // Layout names are sorted before writing, and each is wrapped in a CDATA section inside a
         // "layout" element.
         final String[] lnames = DashboardRegistry.getLayouts().getDashboardNames();
         Arrays.sort(lnames);

         writeAJAXResult(new XMLSerializable() {
            public void parseXML(Element root) throws Exception {
            }

            public void writeXML(PrintWriter writer) {
               writer.print("<layouts>");

               for(int i = 0; i < lnames.length; i++) {
                  writer.print("<layout><![CDATA[" + lnames[i] + "]]></layout>");
               }

               writer.println("</layouts>");
            }
         }, resp);
      }
      else if("getLayoutIcon".equals(action)) {
         // The content type is set before the stream is opened; the icon is painted into an image
         // of its own size, written as PNG, and the stream closed.
         resp.setContentType("image/png");
         PortletDashboard dashboard = (PortletDashboard) DashboardRegistry.getLayouts()
            .getDashboard(Tool.byteDecode(req.getParameter("layout")));
         LayoutIcon icon = new LayoutIcon(dashboard);
         Image img = Tool.createImage(icon.getIconWidth(), icon.getIconHeight(), false);

         icon.paintIcon(null, img.getGraphics(), 0, 0);

         OutputStream out = resp.getOutputStream();
         Common.writePNG(img, out, false);
         out.close();
      }
      else if("newDashboard".equals(action)) {
         Principal principal = getPrincipal(req);
         Catalog catalog = Catalog.getCatalog(principal);
         AuditDAO auditDAO = null;
         ActionRecord record = null;

         // As in the edit actions, only viewer requests create an audit record.
         if(isViewer()) {
            auditDAO = AuditDAOManager.getAuditDAO();
            String sessionID = (principal == null) ?
               XSessionService.createSessionID("usr_", null) :
               ((XPrincipal) principal).getSessionID();
            String name = "create";
            String oname = null;
            String type = "dashboard";
            Date timestamp = new Date(System.currentTimeMillis());
            record = new ActionRecord(sessionID, name, oname,
               type, timestamp, "failure", null);
         }

         try {
            XMLContainer container = createContainer(req);
            // Only the string "true" counts as overwrite.
            boolean overwrite = "true".equals(container.get("overwrite"));

            String dashboardName = (String) container.get("dashboardName");
            String dashboardType = (String) container.get("dashboardType");
            String layoutName = (String) container.get("dashboardLayout");
            String description = (String) container.get("description");

            if(record != null) {
               record.setObjectName(dashboardName);
            }

            // Without overwrite an existing name returns "Duplicate Name" and skips the audit;
            // with overwrite the check is skipped and renameDashboard is called with the same name
            // as both arguments.
            if(!overwrite) {
               if(registry.getDashboard(dashboardName) != null) {
                  writeAJAXResult(catalog.getString("Duplicate Name"), resp);
                  record = null; // do not audit this error
                  return;
               }
            }
            else {
               registry.renameDashboard(dashboardName, dashboardName);
            }

            Dashboard dashboard = null;

            // A "vs" dashboard starts with no viewsheet, which setVSDashboard attaches later; a
            // "portlet" dashboard starts from the named layout's copied root fragment.
            if(dashboardType.equals("vs")) {
               dashboard = new VSDashboard();
            }
            else if(dashboardType.equals("portlet")) {
               PortletDashboard layout = (PortletDashboard)
                  DashboardRegistry.getLayouts().getDashboard(layoutName);
               RootFragment fragment = (RootFragment)
                  PlutoUtil.copyFragment(layout.getRootFragment(), null);
               dashboard = new PortletDashboard();
               dashboard.setServletConfig(DashboardRegistry.servletConfig);
               ((PortletDashboard) dashboard).setRootFragment(fragment);
            }

            // Any other type leaves dashboard null, so this call throws and the request is
            // reported as failed; a null type already fails at equals above.
            dashboard.setDescription(description);
            registry.addDashboard(dashboardName, dashboard);
            registry.save();

            if(record != null) {
               record.setActionStatus("success");
            }

            writeAJAXResult(null, resp);
         }
         catch(Exception exc) {
            if(record != null) {
               record.setActionStatus("failure");
               record.setActionError(exc.getMessage());
            }

            throw exc;
         }
         finally {
            if(record != null && auditDAO != null) {
               record.executeInsert(auditDAO);
            }
         }
      }
   }

   /**
    * Edits layouts, which live in the DashboardRegistry.getLayouts() registry rather than a user's
    * registry.
    */
   private void processLayoutEditPage(HttpServletRequest req,
         HttpServletResponse resp, Hashtable table, DashboardRegistry registry)
         throws Exception {
      String action = req.getParameter("action");
      Catalog catalog = Catalog.getCatalog(getPrincipal(req));
      DashboardRegistry layouts = DashboardRegistry.getLayouts();

      if(action == null) {
         String layoutName = Tool.byteDecode(req.getParameter("layoutName"));
         table.put("layoutName", layoutName);
         // An unknown layout name makes getDashboard return null and this call throw.
         String description = layouts.getDashboard(layoutName).getDescription();

         if(description != null) {
            table.put("description", description);
         }

         showPage("/fendato/sree/adm/markup/dashboard_edit_layout.html", resp, table);
      }
      else if("getLayout".equals(action)) {
         Dashboard layout = layouts.getDashboard(Tool.byteDecode(req.getParameter("layoutName")));

         writeAJAXResult(layout, resp);
      }
      else if("setLayout".equals(action)) {
         AuditDAO auditDAO = null;
         ActionRecord record = null;
         String newName = null;
         String oname = null;

         try {
            InputStream in = req.getInputStream();
            Document doc = Tool.parseXML(in);
            Element fel = (Element) doc.getFirstChild();
            Element container = Tool.getChildNodeByTagName(fel, "container");
            XMLContainer xmlContainer = XMLContainer.createXMLContainer(
                  (Element) container.getFirstChild());

            newName = (String) xmlContainer.get("name");
            oname = (String) xmlContainer.get("oname");
            String description = (String) xmlContainer.get("description");

            Dashboard dashboard = null;

            if(record != null) {
               record.setObjectName(oname);
               record.setActionName(
                     oname.equals(newName) ? "edit" : "rename");
            }

            // Renaming onto another existing layout is refused with the localized duplicate
            // message.
            if(!oname.equals(newName) && layouts.getDashboard(newName) != null) {
               writeAJAXResult(catalog.getString("Duplicate Name"), resp);
               record = null; // do not audit this error
               return;
            }

            dashboard = new PortletDashboard();
            Element de1 = Tool.getChildNodeByTagName(fel, "dashboard");
            Element de2 = (Element) de1.getFirstChild();
            dashboard.parseXML(de2);

            dashboard.setDescription(description);

            // The old key is moved first and the parsed layout then stored under the new name
            // before saving.
            if(!oname.equals(newName)) {
               layouts.renameDashboard(oname, newName);
            }

            layouts.addDashboard(newName, dashboard);
            layouts.save();
            writeAJAXResult(null, resp);

            if(record != null) {
               record.setActionStatus("success");

               if(!oname.equals(newName)) {
                  record.setActionError("new name: " + newName);
               }
            }
         }
         catch(Exception exc) {
            if(record != null) {
               record.setActionStatus("failure");
               record.setActionError(oname.equals(newName) ? exc.getMessage() :
                     exc.getMessage() + "new name: " + newName);
            }

            throw exc;
         }
         finally {
            if(record != null && auditDAO != null) {
               record.executeInsert(auditDAO);
            }
         }
      }
   }

   /**
    * Renders the new-layout page and creates empty layouts.
    */
   private void processLayoutNewPage(HttpServletRequest req,
         HttpServletResponse resp, Hashtable table, DashboardRegistry registry)
         throws Exception {
      String action = req.getParameter("action");

      if(action == null) {
         showPage("/fendato/sree/adm/markup/dashboard_new_layout.html", resp, table);
      }
      else if("newLayout".equals(action)) {
         Principal principal = getPrincipal(req);
         Catalog catalog = Catalog.getCatalog(principal);
         AuditDAO auditDAO = null;
         ActionRecord record = null;

         // Only viewer requests are audited.
         if(isViewer()) {
            auditDAO = AuditDAOManager.getAuditDAO();
            String sessionID = (principal == null) ?
                  XSessionService.createSessionID("usr_", null) :
                  ((XPrincipal) principal).getSessionID();
            String name = "create";
            String oname = null;
            String type = "dashboard";
            Date timestamp = new Date(System.currentTimeMillis());
            record = new ActionRecord(sessionID, name, oname,
                                      type, timestamp, "failure", null);
         }

         try {
            DashboardRegistry layouts = DashboardRegistry.getLayouts();
            XMLContainer container = createContainer(req);
            boolean overwrite = "true".equals(container.get("overwrite"));
            String layoutName = (String) container.get("layoutName");
            String description = (String) container.get("description");

            if(record != null) {
               record.setObjectName(layoutName);
            }

            // An existing name without overwrite is refused and not audited; with overwrite the
            // same-name rename runs and the new layout is stored under that name.
            if(layouts.getDashboard(layoutName) != null && !overwrite) {
               writeAJAXResult(catalog.getString("Duplicate Name"), resp);
               record = null; // do not audit this error
               return;
            }

            if(overwrite) {
               layouts.renameDashboard(layoutName, layoutName);
            }

            Dashboard dashboard = null;
            // A new layout is one root fragment holding a single page fragment named "default",
            // both built with the shared servlet config.
            RootFragment fragment =  new SreeRootFragment(DashboardRegistry.servletConfig);
            SreePageFragment page = new SreePageFragment("default", DashboardRegistry.servletConfig, fragment, null, null);
            fragment.addChild(page);

            dashboard = new PortletDashboard();
            dashboard.setServletConfig(DashboardRegistry.servletConfig);
            ((PortletDashboard) dashboard).setRootFragment(fragment);
            dashboard.setDescription(description);
            layouts.addDashboard(layoutName, dashboard);
            layouts.save();

            if(record != null) {
               record.setActionStatus("success");
            }

            writeAJAXResult(null, resp);
         }
         catch(Exception exc) {
            if(record != null) {
               record.setActionStatus("failure");
               record.setActionError(exc.getMessage());
            }

            throw exc;
         }
         finally {
            if(record != null && auditDAO != null) {
               record.executeInsert(auditDAO);
            }
         }
      }
   }

   /**
    * Reads and writes the dashboard settings kept in SreeEnv; it needs no user registry, which is
    * why process serves it before the initialization check.
    */
   private void processDashboardPage(HttpServletRequest req,
      HttpServletResponse resp, Hashtable table) throws Exception
   {
      String action = req.getParameter("action");

      if(action == null) {
         showPage("/fendato/sree/adm/markup/dashboard.html", resp, table);
      }
      else if("getInfo".equals(action)) {
         XMLContainer result = new XMLContainer();
         // Defaults returned when unset: enabled "false", uri and context empty.
         result.put("dashboard.enabled", SreeEnv.getProperty("dashboard.enabled",
            "false"));
         result.put("dashboard.uri", SreeEnv.getProperty("dashboard.uri", ""));
         result.put("dashboard.context", SreeEnv.getProperty("dashboard.context",
            ""));
         writeAJAXResult(result, resp);
      }
      else if("setInfo".equals(action)) {
         XMLContainer container = createContainer(req);
         String enabled = (String) container.get("dashboard.enabled");
         // Each change event is fired before setProperty, so the old value read from SreeEnv is
         // still the previous one; the context setting is saved without an event.
         this.firePropertyChange(this, "dashboard.enabled",
                               SreeEnv.getProperty("dashboard.enabled"), enabled);
         SreeEnv.setProperty("dashboard.enabled", enabled);
         String uri = (String) container.get("dashboard.uri");
         this.firePropertyChange(this, "dashboard.uri",
                          SreeEnv.getProperty("dashboard.uri"), uri);
         SreeEnv.setProperty("dashboard.uri", uri);
         String context = (String) container.get("dashboard.context");
         SreeEnv.setProperty("dashboard.context", context);
         // Settings are written to sree.properties under sree.home, or under the working directory
         // when sree.home is not set.
         SreeEnv.save(SreeEnv.getProperty("sree.home", ".") + "/sree.properties");
         writeAJAXResult(Catalog.getCatalog().getString("em.archive.incorrect"), resp);
      }
   }

   /**
    * Lists and deletes dashboards and layouts for the configuration page.
    */
   private void processDashboardConfigurationPage(HttpServletRequest req,
      HttpServletResponse resp, Hashtable table, DashboardRegistry registry)
      throws Exception
   {
      String action = req.getParameter("action");

      if(req.getParameter("action") == null) {
         table.put("isViewer", Boolean.toString(isViewer()));
         Catalog catalog = Catalog.getCatalog(getPrincipal(req));

         // Viewers and the EM get different labels for global dashboards, and only the EM gets the
         // IN_EM flag.
         if(isViewer()) {
            table.put("isViewer", "true");
            table.put("global.label", catalog.getString("dashboard.globalCopyLabel"));
         }
         else {
            table.put("isViewer", "false");
            table.put("IN_EM", Boolean.TRUE);
            table.put("global.label", catalog.getString("dashboard.globalLabel"));
         }

         showPage("/fendato/sree/adm/markup/dashboard_configuration.html",
            resp, table);
      }
      else if("getDashboardNames".equals(action)) {
         // Row 0 holds the localized headers and each dashboard takes one row below, so two
         // dashboards give a 3 by 3 grid with an empty action column.
         String[] dnames = registry.getDashboardNames();
         Arrays.sort(dnames);
         String[][] table1 = new String[dnames.length + 1][3];
         table1[0][0] = Catalog.getCatalog().getString("Dashboard");
         table1[0][1] = Catalog.getCatalog().getString("Dashboard Type");
         table1[0][2] = Catalog.getCatalog().getString("Action");

         for(int i = 1; i < dnames.length + 1; i++) {
            table1[i][0] = dnames[i - 1];
            table1[i][1] = registry.getDashboard(dnames[i - 1]).getType();
            table1[i][2] = "";
         }

         writeAJAXResult(getGridModel(table1), resp);
      }
      else if("deleteDashboard".equals(action)) {
         AuditDAO auditDAO = null;
         ActionRecord record = null;
         Principal principal = getPrincipal(req);

         if(isViewer()) {
            auditDAO = AuditDAOManager.getAuditDAO();
            String sessionID = (principal == null) ?
               XSessionService.createSessionID("usr_", null) :
               ((XPrincipal) principal).getSessionID();
            String name = "delete";
            String oname = null;
            String type = "dashboard";
            Date timestamp = new Date(System.currentTimeMillis());
            record = new ActionRecord(sessionID, name, oname,
               type, timestamp, "failure", null);
         }

         try {
            XMLContainer container = createContainer(req);
            String dashboardName = (String) container.get("dashboardName");

            if(record != null) {
               // As in copyGlobal, the audit name shows the localized label in place of
               // "__GLOBAL".
               record.setObjectName(dashboardName.replaceAll("__GLOBAL",
                  Catalog.getCatalog().getString("dashboard.globalCopyLabel")));
            }

            Dashboard dashboard = registry.getDashboard(dashboardName);
            registry.removeDashboard(dashboardName);
            registry.save();

            if(dashboard != null && dashboard instanceof VSDashboard) {
               removeDashboardViewsheet((VSDashboard) dashboard);
            }

            writeAJAXResult(null, resp);

            if(record != null) {
               record.setActionStatus("success");
            }
         }
         catch(Exception exc) {
            if(record != null) {
               record.setActionStatus("failure");
               record.setActionError(exc.getMessage());
            }

            throw exc;
         }
         finally {
            if(record != null) {
               record.executeInsert(auditDAO);
            }
         }
      }
      else if("getLayoutNames".equals(action)) {
         // Same grid shape as the dashboard list with two columns; no layouts gives a header row
         // only.
         String[] dnames = DashboardRegistry.getLayouts().getDashboardNames();
         Arrays.sort(dnames);
         String[][] table1 = new String[dnames.length + 1][2];
         table1[0][0] = Catalog.getCatalog().getString("Layout");
         table1[0][1] = Catalog.getCatalog().getString("Action");

         for(int i = 1; i <= dnames.length; i++) {
            table1[i][0] = dnames[i - 1];
            table1[i][1] = "";
         }

         writeAJAXResult(getGridModel(table1), resp);
      }
      else if("deleteLayout".equals(action)) {
         AuditDAO auditDAO = null;
         ActionRecord record = null;
         Principal principal = getPrincipal(req);

         if(isViewer()) {
            auditDAO = AuditDAOManager.getAuditDAO();
            String sessionID = (principal == null) ?
                  XSessionService.createSessionID("usr_", null) :
                  ((XPrincipal) principal).getSessionID();
            String name = "delete";
            String oname = null;
            String type = "dashboard";
            Date timestamp = new Date(System.currentTimeMillis());
            record = new ActionRecord(sessionID, name, oname,
                                      type, timestamp, "failure", null);
         }

         try {
            XMLContainer container = createContainer(req);
            String layoutName = (String) container.get("layoutName");

            if(record != null) {
               record.setObjectName(layoutName);
            }

            DashboardRegistry layouts = DashboardRegistry.getLayouts();
            layouts.removeDashboard(layoutName);
            layouts.save();

            writeAJAXResult(null, resp);

            if(record != null) {
               record.setActionStatus("success");
            }
         }
         catch(Exception exc) {
            if(record != null) {
               record.setActionStatus("failure");
               record.setActionError(exc.getMessage());
            }

            throw exc;
         }
         finally {
            if(record != null) {
               record.executeInsert(auditDAO);
            }
         }
      }
   }

   /**
    * Shows which dashboards each role or group gets and lets them be changed through
    * DashboardManager.
    */
   private void processDashboardManagerPage(HttpServletRequest req,
      HttpServletResponse resp, Hashtable table, DashboardRegistry registry)
      throws Exception
   {
      String action = req.getParameter("action");
      SecurityEngine engine = SecurityEngine.getSecurity();
      SecurityProvider provider = engine.getSecurityProvider();

      if(req.getParameter("action") == null) {
         // The page is told whether a security provider exists; the role and group actions below
         // call the provider and need one.
         if(provider == null) {
            table.put("SECURITY_DISABLED", "true");
         }
         else {
            table.put("SECURITY_ENABLED", "true");
         }

         showPage("/fendato/sree/adm/markup/dashboard_manager.html",
            resp, table);
      }
      else {
         DashboardManager manager = DashboardManager.getManager();

         // Each role row holds the role name and a cell text of "role^" followed by its dashboards
         // joined by ", ", for example "role^A, B", or just "role^" when it has none.
         if("getRoles".equals(action)) {
            String[] roles = provider.getRoles();
            Arrays.sort(roles);
            String[][] table1 = new String[roles.length + 1][2];
            table1[0][0] = Catalog.getCatalog().getString("Identity");
            table1[0][1] = Catalog.getCatalog().getString("Dashboard");

            for(int i = 0; i < roles.length; i++) {
               table1[i + 1][0] = roles[i];
               DefaultIdentity id = new DefaultIdentity(roles[i], Identity.ROLE);
               String[] dbnames = manager.getDashboards(id);
               StringBuffer sb = new StringBuffer("role^");

               for(int j = 0; j < dbnames.length; j++) {
                  String delim = (j == dbnames.length - 1) ? "" : ", ";
                  sb.append(dbnames[j] + delim);
               }

               table1[i + 1][1] = sb.toString();
            }

            writeAJAXResult(getGridModel(table1), resp);
         }
         else if("getGroups".equals(action)) {
            // Groups use the same grid as roles with the prefix "group^".
            String[] groups = provider.getGroups();
            Arrays.sort(groups);
            String[][] table1 = new String[groups.length + 1][2];
            table1[0][0] = Catalog.getCatalog().getString("Identity");
            table1[0][1] = Catalog.getCatalog().getString("Dashboard");

            for(int i = 0; i < groups.length; i++) {
               table1[i + 1][0] = groups[i];
               DefaultIdentity id = new DefaultIdentity(groups[i], Identity.GROUP);
               String[] dbnames = manager.getDashboards(id);
               StringBuffer sb = new StringBuffer("group^");

               for(int j = 0; j < dbnames.length; j++) {
                  String delim = (j == dbnames.length - 1) ? "" : ", ";
                  sb.append(dbnames[j] + delim);
               }

               table1[i + 1][1] = sb.toString();
            }

            writeAJAXResult(getGridModel(table1), resp);
         }
         else if("getDashboards".equals(action)) {
            // The identity type arrives as an integer parameter; a non-numeric value throws
            // NumberFormatException.
            String name = Tool.byteDecode(req.getParameter("name"));
            int type = Integer.parseInt(req.getParameter("type"));
            DefaultIdentity id = new DefaultIdentity(name, type);
            String[] dashboards = manager.getDashboards(id);
            int enblen = dashboards.length;
            // Enabled dashboards are listed first in manager order, then every other registry name
            // sorted and marked "false"; with enabled [B, A] and registry [A, B, C, D] the rows
            // are B, A true and C, D false.
            String[] dnames = registry.getDashboardNames();
            List enblst = Arrays.asList(dashboards);
            List lst = Arrays.asList(dnames);
            Set set = new HashSet(lst);
            set.removeAll(new HashSet(enblst));
            Object[] disabled = set.toArray();
            Arrays.sort(disabled);
            String[][] table1 = new String[enblen + disabled.length + 1][3];
            table1[0][0] = Catalog.getCatalog().getString("Dashboard");
            table1[0][1] = Catalog.getCatalog().getString("Enable");
            table1[0][2] = Catalog.getCatalog().getString("Arrange");

            for(int i = 0; i < enblen; i++) {
               table1[i + 1][0] = dashboards[i];
               table1[i + 1][1] = "true";
               table1[i + 1][2] = "";
            }

            for(int i = 0; i < disabled.length; i++) {
               table1[i + 1 + enblen][0] = disabled[i].toString();
               table1[i + 1 + enblen][1] = "false";
               table1[i + 1 + enblen][2] = "";
            }

            writeAJAXResult(getGridModel(table1), resp);
         }
         else if("setDashboards".equals(action)) {
            XMLContainer container = createContainer(req);
            String name = (String) container.get("name");
            int type = Integer.parseInt((String) container.get("type"));
            DefaultIdentity id = new DefaultIdentity(name, type);
            String dashboards = (String) container.get("dashboards");
            manager.setDashboards(id, dashboards == null ? null : dashboards.split("\\^"));
            manager.save();
            writeAJAXResult(null, resp);
         }
      }
   }

   /**
    * Deletes a dashboard's viewsheet only when it is user-scoped, owned by the current user, and
    * marked as a composed dashboard, as set when setVSDashboard creates one.
    */
   private void removeDashboardViewsheet(VSDashboard dbd) {
      ViewsheetEntry viewsheet = dbd.getViewsheet();
      AssetRepository rep = AssetUtil.getAssetRepository(false);
      AssetEntry entry = viewsheet == null ? null :
         AssetEntry.createAssetEntry(viewsheet.getIdentifier());
      Principal current = KeyRing.getContextPrincipal();
      String currentUser = current == null ? null : current.getName();

      if(entry != null && entry.getScope() == AssetRepository.USER_SCOPE && currentUser != null &&
         currentUser.equals(entry.getUser()))
      {
         try {
            // The sheet is read and removed as its owner, which the test above made equal to the
            // current user.
            XPrincipal prin = new XPrincipal(entry.getUser());
            Viewsheet sheet = (Viewsheet) rep.getSheet(entry, prin, false, false);

            // Viewsheets the user chose rather than ones created for the dashboard lack the
            // composed flag and are kept.
            if(sheet.getViewsheetInfo().isComposedDashboard()) {
               rep.removeSheet(entry, prin, false);
            }
         }
         catch(Exception ex) {
            // ignore it
         }
      }
   }

   /**
    * Becomes true only inside the synchronized block in process, once the Dashboard extension is
    * registered and the repository servlet is running; it is never reset.
    */
   private boolean dashboardInitialized = false;
}
