/*
 * Serves the portal web interface by reading the "op" request parameter and routing each request
 * to a private handler that either fills a Hashtable of template variables (metas) for showPage,
 * or writes an AJAX result, image or small HTML/script directly to the response. Most handlers
 * pick a sub-step from a second "action" parameter, and the portal tabs, repository tree,
 * preferences, schedule queue and dashboards each have their own branch. Settings come from
 * SreeEnv properties, per-user UserEnv properties and the shared PortalThemesManager. Scheduler
 * and dashboard requests are forwarded to a lazily created TaskController or DashboardHandler
 * through ServiceRequestWrapper. Every exception thrown by a handler reaches the catch in process,
 * which logs it and reports it in a form that suits an AJAX or a plain page request.
 */
package fendato.sree.web;

import fendato.report.chart.ChartDescriptor;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.Common;
import fendato.report.lens.DefaultChartLens;
import fendato.sree.AnalyticRepository;
import fendato.sree.CompositeArchiveEntry;
import fendato.sree.DefaultFolderEntry;
import fendato.sree.FolderEntry;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.SreeLog;
import fendato.sree.UserEnv;
import fendato.sree.adm.DashboardHandler;
import fendato.sree.adm.TaskController;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.HttpServletRequestWrapper;
import fendato.sree.internal.QueuedRepletInfo;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.WebHandler;
import fendato.sree.internal.XMLContainer;
import fendato.sree.portal.PortalTab;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.portal.PortalWelcomePage;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.ReportDataDescriptor;
import fendato.sree.web.dashboard.Dashboard;
import fendato.sree.web.dashboard.DashboardFactory;
import fendato.sree.web.dashboard.DashboardManager;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.PortletDashboard;
import fendato.sree.web.dashboard.PortletRegistry;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.uql.viewsheet.VSSnapshot;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;
import fendato.util.DataSpace;
import fendato.util.GroupedThread;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.servlet.ServletInputStream;

import org.w3c.dom.Element;

/**
 * Request handler for the portal operations listed in opCodes; the only state it keeps between
 * requests is the two lazily created delegates, scheduler and dashHandler.
 */
public class PortalHandler extends WebHandler {
   /**
    * Entry point for every portal request. A fresh metas table is built on each call, so values
    * put there by one request never reach another. The op value is matched case-insensitively,
    * except for the "dashboard_" prefix test, which is case-sensitive. An op that matches no
    * branch writes nothing.
    */
   @Override
   public void process(ServiceRequest request, ServiceResponse response,
                       PrintWriter out, AnalyticRepository repository,
                       String wid)
      throws Exception
   {
      // Template variables shared by every page branch; the encoding and the servlet link URI are
      // set first so every rendered page can use them.
      Hashtable metas = new Hashtable();
      String encode = SreeEnv.getProperty("html.character.encode", "UTF-8");
      metas.put("html.character.encode", encode);
      metas.put("SERVLET", request.getLinkURI());

      String operation = request.getParameter("op");
      // A missing op is turned into the empty string so the equals calls below cannot fail on
      // null, and it then selects the main portal page.
      operation = operation == null ? "" : operation;

      try {
         if(operation.equals("") || operation.equalsIgnoreCase("replettree")) {
            processPortalPage(request, response, metas);
         }
         else if(operation.equalsIgnoreCase("portal_getPortalTabs")) { // get information of portal tabs
            processGetPortalTabs(request, response, repository);
         }
         else if(operation.equalsIgnoreCase("portal_showPortalTabs")) { // show portal tabbed panel
            processShowPortalTabs(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("portal_dashboard") ||
                 operation.equalsIgnoreCase("portal_portalwelcome")) {
            processDashboardTab(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("portal_design")) {
            processDesignTab(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("portal_report") ||
                 operation.equalsIgnoreCase("portal_organize") ||
                 operation.equalsIgnoreCase("portal_organize_content"))
         {
            processReportTab(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("embeddedtree")) {
            if(request.getParameter("filter") != null) {
               metas.put("filter", request.getParameter("filter"));
            }

            metas.put("newwindow", SreeEnv.getProperty("html.page.window", "false"));
            String target = SreeEnv.getProperty("html.page.frame");

            if(target != null) {
               metas.put("target", target);
            }

            showRepositoryTree(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("portal_organize_tree"))  {
            // Parameters are rewritten on the request itself so that processReportTab takes its
            // showRepositoryTree branch and showRepositoryTree sees organize=true, which yields
            // the ORGANIZE variable.
            request.setParameter("organize", "true");
            request.setParameter("action" , "showRepositoryTree");
            processReportTab(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("portal_portaltree")) {
            request.setParameter("action" , "showRepositoryTree");
            processReportTab(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("portal_portallist")) {
            metas.put("isRoot", "false");
            // The literal 1 is the list type that showReportTabContent maps to ReportListType
            // "true"; isRoot is fixed to "false" here.
            showReportTabContent(request, response, metas, 1);
         }
         else if(operation.equalsIgnoreCase("portal_welcome")) {
            processWelcomePage(request, response, metas);
         }
         else if(operation.equalsIgnoreCase("portal_logo")) {
            HTMLUtil.getLogo(((HttpServiceRequest) request).getRequest(),
                             ((HttpServiceResponse) response).getResponse());
         }
         else if(operation.equalsIgnoreCase("portal_preferences")) {
            processPreferences(request, response, metas, repository);
         }
         else if(operation.equalsIgnoreCase("scheduler_tasks")) {
            processScheduleTab(request, response, metas, repository);
         }
         else if(operation.startsWith("dashboard_") ||
                 operation.equalsIgnoreCase("portalhelp_dashboard"))
         {
            if(operation.equalsIgnoreCase("portalhelp_dashboard")){
               // The help op is rewritten to dashboard_configuration before forwarding, and
               // ServiceRequestWrapper reads parameters from this request, so DashboardHandler
               // sees the rewritten value.
               request.setParameter("op", "dashboard_configuration");
            }

            processDashboard(request, response);
         }
      }
      catch(Exception ex) {
         // Every handler failure ends here, including parse errors from bad XML bodies or numbers.
         // AJAX callers get the exception as an AJAX result, while page requests get an error page
         // built from the exception message.
         SreeLog.print(ex, SreeLog.ERROR);

         if(HTMLUtil.isAJAXRequest(request)) {
            HTMLUtil.writeAJAXResult(ex, response);
         }
         else {
            HTMLUtil.showError(ex.getMessage(), response);
         }
      }
   }

   /**
    * Builds the outer portal page. The help, preferences, logout and search variables are each set
    * only when the themes manager reports that button code as visible.
    */
   private void processPortalPage(ServiceRequest request, ServiceResponse response,
                                  Hashtable metas) throws Exception
   {
      String viewerTitle = SreeEnv.getProperty("html.repservlet.title",
                                               Catalog.getCatalog().getString("Style Intelligence"));
      metas.put("viewer.title", viewerTitle);
      PortalThemesManager tmanager = PortalThemesManager.getManager();

      if(tmanager.isButtonVisible(1)) {
         metas.put("PORTAL_HELP", "true");
      }

      if(tmanager.isButtonVisible(2)) {
         metas.put("PORTAL_PREFERENCES", "true");
      }

      String log = SreeEnv.getProperty("security.provider");

      // The logout variable carries the configured security provider value and is set only when a
      // provider is configured and its button is visible.
      if(log != null &&
         tmanager.isButtonVisible(4))
      {
         metas.put("PORTAL_LOGOUT", log);
      }

      if(tmanager.isButtonVisible(8)) {
         metas.put("PORTAL_SEARCH", "true");

         // Search is shown when its button is visible, but it is only marked enabled when archive
         // indexing is not switched off (the default counts as on) and a report archive exists.
         if(SreeEnv.getProperty("report.archive.indexing","true").equalsIgnoreCase("true") &&
            ArchiveEngine.getReportArchive() != null)
         {
            metas.put("PORTAL_SEARCH_ENABLED", "true");
         }
      }

      String dir = "/fendato/sree/web/portal_page.html";
      showPage(dir, response, metas);
   }

   /**
    * Get preferences of the portal tab.
    */
   private void processGetPortalTabs(ServiceRequest request,
                                     ServiceResponse response,
                                     AnalyticRepository repository)
      throws Exception
   {
      // Each manager tab is cloned before it may be renamed, so the "Viewer" rename below changes
      // only the copy sent to this client.
      response.setContentType("text/xml");

      Principal principal = request.getPrincipal();
      PortalThemesManager manager = PortalThemesManager.getManager();

      Vector portalTabs = new Vector();

      for(int i = 0; i < manager.getPortalTabsCount(); i++) {
         PortalTab tab = (PortalTab) manager.getPortalTab(i).clone();
         String name = tab.getName();

         // dashboard: needs the component and the dashboard.enabled property
         if(name.equals("Dashboard") &&
            (!Tool.isComponentAvailable("Dashboard") ||
             "false".equals(SreeEnv.getProperty("dashboard.enabled", "false")))) {
            continue;
         }

         // report (viewer)
         if(name.equals("Report") && !Tool.isComponentAvailable("Report")) {
            tab.setName("Viewer");
         }
         else if(name.equals("Scorecard") && !Tool.isComponentAvailable("Alert")
            || name.equals("Schedule") &&
               (!repository.checkPermission(
                  principal, "__fendato_schedule", 'r')
                || !Tool.isComponentAvailable("Report")))
         {
            continue;
         }

         portalTabs.add(tab);
      }

      PortalTab[] elements = new PortalTab[portalTabs.size()];
      portalTabs.toArray(elements);

      // The kept tabs are copied into a typed array and written as the AJAX result.
      HTMLUtil.writeAJAXResult(elements, response);
   }

   /**
    * Show portal tabbed panel.
    */
   private void processShowPortalTabs(ServiceRequest request,
                                      ServiceResponse response,
                                      Hashtable metas,
                                      AnalyticRepository repository)
      throws Exception
   {
      Principal principal = request.getPrincipal();

      // The schedule permission is passed to the tabbed panel template as the string "true" or
      // "false".
      if(!repository.checkPermission(principal, "__fendato_schedule", 'r')) {
         metas.put("schedule_permission", "false");
      }
      else {
         metas.put("schedule_permission", "true");
      }

      showPage("/fendato/sree/web/portal_tabbedpanel.html", response, metas);
   }

   /**
    * Process Design tab request.
    */
   private void processDesignTab(ServiceRequest request, ServiceResponse response,
                                 Hashtable metas, AnalyticRepository repository)
         throws Exception
   {
      // Only the plain request without an action is handled; any action value returns without
      // writing a response.
      String action = request.getParameter("action");

      if(action == null) {
         showDesignTabContent(request, response, metas, repository);
      }
   }

   /**
    * Show Design tab content.
    */
   private void showDesignTabContent(ServiceRequest request, ServiceResponse response, Hashtable metas,
                                     AnalyticRepository repository) throws Exception
   {
      Principal principal = request.getPrincipal();
      PortalThemesManager manager = PortalThemesManager.getManager();
      String themes = manager.getColorScheme();
      String family = manager.getFontFamily();

      // disable loading indicator when the page load
      metas.put("NO_ONLOAD", "true");

      // Ad hoc report design needs both the Report component and the Adhoc web extension for this
      // principal.
      if(Tool.isComponentAvailable("Report") &&
         WebService.isWebExtEnabled(repository, principal, "Adhoc"))
      {
         metas.put("REPORT_ENABLED", "true");
      }

      if(WebService.isWebExtEnabled(repository, principal, "DataWorksheet")) {
         metas.put("EXPLOREVIEW_ENABLED", "true");
      }

      // Here too an unset dashboard.enabled property counts as "false", which keeps the dashboard
      // designer hidden.
      if(WebService.isWebExtEnabled(repository, principal, "Dashboard") &&
         !"false".equals(SreeEnv.getProperty("dashboard.enabled", "false")))
      {
         metas.put("DASHBOARD_ENABLED", "true");

         // if true, the dashboard will be shown when page load
         if("true".equals(request.getParameter("show_dashboard"))) {
            metas.put("SHOW_DASHBOARD_ONLOAD", "true");
            metas.remove("NO_ONLOAD"); // enable loading indicator
         }
      }

      if(principal != null) {
         metas.put("PRINCIPAL", "true");
         metas.put("principal", principal.getName());
      }

      // determines if the report component is available
      boolean eaa = Tool.isComponentAvailable("Report");
      metas.put("ReportEnabled", eaa+"");

      metas.put("THEME", themes);
      metas.put("FONTFAMILY", family);
      showPage("/fendato/sree/web/design_tab.html", response, metas);
   }

   /**
    * Process Dashboard tab request.
    */
   private void processDashboardTab(ServiceRequest request,
                                    ServiceResponse response, Hashtable metas,
                                    AnalyticRepository repository)
         throws Exception
   {
      // Three forms: no action renders the dashboard tab page, getTabs returns the tab list as
      // AJAX, and show renders the iframe for one dashboard. Other actions write nothing.
      String action = request.getParameter("action");

      if(action == null) {
         showDashboardTabContent(request, response, metas, repository);
      }
      else if(action.equals("getTabs")) {
         getDashboardTabs(request, response);
      }
      else if(action.equals("show")) {
         showDashboard(request, response, metas);
      }
   }

   /**
    * Show Dashboard tab content.
    */
   private void showDashboardTabContent(ServiceRequest request, ServiceResponse response, Hashtable metas,
                                        AnalyticRepository repository) throws Exception
   {
      Principal principal = request.getPrincipal();
      // loadAllOnInit is a per-user preference that defaults to "false" and is saved by
      // processSetPreferences.
      String loadAllOnInit =
      (String) UserEnv.getProperty(principal, "loadAllOnInit", "false");
      metas.put("loadAllOnInit", loadAllOnInit);

      // Editing is allowed only when the principal has read permission on the dashboard resource.
      boolean editable = repository.checkPermission(principal,
                                                    "__fendato_dashboard",
                                                     'r');
      metas.put("editable", editable ? "true" : "false");
      // When no tab is requested, the first tab (index "0") is selected.
      String selected_tab = request.getParameter("selectedtab");

      if(selected_tab != null) {
         metas.put("selected.tab", request.getParameter("selectedtab"));
      }
      else {
         metas.put("selected.tab", "0");
      }

      showPage("/fendato/sree/web/dashboard_tab.html", response, metas);
   }

   /**
    * Get portlets.
    *
    * @param request the specified service request.
    * @param response the specified service response.
    */
   private void getDashboardTabs(ServiceRequest request,
                                 ServiceResponse response) throws Exception
   {
      // The user is taken from the thread's context principal, not from the request.
      String user = KeyRing.getContextPrincipal().getName();
      DashboardManager manager = DashboardManager.getManager();
      DashboardRegistry uregistry = DashboardRegistry.getRegistry(user);
      DashboardRegistry gregistry = DashboardRegistry.getRegistry();

      // Each name returned for the user's identity is looked up in the user's own registry first
      // and then in the global one. The type letter "u" or "g" that is put into the link tells
      // showDashboard which registry to use later.
      String[] dashboards =
         manager.getDashboards(new DefaultIdentity(user, Identity.USER));
      PortalTab[] tabs = new PortalTab[dashboards.length];

      for(int i = 0; i < dashboards.length; i++) {
         String link= null, type= "g";
         boolean isUser = false;
         Dashboard dashboard = uregistry.getDashboard(dashboards[i]);

         if(dashboard != null) {
            type = "u";
            isUser = true;
         }
         else {
            dashboard = gregistry.getDashboard(dashboards[i]);
            type = "g";
         }

         // For example, a global dashboard named Sales gives the link
         // "op=portal_dashboard&action=show&name=Sales&type=g".
         link = "op=portal_dashboard&action=show&name=" + dashboards[i] +
            "&type=" + type;
         tabs[i] = new PortalTab(dashboards[i], link, dashboard.getType(),
                                 true, isUser);
      }

      HTMLUtil.writeAJAXResult(tabs, response);
   }

   /**
    * Show dashboard iframe.
    * @param request the servlet request.
    * @param response the servlet response.
    * @param metas the page arguments.
    */
   private void showDashboard(ServiceRequest request, ServiceResponse response, Hashtable metas)
      throws Exception
   {
      // Reload-on-select is passed on only for portlet dashboards; other dashboard kinds always
      // send false.
      boolean resetdashboard = false;
      String name = request.getParameter("name");
      String type = request.getParameter("type");
      Principal principal = request.getPrincipal();
      DashboardRegistry registry;

      // The type letter from the tab link selects the registry, so "u" reads the requesting user's
      // registry and any other value reads the global one.
      if("u".equals(type)) {
         registry = DashboardRegistry.getRegistry(principal.getName());
      }
      else {
         registry = DashboardRegistry.getRegistry();
      }

      Dashboard dashboard = registry.getDashboard(name);

      if(dashboard instanceof PortletDashboard) {
         resetdashboard = ((PortletDashboard) dashboard).isReloadOnSelect();
      }

      String dURL = SreeEnv.getProperty("dashboard.uri" , "/sree/dashboard");
      // For example, with the default URI, name Sales, type g and a non-portlet dashboard, this
      // gives "/sree/dashboard/&name=Sales&type=g&resetdashboard=false". That string becomes the
      // iframe source in the template.
      String burl = dURL + "/" +"&name=" + name + "&type=" + type +
         "&resetdashboard=" + resetdashboard;

      metas.put("NO_FLOAT_TOOLBAR", "true");
      String link = request.getLinkURI();
      // The servlet and resource URIs are both the link URI followed by whatever SUtil.getConcat
      // returns for it.
      metas.put("servlet", link + SUtil.getConcat(link));
      metas.put("resourceURI", link + SUtil.getConcat(link));
      metas.put("reportiframe", burl);
      metas.put("IGNORE_CANCEL", "true");

      PortalThemesManager manager = PortalThemesManager.getManager();
      String theme = manager.getColorScheme();
      String fontFamily = manager.getFontFamily();

      metas.put("theme", theme);
      metas.put("fontFamily", fontFamily);
      showPage("/fendato/sree/web/iframe.html", response, metas);
   }

   /**
    * Process Report tab request.
    */
   private void processReportTab(ServiceRequest request,
                                 ServiceResponse response,
                                 Hashtable metas,
                                 AnalyticRepository repository)
      throws Exception
   {
      // A missing action renders the report tab page. Every other action listed below returns a
      // tree page, AJAX data, a thumbnail or a queue result, and an unknown action writes nothing.
      String action = request.getParameter("action");

      if(action == null) {
         // isRoot is "true" only for the portal_organize op; portal_report and
         // portal_organize_content give "false".
         metas.put("isRoot", "" + "portal_organize".equalsIgnoreCase(request.getParameter("op")));
         showReportTabContent(request, response, metas, PortalThemesManager.getManager().getReportListType());
      }
      else if(action.equals("showRepositoryTree")) {
         if(request.getParameter("filter") != null) {
            metas.put("filter", request.getParameter("filter"));
         }

         // always set to 'false' here
         metas.put("newwindow", "false");
         showRepositoryTree(request, response, metas, repository);
      }
      else if(action.equals("getSubEntries")) {
         String isRepository = request.getParameter("isRepository");

         // Repository browsing turns off the thread's administrative flag before entries are
         // listed, so the listing is done as a non-administrative thread.
         if("true".equals(isRepository)) {
            GroupedThread.setThreadAdministrative(false);
         }

         getSubEntries(request, response, repository);
      }
      else if(action.equals("showSearchTree")) {
         showSearchTree(request, response, metas);
      }
      else if(action.equals("addToQueue")) {
         addToQueue(request, response, repository, metas);
      }
      else if(action.equals("getPortletThumbnail")) {
         getPortletThumbnail(request, response);
      }
   }

   /**
    * The list type is compared with 1 only, so any other value renders the report tab with
    * ReportListType "false". The newReport flag defaults to "false".
    */
   private void showReportTabContent(ServiceRequest request,
                                     ServiceResponse response,
                                     Hashtable metas, int type)
      throws Exception
   {
      String newReport = request.getParameter("newReport");
      newReport = newReport == null ? "false" : newReport;
      metas.put("newReport", newReport);

      if(type == 1) {
         metas.put("ReportListType", "true");
      }
      else {
         metas.put("ReportListType", "false");
      }

      showPage("/fendato/sree/web/report_tab.html", response, metas);
   }

   /**
    * Fills the variables for the repository tree page. Most are optional flags taken straight from
    * request parameters, or configured header and footer texts.
    */
   private void showRepositoryTree(ServiceRequest request,
                                   ServiceResponse response,
                                   Hashtable metas,
                                   AnalyticRepository repository)
      throws Exception
   {
      PortalThemesManager manager = PortalThemesManager.getManager();
      String theme = manager.getColorScheme();
      String fontFamily = manager.getFontFamily();

      if(request.getParameter("ReportListType") != null) {
         metas.put("ReportListType",
            request.getParameter("ReportListType"));
      }
      else {
         metas.put("ReportListType", "false");
      }

      metas.put("autoExpand", manager.isAutoExpand() + "");

      // This must run before isThreadAdministrative is read below; with isRepository=true the flag
      // is cleared, so ReportComponentDisabled is never set for that request.
      String isRepository = request.getParameter("isRepository");

      if("true".equals(isRepository)) {
         GroupedThread.setThreadAdministrative(false);
      }

      if("true".equals(request.getParameter("hideLink"))) {
         metas.put("HIDELINK", "HIDELINK");
      }

      String taget = request.getParameter("target");

      if(taget!= null) {
         metas.put("target", taget);
      }

      if("true".equals(request.getParameter("organize"))) {
         metas.put("ORGANIZE", "ORGANIZE");
      }

      if("true".equals(request.getParameter("doorganize"))) {
         metas.put("doorganize", "organize();");
      }

      String header = SreeEnv.getProperty("html.repository.header", "");
      String footer = SreeEnv.getProperty("html.repository.footer", "");

      // An empty header or footer property hides that section; a non-empty one is shown and its
      // text is passed to the template.
      if(!header.equals("")) {
         metas.put("HEADER_VISIBLE", "true");
         metas.put("html.repository.header", header);
      }

      if(!footer.equals("")) {
         metas.put("FOOTER_VISIBLE", "true");
         metas.put("html.repository.footer", footer);
      }

      metas.put("showSuffix", SreeEnv.getProperty("archive.fullName", "true"));
      metas.put("THEME", theme);
      metas.put("FONTFAMILY", fontFamily);

      boolean eaEnabled = false;
      Principal principal = request.getPrincipal();

      // The user name is shown only when there is no custom header and the user is not
      // "anonymous". It is byte-encoded before it goes into the page.
      if(header.equals("") && !("anonymous".equals(principal.getName()))) {
         metas.put("USERNAME_VISIBLE", "true");
         metas.put("user.name", Tool.byteEncode(principal.getName()));
      }

      if(WebService.isWebExtEnabled(repository, principal, "DataWorksheet")) {
         eaEnabled = true;
      }

      metas.put("EAENABLED", eaEnabled + "");
      boolean ra = GroupedThread.isThreadAdministrative();
      boolean eaa = Tool.isComponentAvailable("Report");

      // The disabled marker is set only for an administrative thread on a system without the
      // Report component, and it is removed in every other case.
      if(ra && !eaa) {
         metas.put("ReportComponentDisabled", "true");
      }
      else {
         metas.remove("ReportComponentDisabled");
      }

      showPage("/fendato/sree/web/repository_tree.html", response, metas);
   }

   private void showSearchTree(ServiceRequest request,
                               ServiceResponse response,
                               Hashtable metas) throws Exception
   {
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      // The search text is decoded from the request and encoded again before it is put in the page
      // variables. A missing parameter leaves searchString unset.
      String searchString = Tool.byteDecode(request.getParameter(
         "searchString"));

      if(searchString != null) {
         metas.put("searchString", Tool.byteEncode(searchString));
      }

      ReportArchive archive = ArchiveEngine.getReportArchive();

      // Search needs a configured report archive; without one, the localized message is thrown and
      // becomes an error page or AJAX error in process.
      if(archive == null) {
         throw new Exception(catalog.getString("em.registry.archiveSet"));
      }

      boolean versioned = archive.isVersioned();
      metas.put("isVersioned", versioned + "");
      showPage("/fendato/sree/web/searchTree.html", response, metas);
   }

   /**
    * The request body is an XML document whose first child describes the parent folder (class,
    * path and owner). Its children that the requester may read are returned as an AJAX result.
    */
   private void getSubEntries(ServiceRequest request,
                              ServiceResponse response,
                              AnalyticRepository repository) throws Exception
   {
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      Element elem0 = (Element) Tool.parseXML(request.getInputStream()).getFirstChild();
      String cname = Tool.getAttribute(elem0, "class");
      String path = Tool.getAttribute(elem0, "path");
      String owner = Tool.getAttribute(elem0, "owner");
      // Only the class names accepted by createRepositoryEntry can be instantiated; any other name
      // throws before any XML is parsed into an entry.
      RepositoryEntry parentEntry = createRepositoryEntry(cname, path, owner, catalog);

      // Only folder entries are accepted as parents, and their state is then filled from the same
      // element; a non-folder entry is rejected with the invalid-entry message.
      if(parentEntry instanceof FolderEntry) {
         parentEntry.parseXML(elem0);
      }
      else {
         throw new Exception(catalog.getString("em.registry.invalidEntry"));
      }

      String type = request.getParameter("filter");
      // The filter defaults to 127. The literal text "null" and any non-numeric value keep the
      // default, while a numeric value such as "3" replaces it.
      int filterInt = 127;

      if(type != null && !"null".equals(type)) {
         try {
            filterInt = Integer.parseInt(type);
         }
         catch(NumberFormatException ex) {
            // keep the default filter
         }
      }

      Principal user = request.getPrincipal();

      HTMLUtil.writeAJAXResult(
         repository.getRepositoryEntries(parentEntry.getPath(), user, "r", filterInt),
         response);
   }

   /**
    * Adds the report to the user's queue and branches on the repository's result code: -1 shows a
    * failure message, 0 writes a script that sends the parent frame to the report page, and 1
    * shows the loading-over page.
    */
   private void addToQueue(ServiceRequest request, ServiceResponse response,
                           AnalyticRepository repository, Hashtable metas)
      throws IOException
   {
      String link = request.getLinkURI();
      String pn = request.getParameter("pn");
      String id = request.getParameter("repletID");
      // The replet ID arrives byte-encoded; it is decoded for the repository calls and encoded
      // again when it is put back into the redirect URL.
      id = Tool.byteDecode(id);
      String name = repository.getRepletContext(id).getName();
      Principal user = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(user);

      switch(repository.addToQueue(id, name, user)) {
      case -1:
         String msg = catalog.getString("viewer.report.addToQueueFailed");
         HTMLUtil.showError(msg, response);
         break;

      case 0:
         response.setContentType("text/html");

         // encode the page parameter so it cannot break out of the script
         String epn = pn == null ? null : URLEncoder.encode(pn, "UTF-8");
         // The page is written directly with UTF-8 and closed, so no template is used for this
         // branch.
         PrintWriter out = new PrintWriter(new OutputStreamWriter(
            response.getOutputStream(), "UTF8"));
         out.println("<html><head>");
         out.println("</head><body>");
         out.println("<script>");
         out.println("   parent.location=\"" + link + "?op=page&ID=" +
                     Tool.byteEncode(id) + "&pn=" + epn + "\";");
         out.println("</script>");
         out.println("</body>");
         out.println("</html>");
         out.flush();
         out.close();
         break;

      case 1:
         showPage(
            "/fendato/sree/web/markup/loading_over.html", response, metas);
         break;
      }
   }

   /**
    * Draws a placeholder chart of the given size: a white background with a fixed four-category,
    * single-series sample chart (values 1 to 4) painted over the whole w by h area.
    */
   private Image createDummyThumbnail(int w, int h) {
      Image image = Tool.createImage(w, h, false);
      final Graphics g = image.getGraphics();
      g.setColor(Color.WHITE);
      g.fillRect(0, 0, w, h);
      ChartElementDef helem = new ChartElementDef();
      String[] lbls = {"East", "West", "North", "South"};
      Number[][] vals = { { new Integer(1), new Integer(2),
                            new Integer(3), new Integer(4) } };
      DefaultChartLens lens = new DefaultChartLens(lbls, vals);
      ChartDescriptor desc = new ChartDescriptor();
      desc.setChartStyle(8);
      desc.setLegendPosition(0);
      helem.setChartDescriptor(desc);
      helem.setChart(lens);
      helem.getPainter().paint(g, 0, 0, w, h);

      return image;
   }

   private void getPortletThumbnail(ServiceRequest request,
                                    ServiceResponse response)
      throws Exception
   {
      // Thumbnails are cached as "<portletId>.png" in the data space folder "pregenerated". A
      // cached file is served as is, so the image is built only on the first request for a portlet
      // ID.
      response.setContentType("image/png");

      String portletId = request.getParameter("portletId");
      DataSpace dataSpace = DataSpace.getDataSpace();

      if(!dataSpace.exists("pregenerated", portletId + ".png")) {
         // The cache folder is created on first use, before any file is written into it.
         if(!dataSpace.exists(null, "pregenerated")) {
            dataSpace.makeDirectory("pregenerated");
         }

         PortletRegistry reg = DashboardFactory.getPortletRegistry();
         String dim = reg.getReportletVersion(portletId);
         Image image = null;

         // For replet portlets the stored version string is passed to createThumbnail together
         // with the path and the requesting principal. If no image comes back, a 180 by 144
         // placeholder is used.
         if("RepletPortlet".equals(reg.getReportletType(portletId))) {
            String path = reg.getReportletPath(portletId);

            image = SUtil.getRepletRepository().createThumbnail(path, dim, request.getPrincipal());

            if(image == null) {
               image = createDummyThumbnail(180, 144);
            }
         }
         else {
            int w = reg.getReportletWidth(portletId);
            int h = reg.getReportletHeight(portletId);

            // A negative stored width or height means the size is taken from the sheet instead. A
            // viewsheet gives its view size, a snapshot gives the view size of its first outer
            // dependent, and any other sheet keeps 400 by 400.
            if(w < 0 || h < 0) {
               AssetEntry entry = AssetEntry.createAssetEntry(
                  reg.getReportletPath(portletId));
               AssetRepository rep = AssetUtil.getAssetRepository(false);
               AbstractSheet vs = rep.getSheet(entry, null, false, false);
               Dimension dim0 = new Dimension(400, 400);

               if(vs instanceof Viewsheet) {
                  dim0 = ((Viewsheet) vs).getViewSize();
               }
               else if(vs instanceof VSSnapshot) {
                  AssetEntry entry0 = ((VSSnapshot) vs).getOuterDependents()[0];
                  vs = rep.getSheet(entry0, null, false, false);
                  dim0 = ((Viewsheet) vs).getViewSize();
               }

               w = dim0.width;
               h = dim0.height;
            }

            // Every portlet other than a replet portlet gets the placeholder chart, drawn at the
            // size found above.
            image = createDummyThumbnail(w, h);
         }

         OutputStream out = dataSpace.getOutputStream("pregenerated",
                                                      portletId + ".png");

         // The stream is closed after the PNG is written, and it is released back to the data
         // space in finally even if writing fails.
         try {
            Common.writePNG(image, out, false);
            out.close();
         }
         finally {
            dataSpace.releaseOutputStream(out);
         }
      }

      InputStream input = dataSpace.getInputStream("pregenerated",
                                                   portletId + ".png");

      try {
         OutputStream output = response.getOutputStream();
         Tool.copyTo(input, output);
         output.close();
      }
      catch(Exception e) {
         if(!Tool.isBrokenPipeException(e)) {
            throw e;
         }
         // log exception so we know it happened
         SreeLog.print(e, SreeLog.DEBUG);
      }
      finally {
         // The cached file's stream is always closed and released, whether or not copying
         // succeeded.
         input.close();
         dataSpace.releaseInputStream(input);
      }
   }

   private void processWelcomePage(ServiceRequest request,
                                   ServiceResponse response,
                                   Hashtable metas) throws Exception
   {
      PortalThemesManager manager = PortalThemesManager.getManager();
      PortalWelcomePage welcomePage = manager.getWelcomePage();
      // A missing welcome page is treated like one with empty data, and both produce an empty HTML
      // document.
      String vpath = welcomePage == null ? "" : welcomePage.getData();

      if(vpath == null || vpath.length() == 0) {
         response.setContentType("text/html");
         StringBuffer tflag = new StringBuffer();
         tflag.append("<html></html>");
         PrintWriter writer = HTMLUtil.getWriter(response);
         writer.write(tflag.toString());
         writer.close();
      }
      else if(welcomePage.getType() == 1) {
         URL url = new URL(vpath);
         String prot = url.getProtocol();

         if("http".equals(prot) || "https".equals(prot)) {
            response.setContentType("text/html");
            StringBuffer tflag = new StringBuffer();
            tflag.append("<html><body></body><script>");
            tflag.append("window.location = '" + Tool.escapeJavascript(vpath) + "';");
            tflag.append("</script></html>");
            PrintWriter writer = HTMLUtil.getWriter(response);
            writer.write(tflag.toString());
            writer.close();
         }
         else {
            InputStream input = url.openStream();

            try {
               OutputStream output = response.getOutputStream();
               Tool.copyTo(input, output);
               output.close();
            }
            finally {
               input.close();
            }
         }
      }
      else {
         // Any other type uses the data as the template path for showPage.
         showPage(vpath, response, metas);
      }
   }

   /**
    * Show the preferences page, or get/set preferences and dashboards
    * according to the action parameter.
    */
   private void processPreferences(ServiceRequest request,
                                   ServiceResponse response,
                                   Hashtable metas,
                                   AnalyticRepository repository)
      throws Exception
   {
      // A missing action renders the preferences page. getPreferences, setPreferences and
      // getDashboards are AJAX calls, and any other action writes nothing.
      String action = request.getParameter("action");
      Principal principal = request.getPrincipal();

      if(action == null) {
         // Password change is offered only when the security provider has an editable
         // authentication provider and enable.changePassword is not turned off.
         if(SUtil.getEditableAuthenticationProvider(
               SecurityEngine.getSecurity().getSecurityProvider()) != null &&
            "true".equals(SreeEnv.getProperty("enable.changePassword", "true")))
         {
            metas.put("CHANGE_PASSWORD", "true");
         }

         // Unlike the tab checks above, an unset dashboard.enabled counts as "true" here, so only
         // an explicit "true" (or no value) shows the dashboard preference section.
         if(WebService.isWebExtEnabled(repository, principal, "Dashboard") &&
            "true".equals(SreeEnv.getProperty("dashboard.enabled", "true")))
         {
            metas.put("DASHBOARD", "true");
         }

         ReportArchive archive = ArchiveEngine.getReportArchive();

         if(archive == null) {
            metas.put("ARCHIVE_NOT_CONFIG", "disabled=true");
         }
         else {
            metas.remove("ARCHIVE_NOT_CONFIG");
         }

         if(Tool.isComponentAvailable("Report")) {
            metas.put("REPORT_AVAILABLE", "true");
         }
         else {
            metas.remove("REPORT_AVAILABLE");
         }

         showPreferencesPage(request, response, metas, repository);
      }
      else if(action.equals("getPreferences")) {
         processGetPreferences(request, response);
      }
      else if(action.equals("setPreferences")) {
         processSetPreferences(request, response);
      }
      else if(action.equals("getDashboards")) {
         processGetDashboards(request, response);
      }
   }

   private void showPreferencesPage(ServiceRequest request,
                                    ServiceResponse response,
                                    Hashtable metas,
                                    AnalyticRepository repository)
      throws Exception
   {
      response.setContentType("text/html");

      Principal principal = request.getPrincipal();
      // Descriptors are sorted by label, and only visible ones are kept. They become two parallel
      // arrays, so index i of formats and formats.values refers to the same descriptor.
      ReportDataDescriptor[] descriptors = ReportDataDescriptor.getDescriptors();

      // sort by labels
      Arrays.sort(descriptors, new Comparator() {
         public int compare(Object d0, Object d1) {
            ReportDataDescriptor dd0 = (ReportDataDescriptor) d0;
            ReportDataDescriptor dd1 = (ReportDataDescriptor) d1;
            return dd0.label.compareTo(dd1.label);
         }
      });

      List labels = new ArrayList();
      List values = new ArrayList();

      for(int i = 0; i < descriptors.length; i++) {
         if(descriptors[i].visible) {
            labels.add(descriptors[i].label);
            values.add(descriptors[i].format + "");
         }
      }

      String[] formats = new String[labels.size()];
      String[] formats_values = new String[labels.size()];
      labels.toArray(formats);
      values.toArray(formats_values);

      metas.put("formats", formats);
      metas.put("formats.values", formats_values);

      metas.put("userName", Tool.byteEncode(principal.getName()));
      // The flag is true when the user lacks read permission on the my-reports resource.
      boolean noMyReports = !repository.checkPermission(
         principal, "__fendato_myreports", 'r');
      metas.put("noMyReports", noMyReports + "");
      showPage("/fendato/sree/web/preferences.html", response, metas);
   }

   private void processGetPreferences(ServiceRequest request, ServiceResponse response) {
      Principal principal = request.getPrincipal();
      XMLContainer data = new XMLContainer();
      String email = null;

      // Only the first configured email is returned. A lookup failure is ignored and leaves the
      // email out of the result.
      try {
         String[] emails = SUtil.getEmails(principal.getName());
         email = emails.length > 0 ? emails[0] : null;
      }
      catch(Exception exc) {
         // ignore errors
      }

      // Email, format and queued report are added only when they have a value, while loadAllOnInit
      // is always sent, with "false" as its default.
      String format = (String) UserEnv.getProperty(principal, "defaultFormat");
      String qreport = (String) UserEnv.getProperty(principal, "queuedReport");

      String loadAllOnInit =
         (String) UserEnv.getProperty(principal, "loadAllOnInit", "false");
      data.put("loadAllOnInit" , loadAllOnInit);

      if(email != null) {
         data.put("email", email);
      }

      if(format != null) {
         data.put("format", format);
      }

      if(qreport != null) {
         data.put("qreport", qreport);
      }

      HTMLUtil.writeAJAXResult(data, response);
   }

   private void processSetPreferences(ServiceRequest request, ServiceResponse response)
      throws Exception
   {
      response.setContentType("text/xml");

      // handle preference property of user & organization
      Principal principal = request.getPrincipal();
      XMLContainer data = XMLContainer.createXMLContainer(
         Tool.parseXML(request.getInputStream()).getDocumentElement());

      String email = (String) data.get("email");
      String format = (String) data.get("format");
      String qreport = (String) data.get("qreport");

      // A blank or missing email clears the stored one, whereas a blank format or queued report
      // leaves the stored value unchanged.
      if(email != null && email.trim().length() > 0) {
         UserEnv.setProperty(principal, "email", email);
      }
      else {
         UserEnv.setProperty(principal, "email", null);
      }

      if(format != null && format.trim().length() > 0) {
         UserEnv.setProperty(principal, "defaultFormat", format);
      }

      if(qreport != null && qreport.trim().length() > 0) {
         UserEnv.setProperty(principal, "queuedReport", qreport);
      }

      String loadAllOnInit = (String) data.get("loadAllOnInit");

      if(loadAllOnInit != null) {
         UserEnv.setProperty(principal, "loadAllOnInit", loadAllOnInit);
      }

      // Dashboard choices are saved only when the client sends dashboards.enabled "true". A
      // missing or non-numeric type makes parseInt throw before anything is changed.
      if("true".equals(data.get("dashboards.enabled"))) {
         String dashboards = (String) data.get("dashboards");
         String user = (String) data.get("name");
         int type = Integer.parseInt((String) data.get("type"));

         // a user sets the dashboards of his own identity only
         if(type != Identity.USER || !principal.getName().equals(user)) {
            throw new Exception(Catalog.getCatalog(principal).getString(
               "viewer.flash.alert.nopermission", principal.getName(), user));
         }

         DefaultIdentity identity = new DefaultIdentity(user, type);
         DashboardManager manager = DashboardManager.getManager();

         // With no dashboard list, the selection is cleared and, for type 0, all of the user's own
         // dashboards are marked deselected.
         if(dashboards == null) {
            manager.setDashboards(identity, null);

            if(type == 0) {
               manager.setDeselectedDashboards(identity, manager.getUserDashboards(user));
            }
         }
         else {
            // The list is separated by '^'. For example, "A^C" selects A and C, and with user
            // dashboards A, B and C the loop below marks only B as deselected.
            String[] arr = dashboards.split("\\^");
            manager.setDashboards(identity, arr);

            if(type == 0) {
               ArrayList deselected = new ArrayList();
               String[] userDashboards = manager.getUserDashboards(user);

               for(int i = 0; i < userDashboards.length; i++) {
                  boolean add = true;

                  for(int j = 0; j < arr.length; j++) {
                     if(userDashboards[i].equals(arr[j])) {
                        add = false;
                        break;
                     }
                  }

                  if(add) {
                     deselected.add(userDashboards[i]);
                  }
               }

               arr = new String[deselected.size()];
               deselected.toArray(arr);

               manager.setDeselectedDashboards(identity, arr);
            }
         }

         // Changes are kept by the manager until save is called here, after all set calls are
         // done.
         manager.save();
      }

      HTMLUtil.writeAJAXResult(null, response);
   }

   /**
    * Builds a grid of dashboard names with Enable and Arrange columns for the requesting user's
    * own identity.
    */
   private void processGetDashboards(ServiceRequest request,
                                     ServiceResponse response)
      throws Exception
   {
      Catalog catalog = Catalog.getCatalog(request.getPrincipal());
      String name = Tool.byteDecode(request.getParameter("name"));
      // A missing or non-numeric type makes parseInt throw, and the error is reported through
      // process.
      int type = Integer.parseInt(request.getParameter("type"));

      // a user sees the dashboards of his own identity only
      if(type != Identity.USER || !request.getPrincipal().getName().equals(name)) {
         throw new Exception(catalog.getString("viewer.flash.alert.nopermission",
            request.getPrincipal().getName(), name));
      }

      DefaultIdentity identity = new DefaultIdentity(name, type);
      DashboardManager dmanager = DashboardManager.getManager();
      DashboardRegistry registry = DashboardRegistry.getRegistry(name);
      String[] dashboards = dmanager.getDashboards(identity);
      String[] gs = registry.getDashboardNames();
      String[] disabled = null;
      ArrayList gds = new ArrayList();

      if(type == 0) {
         disabled = dmanager.getUserDashboards(identity.getName());
      }
      else {
         disabled = new String[0];
      }

      // Names are merged in a fixed order: selected dashboards first, with duplicates kept, then
      // registry names and the user's own dashboards, each added only if not already present. This
      // order is what lets the Enable column below test the index against dashboards.length.
      for(int i = 0; i < dashboards.length; i++) {
         gds.add(dashboards[i]);
      }

      for(int i = 0; i < gs.length; i++) {
         if(!gds.contains(gs[i])) {
            gds.add(gs[i]);
         }
      }

      for(int i = 0; i < disabled.length; i++) {
         if(!gds.contains(disabled[i])) {
            gds.add(disabled[i]);
         }
      }

      // Row 0 holds the localized headers, so the grid has one more row than there are names. For
      // example, selected [Sales], registry [Sales, Ops] and user [Mine] give rows Sales true, Ops
      // false, Mine false.
      String[][] data = new String[gds.size() + 1][3];
      data[0][0] = catalog.getString("Dashboard");
      data[0][1] = catalog.getString("Enable");
      data[0][2] = catalog.getString("Arrange");
      int index = 1;

      for(int i = 0; i < gds.size(); i++) {
         String word = (String) gds.get(i);
         data[index][0] = word;
         data[index][1] = i < dashboards.length ? "true" : "false";

         // For type 0, names ending in "__GLOBAL" are marked "g" when the user's registry does not
         // hold them and "u" when it does, and all other names are "u". Every other type marks all
         // rows "g".
         if(type == 0) {
            if(data[index][0].endsWith("__GLOBAL")) {
               data[index][2] = registry.getDashboard(data[index][0]) == null ? "g" : "u";
            }
            else {
               data[index][2] = "u";
            }
         }
         else {
            data[index][2] = "g";
         }

         index++;
      }

      HTMLUtil.writeAJAXResult(getGridModel(data), response);
   }

   private void processScheduleTab(ServiceRequest request,
                                   ServiceResponse response, Hashtable metas,
                                   AnalyticRepository repository)
      throws Exception
   {
      String action = request.getParameter("action");

      // A missing action renders the schedule page, three actions manage the report queue, and any
      // other action is forwarded to the scheduler.
      if(action == null) {
         showScheduleTab(request, response, metas);
      }
      else if(action.equals("getQueuedReports")) {
         getQueuedReports(request, response, repository);
      }
      else if(action.equals("getCompletedReports")) {
         getCompletedReports(request, response, repository);
      }
      else if(action.equals("removeReportFromQueue")) {
         removeReportFromQueue(request, response, repository);
      }
      else {
         getScheduleTasks(request, response, repository);
      }
   }

   private void showScheduleTab(ServiceRequest request,
                                ServiceResponse response, Hashtable metas)
      throws Exception
   {
      showPage("/fendato/sree/web/schedule_tab.html", response, metas);
   }

   private void getQueuedReports(ServiceRequest request,
                                 ServiceResponse response,
                                 AnalyticRepository repository)
      throws Exception
   {
      Principal user = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(user);
      QueuedRepletInfo[] queue = repository.getQueuedReplets(user);
      Vector queued = new Vector();

      for(int i = 0; i < queue.length; i++) {
         int status = queue[i].getStatus();

         // skip completed (8) and failed (-1) reports
         if(status != 8 &&
            status != -1)
         {
            queued.add(queue[i]);
         }
      }

      String[][] data = new String[queued.size() + 1][5];
      SimpleDateFormat fmt = SUtil.getDateTimeFormat();
      data[0][0] = catalog.getString("Task");
      data[0][1] = catalog.getString("Start Time");
      data[0][2] = catalog.getString("Elapsed Time(seconds)");
      data[0][3] = catalog.getString("Status");
      data[0][4] = catalog.getString("Action");

      for(int i = 0; i < queued.size(); i++) {
         QueuedRepletInfo info = (QueuedRepletInfo) queued.get(i);
         data[i + 1][0] = info.getRepletName();
         Date date = new Date(info.getStartTime());
         data[i + 1][1] = fmt.format(date);
         // Elapsed time is in milliseconds and is divided as a long, so 2500 ms is shown as "2".
         data[i + 1][2] = info.getElapsedTime() / 1000L + "";
         data[i + 1][3] = getStatusDescription(catalog, info.getStatus());
         // The last column holds the replet ID rather than display text, so the client can pass it
         // back to removeReportFromQueue.
         data[i + 1][4] = (String) info.getRepletID();
      }

      HTMLUtil.writeAJAXResult(getGridModel(data), response);
   }

   private void getCompletedReports(ServiceRequest request,
                                    ServiceResponse response,
                                    AnalyticRepository repository)
      throws Exception
   {
      Principal user = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(user);
      QueuedRepletInfo[] queue = repository.getQueuedReplets(user);
      Vector completed = new Vector();

      for(int i = 0; i < queue.length; i++) {
         int status = queue[i].getStatus();

         // completed (8) or failed (-1) reports
         if(status == 8 ||
            status == -1)
         {
            completed.add(queue[i]);
         }
      }

      String[][] data = new String[completed.size() + 1][4];
      SimpleDateFormat fmt = SUtil.getDateTimeFormat();
      data[0][0] = catalog.getString("Task");
      data[0][1] = catalog.getString("Start Time");
      data[0][2] = catalog.getString("Status");
      data[0][3] = catalog.getString("Completed Time");

      for(int i = 0; i < completed.size(); i++) {
         QueuedRepletInfo info = (QueuedRepletInfo) completed.get(i);
         data[i + 1][0] = info.getRepletName();
         Date date = new Date(info.getStartTime());
         data[i + 1][1] = fmt.format(date);
         data[i + 1][2] = getStatusDescription(catalog, info.getStatus());
         // The same Date object is reused for the completion time, which is safe because the start
         // time has already been formatted into the row.
         date.setTime(info.getCompletedTime());
         data[i + 1][3] = fmt.format(date);
      }

      HTMLUtil.writeAJAXResult(getGridModel(data), response);
   }

   private void removeReportFromQueue(ServiceRequest request,
                                      ServiceResponse response,
                                      AnalyticRepository repository)
         throws Exception
   {
      Principal user = request.getPrincipal();
      Catalog catalog = Catalog.getCatalog(user);
      // The ID comes from an XML body, not from a parameter. A failed removal returns a localized
      // message, and success returns a null result.
      XMLContainer data = XMLContainer.createXMLContainer(
         Tool.parseXML(request.getInputStream()).getDocumentElement());
      String id = (String) data.get("id");

      if(!repository.removeFromQueue(id, user)) {
         String message =
            catalog.getString("viewer.schedule.removeReportErr", id);
         HTMLUtil.writeAJAXResult(message, response);
      }
      else {
         HTMLUtil.writeAJAXResult(null, response);
      }
   }

   private void getScheduleTasks(ServiceRequest request,
                                 ServiceResponse response,
                                 AnalyticRepository repository)
      throws Exception
   {
      // The controller is created on the first scheduler request and reused for later ones with
      // the repository of that first call.
      if(scheduler == null) {
         scheduler = new TaskController(repository);
      }

      // redirect to scheduler
      request.getLinkURI();
      // The wrapper makes the controller read parameters and the input stream through this service
      // request, while the output goes to the underlying servlet response.
      scheduler.process(new ServiceRequestWrapper((HttpServiceRequest) request),
                        ((HttpServiceResponse) response).getResponse());
   }

   private void processDashboard(ServiceRequest request,
                                 ServiceResponse response)
         throws Exception
   {
      // Created on first use and reused; the wrapper makes parameters set on the service request,
      // such as a rewritten op, visible to the handler.
      if(dashHandler == null) {
         dashHandler = new DashboardHandler();
      }

      dashHandler.process(new ServiceRequestWrapper((HttpServiceRequest) request),
                          ((HttpServiceResponse) response).getResponse());
   }

   /**
    * Lower-cases the name and searches opCodes, so every match is case-insensitive. Only names
    * listed there are accepted, even though process accepts any op that starts with "dashboard_".
    */
   public boolean supportsOperation(String nav) {
      // binary search on sorted op names
      int res = Arrays.binarySearch(opCodes, nav.toLowerCase());
      return res >= 0;
   }

   // create entry instance according to the class name
   private RepositoryEntry createRepositoryEntry(String cname, String path,
                                                 String owner, Catalog catalog)
      throws Exception
   {
      // Only these three fully qualified class names can be instantiated, each from the given path
      // and owner; any other name throws the invalid-entry message.
      RepositoryEntry entry = null;

      if(cname.equals("fendato.sree.DefaultFolderEntry")) {
         entry = new DefaultFolderEntry(path, owner);
      }
      else if(cname.equals("fendato.sree.CompositeArchiveEntry")) {
         entry = new CompositeArchiveEntry(path, owner);
      }
      else if(cname.equals("fendato.sree.RepletFolderEntry")) {
         entry = new RepletFolderEntry(path, owner);
      }
      else {
         throw new Exception(catalog.getString("em.registry.invalidEntry"));
      }

      return entry;
   }

   private String getStatusDescription(Catalog catalog, int status) {
      String res = null;

      // Maps queue status codes to localized words: -1 is Failed, 1 Pending and 8 Completed, and
      // any other code, such as 2, is shown as Running.
      switch(status) {
      case -1:
         res = catalog.getString("Failed");
         break;
      case 1:
         res = catalog.getString("Pending");
         break;
      case 8:
         res = catalog.getString("Completed");
         break;
      default:
         res = catalog.getString("Running");
         break;
      }

      return res;
   }

   /** To provide HttpServletRequest(Wrapper) interface */
   private class ServiceRequestWrapper extends HttpServletRequestWrapper {
      public ServiceRequestWrapper(HttpServiceRequest request) {
         super(request.getRequest());

         // Kept so the overrides below read parameters from the service request, where values set
         // by setParameter are visible.
         this.request = request;
      }

      @Override
      public String getParameter(String name) {
         return request.getParameter(name);
      }

      @Override
      public Enumeration getParameterNames() {
         return request.getParameterNames();
      }

      @Override
      public String[] getParameterValues(String name) {
         return request.getParameterValues(name);
      }

      @Override
      public ServletInputStream getInputStream() throws IOException {
         return (ServletInputStream) request.getInputStream();
      }

      @Override
      public String getRequestURI() {
         // The request URI reported to delegates is the portal link URI, not the raw request path.
         return request.getLinkURI();
      }

      private HttpServiceRequest request;
   }

   /**
    * Lazily created in getScheduleTasks and shared by all later scheduler requests to this
    * handler.
    */
   private TaskController scheduler;
   /**
    * Lazily created in processDashboard and shared by all later dashboard requests to this
    * handler.
    */
   private DashboardHandler dashHandler;

   /**
    * Operation names accepted by supportsOperation. They must stay in lower case and in ascending
    * String order, because Arrays.binarySearch relies on that order; the empty string sorts first.
    */
   private static final String[] opCodes = {
      "",
      "dashboard_configuration",
      "dashboard_edit",
      "dashboard_new",
      "embeddedtree",
      "portal_dashboard",
      "portal_design",
      "portal_getportaltabs",
      "portal_logo",
      "portal_organize",
      "portal_organize_content",
      "portal_organize_tree",
      "portal_portallist",
      "portal_portaltree",
      "portal_portalwelcome",
      "portal_preferences",
      "portal_report",
      "portal_showportaltabs",
      "portal_welcome",
      "portalhelp_dashboard",
      "replettree",
      "scheduler_tasks",
   };
}
