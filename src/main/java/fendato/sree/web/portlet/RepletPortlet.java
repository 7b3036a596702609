/*
 * Renders a report inside a portal page by passing portlet requests to the DHTML service and
 * filling HTML templates with the page it returns. State for each portlet window is kept under a
 * report key in a PortletCache, which doView stores in the application-scope session. That state
 * includes the replet id, page number, cached page, action URL, zoom flag and page size. doView
 * decides whether to create a new replet, fetch a stored page or reuse the cached page.
 * processAction forwards user actions and records the resulting id, page and page content for the
 * next view, and doHelp shows a report's description from the registry or the archive. Each
 * service call runs in the thread group from getThreadGroup, and processAction and doHelp read the
 * cache and action URL that doView stored first.
 */
package fendato.sree.web.portlet;

import fendato.sree.RepletException;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.UserEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.store.ReportArchive;
import fendato.sree.store.VersionInfo;
import fendato.sree.web.DHTMLPage;
import fendato.sree.web.DHTMLService;
import fendato.sree.web.RepletService;
import fendato.sree.web.ServiceRequest;
import fendato.sree.web.ServiceResponse;
import fendato.sree.web.dashboard.DashboardUtil;
import fendato.util.Catalog;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.awt.Dimension;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.security.Principal;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletConfig;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

/**
 * A report.name init parameter fixes the report for every request; without it the name comes from
 * the REPORT_NAME_PREF preference.
 */
public class RepletPortlet extends GenericPortlet {
   /**
    * Preference keys looked up in the portlet's preferences; the name, owner and version
    * preferences are read below, each defaulting to an empty string.
    */
   public static final String REPORT_NAME_PREF = 
      "fendato.sree.web.portlet.REPORT_NAME";
   public static final String REPORT_OWNER_PREF = 
      "fendato.sree.web.portlet.REPORT_OWNER";
   public static final String REPORT_VERSION_PREF = 
      "fendato.sree.web.portlet.REPORT_VERSION";
   public static final String REPORT_WIDTH_PREF = 
      "fendato.sree.web.portlet.REPORT_WIDTH";
   public static final String REPORT_HEIGHT_PREF = 
      "fendato.sree.web.portlet.REPORT_HEIGHT";
   public static final String REPORT_SIZE_MOD_PREF = 
      "fendato.sree.web.portlet.REPORT_SIZE_MOD";
   /**
    * PortletCache property.
    */
   public static final String PORTLET_CACHE_ATTR = 
      "fendato.sree.web.portlet.PORTLET_CACHE";

   /**
    * Help mode.
    */
   protected void doHelp(RenderRequest request, RenderResponse response)
      throws PortletException, IOException
   {
      // The Runnable cannot throw checked exceptions, so failures are stored in one-element arrays
      // and checked after invokeThread returns.
      final IOException[] ioExc = new IOException[] {null};
      final PortletException[] portletExc = new PortletException[] {null};

      // Reads the cache that doView stored; doHelp does not create one.
      final PortletCache cache = (PortletCache) request.
         getPortletSession(true).getAttribute(PORTLET_CACHE_ATTR,
                                              PortletSession.APPLICATION_SCOPE);

      // Runs in the group from getThreadGroup, on which a key and a catalog getter are registered.
      Tool.invokeThread(getThreadGroup(request), new Runnable() {
            @Override
            public void run() {
               String name = getReportName(request);
               String key = getReportKey(request);
               String comment = null;
               String alias = null;
               // Uses the page size recorded by doView for this key, or 200 x 200 px when none has
               // been recorded.
               Dimension dim = cache.getPageDimension(key);
               int pageWidth = dim != null ? dim.width : 200;
               int pageHeight = dim != null ? dim.height : 200;
               
               try {
                  String owner = getReportOwner(request);
                  RepletRegistry registry;

                  // use the owner's registry if an owner is stored in the
                  // portlet preference, otherwise the default registry
                  if(owner == null || owner.length() == 0) {
                     registry = RepletRegistry.getRegistry();
                  }
                  else {
                     registry = RepletRegistry.getRegistry(owner);
                  }

                  // the report may be a registered replet or an archived
                  // report, check both
                  if(registry.isReplet(name)) {
                     comment = registry.getRepletDescription(name);
                     alias = registry.getRepletAlias(name);
                  }
                  else {
                     ReportArchive aengine;

                     // Names for which SUtil.isMyReport holds are looked up in the owner's
                     // archive; all others are looked up in the default archive.
                     if(SUtil.isMyReport(name)) {
                        aengine = ArchiveEngine.getReportArchive(owner);
                     }
                     else {
                        aengine = ArchiveEngine.getReportArchive();
                     }

                     // get archive info
                     VersionInfo[] infos = aengine.getVersions(name, false);

                     if(infos != null && infos.length > 0) {
                        String ver = getReportVersion(request);

                        // With no version preference, the last entry's comment is used; otherwise
                        // the first entry with an equal version supplies it, and comment stays
                        // null when none matches.
                        if(ver == null || "".equals(ver)) {
                           comment = infos[infos.length - 1].getComment();
                        }
                        else {
                           for(int i = 0; i < infos.length; i++) {
                              if(ver.equals(infos[i].getVersion())) {
                                 comment = infos[i].getComment();
                                 break;
                              }
                           }
                        }
                     }
                  }
               }
               catch(Exception e) {
                  // A lookup failure ends the render before anything is written; the wrapped error
                  // is thrown once the thread has returned.
                  portletExc[0] = new PortletException(e);
                  return;
               }
         
               Hashtable table = new Hashtable();
               table.put("report.width", pageWidth + "px");
               table.put("report.height", pageHeight + "px");
               table.put("html.character.encode", 
                         SreeEnv.getProperty("html.character.encode", "UTF-8"));

               // The alias is shown in place of the name only when it is non-empty.
               table.put("report.name", (alias == null || "".equals(alias)) ?
                         name : alias);

               if(comment != null && !"".equals(comment)) {
                  // Newlines become <br> so a multi-line description keeps its breaks in HTML.
                  String comment2 = comment.replaceAll("\\n", "<br>");
                  table.put("report.description", comment2);
               }
               else {
                  table.put("report.description", 
                            Catalog.getCatalog().getString("dashboard.no.description"));
               }

               response.setContentType("text/html");
               response.setTitle(name);

               try {
                  PrintWriter writer = response.getWriter();
                  // The template key is "k" plus the absolute hash of the report key, so a hash of
                  // -42 gives k42.
                  table.put("key", "k" + Math.abs(getReportKey(request).hashCode()));
                  HTMLUtil.copyTemplate(
                     "/fendato/sree/web/portlet/help.html", writer, table);
                  writer.flush();
               }
               catch(IOException ioe) {
                  ioExc[0] = ioe;
               }
            }
         });

      // At most one of these is set, because a lookup failure returns before the writer is used.
      if(ioExc[0] != null) {
         throw ioExc[0];
      }
      if(portletExc[0] != null) {
         throw portletExc[0];
      }
   }
   
   /**
    * View mode.
    */
   protected void doView(RenderRequest request, RenderResponse response)
      throws PortletException, IOException 
   {
      String name = getReportName(request);
      final String key = getReportKey(request);
      final PortletSession portletSession = request.getPortletSession(true);
      PortletCache cache2 = null;

      // The check and the creation run under the session's lock so that concurrent renders holding
      // the same session object share one cache.
      synchronized(portletSession) {
         if(portletSession.getAttribute(PORTLET_CACHE_ATTR,
                                        PortletSession.APPLICATION_SCOPE) == null)
         {
            cache2 = new PortletCache();
            portletSession.setAttribute(PORTLET_CACHE_ATTR, cache2, PortletSession.APPLICATION_SCOPE);
         }
         else {
            cache2 = (PortletCache) portletSession.getAttribute(PORTLET_CACHE_ATTR,
               PortletSession.APPLICATION_SCOPE);
         }
      }
      
      final PortletCache cache = cache2; // finalize
      // Exposes the zoom state that processAction sets from the zoom parameter.
      request.setAttribute("zoomed", cache.isZoomed(key));
      // The action URL is stored per key so that processAction and the loading script below
      // address this same window.
      String url = response.createActionURL().toString();
      cache.setURL(key, url);
      final String ruri = getResourceURI(url);
      final JSR168PortletServiceRequest srequest =
         new JSR168PortletServiceRequest(request, key, url);
      final JSR168PortletServiceResponse sresponse =
         new JSR168PortletServiceResponse(response);
      // Each application-scope attribute name starting with _Db_ is read through the service
      // request and set back on it.
      Enumeration aen = portletSession.getAttributeNames(PortletSession.APPLICATION_SCOPE);

      while(aen.hasMoreElements()) {
         String aname = (String) aen.nextElement();

         if(aname.startsWith("_Db_")) {
            Object aobj = srequest.getAttribute(aname);
            srequest.setAttribute(aname, aobj);
         }
      }

      // Reset and dashboard name come from request attributes; when no dashboard name is present,
      // dname becomes the text "null".
      boolean reset = "true".equals(request.getAttribute("resetdashboard"));
      String dname = "" + request.getAttribute("dashboardname");
      final Object id = cache.getID(key);
      final boolean parameterized = cache.isParameterized(key);
      boolean closeSuccess = false;
      
      // A cached body equal to the close-success message marks a replet closed by op=destroy, and
      // such a replet is not dropped below just because it expired.
      if(cache.getDHTMLPage(key) != null && cache.getDHTMLPage(key).getBody() != null) {
         closeSuccess = 
            cache.getDHTMLPage(key).getBody().equals(Catalog.getCatalog().getString("viewer.replet.closeSuccess"));
      }
      
      RepletService.getRepletService().checkTimeout(srequest);

      // The cached page is dropped when the key has neither an id nor a parameter form, when a
      // reset is requested, or when an unclosed replet has expired; for example, an expired id 7
      // clears the page and destroys replet 7.
      if((!parameterized && id == null) || reset || 
         (id != null && !closeSuccess && 
         RepletService.getRepletService().isExpired("" + id)))
      {
         cache.setDHTMLPage(key, null);

         if(id != null) {
            DHTMLService.getDHTMLService().destroy(id);
         }
      }

      DHTMLPage page = cache.getDHTMLPage(key);
      boolean newRepletCreated = false;

      // If caches were expired, then re-get the replet
      if(page == null || reset) {
         final PortletException[] portletExc = new PortletException[] {null};

         // A replet is created when there is no id, on reset, or after expiry; otherwise op=Page
         // refetches the stored page number of the existing replet.
         if(id == null || reset ||
            RepletService.getRepletService().isExpired("" + id))
         {
            // set URL parameters to get Replet when
            // - created for the first time, or
            // - caches have been expired
            newRepletCreated = true;
            String op = "Replet";
            String version = getReportVersion(request);

            // Names ending in .xgm are opened with op=Report, and all others with op=Replet.
            if(name.endsWith(".xgm")) {
               op = "Report";
            }

            srequest.setParameter("op", op);
            srequest.setParameter("name", Tool.byteEncode(name));
            srequest.setParameter("__dashboardname__", dname);

            // A non-empty version preference asks the service for that archived version.
            if(version != null && version.length() > 0) {
               srequest.setParameter("versioned", "true");
               srequest.setParameter("version", version);
            }
         }
         else {
            srequest.setParameter("op", "Page");
            srequest.setParameter("ID", Tool.byteEncode(id + ""));
            srequest.setParameter("pn", Integer.toString(cache.getPage(key)));
            srequest.setParameter("mode", "0");
            srequest.setParameter("html.retry.interval", "3000");
         }

         // get the user agent in the request header and set it
         Object agent = request.getAttribute("UserAgent");

         if(agent != null) {
            srequest.setUserAgent(agent.toString());
         }

         srequest.setParameter("__portlet__", "true");
         srequest.setParameter("isdashboard", "true");

         Tool.invokeThread(getThreadGroup(request), new Runnable() {
               @Override
               public void run() {
                  // The per-key lock serializes service calls for one window between doView and
                  // processAction.
                  synchronized(cache.getLock(key)) {
                     RepletService.getRepletService().addURI(srequest.getLinkURI(), ruri);
   
                     DHTMLService dhtml = DHTMLService.getDHTMLService();
         
                     try {
                        dhtml.processRequest(srequest, sresponse);
                     }
                     catch(RepletException rex) {
                        portletExc[0] = new PortletException(rex);
                     }
                  }
               }
            });

         if(portletExc[0] != null) {
            throw portletExc[0];
         }

         page = sresponse.getDHTMLPage();

         // Without a page, the method returns before filling the template or cleaning the cache.
         if(page == null) {
            return;
         }

         // A parameter redirect clears the id, sets the page to -1 and caches the form. A
         // parameterized key with a null id passes the reset test above, so the next view shows
         // the form again instead of creating a new replet.
         if(page.isParamRedirect()) {
            cache.setID(key, null);
            cache.setPage(key, -1);
            cache.setDHTMLPage(key, page);
            cache.setParameterized(key, true);
         }
         else if(newRepletCreated) {
            // A new replet's id comes from the response or the archiveReportId attribute, and it
            // starts on page 0.
            cache.setID(key, getRepletId(srequest, sresponse));
            cache.setPage(key, 0);
         }
      }

      // set page dimension in dashboard
      cache.setPageDimension(key, page.getPageDimension());

      if(response.getContentType() == null) {
         response.setContentType("text/html");
      }

      Hashtable table = new Hashtable();
      
      if(page.isLoadingPage()) {
         // While loading, a script reloads this window's action URL with op=Page for the stored id
         // and page after html.retry.interval ms (1000 by default). The cancel link sends
         // op=destroy for the same id.
         int interval = Integer.parseInt(SreeEnv.getProperty(
            "html.retry.interval", "1000"));
         table.put("LOADING", Boolean.TRUE);
         String script = 
            "window.setTimeout(\"window.location.replace(\\\"" + 
            cache.getURL(key) + "?op=Page&ID=" +
            Tool.byteEncode(cache.getID(key) + "") + "&pn=" + cache.getPage(key) +
            "&mode=0\\\")\", " + interval + ");";
         table.put("page.script", script);
         script = "window.location.replace(" +
            "'" + cache.getURL(key) + "?op=destroy&repletID=" + 
               Tool.byteEncode(cache.getID(key) + "") + "')";
         table.put("cancel.link", script);
      }
      else {
         table.put("NOT_LOADING", Boolean.TRUE);
         table.put("page.header", page.getHeader());
         table.put("page.onLoad", page.getOnLoadScript());
         StringWriter swriter = new StringWriter();
         PrintWriter writer = new PrintWriter(swriter);

         // The toolbar is written only when its location is non-zero; otherwise page.toolbar is an
         // empty string.
         if(page.getToolbarLocation() != 0) {
            page.writeToolbar(writer, "Top", false);
            writer.flush();
         }

         table.put("page.toolbar", swriter.toString());
         table.put("page.body", page.getBody());
         table.put("page.script", page.getScript());
      }

      if(page.getReportTitle() != null) {
         response.setTitle(page.getReportTitle());
         table.put("report.title", page.getReportTitle());
      }

      table.put("page.styles", page.getStyles());
      table.put("page.bodyTag", page.getBodyTag());
      table.put("resource.uri", ruri);
      table.put("page.imports", page.getImports());
      // Exposes the page size that was just recorded to the portal.
      request.setAttribute("pageSize", cache.getPageDimension(key));
      PrintWriter writer = response.getWriter();
      HTMLUtil.copyTemplate("/fendato/sree/web/portlet/portlet.html", writer, table);
      writer.flush();
      // Runs only after the template has been written, so this key's cache entries stay intact
      // during the render.
      cache.cleanCache();
   }

   /**
    * Forwards an action from this window's URL to the DHTML service and records the page, replet
    * id and page number for the next doView.
    */
   public void processAction(ActionRequest request, ActionResponse response) 
      throws PortletException, IOException 
   {
      PortletSession portletSession = request.getPortletSession(true);
      final String rname = getReportName(request);
      final String key = getReportKey(request);
      final PortletCache cache = (PortletCache)
         portletSession.getAttribute(PORTLET_CACHE_ATTR, PortletSession.APPLICATION_SCOPE);
      // This is the action URL that doView stored for this key; both the service request and the
      // resource URI are built from it.
      final String url = cache.getURL(key);

      final boolean isAJAXRequest = 
         "true".equals(request.getParameter("isAJAXRequest"));

      final JSR168PortletServiceRequest srequest =
         new JSR168PortletServiceRequest(request, key, url);
      // The service response wraps no portlet response; only its DHTMLPage and replet id are read
      // back.
      final JSR168PortletServiceResponse sresponse =
         new JSR168PortletServiceResponse(null);
      final PortletException[] portletExc = new PortletException[] {null};

      srequest.setParameter("__portlet__", "true");

      // A zoom above 1.0 marks the window zoomed, so 1.5 gives true and 1.0 gives false.
      if(srequest.getParameter("zoom") != null) {
         cache.setZoomed(key, 
            Double.parseDouble(srequest.getParameter("zoom")) > 1.0);
      }

      Tool.invokeThread(getThreadGroup(request), new Runnable() {
            @Override
            public void run() {
               synchronized(cache.getLock(key)) {
                  RepletService.getRepletService().addURI(srequest.getLinkURI(),
                     getResourceURI(url));
         
                  DHTMLService dhtml = DHTMLService.getDHTMLService();
                  int result;
            
                  try {
                     result = dhtml.processRequest(srequest, sresponse);
                  }
                  catch(RepletException rex) {
                     portletExc[0] = new PortletException(rex);
                     return;
                  }
            
                  // After op=destroy, a close-success page is cached. It stays only when the
                  // update below is skipped, because otherwise the service's page replaces it.
                  if("destroy".equalsIgnoreCase(srequest.getParameter("op"))) {
                     DHTMLPage page = new DHTMLPage(rname);
                     page.writeBody(Catalog.getCatalog().getString("viewer.replet.closeSuccess"));
                     cache.setDHTMLPage(key, page);
                  }

                  DHTMLPage spage = sresponse.getDHTMLPage();
                  // AJAX requests and a result of 3 leave the cached page, id and page number
                  // unchanged.
                  boolean noupdate = isAJAXRequest || result == 3;

                  if(!noupdate) {
                     cache.setDHTMLPage(key, spage);

                     // op=Request puts the key into the parameter state: no id, page -1,
                     // parameterized.
                     if("Request".equals(srequest.getParameter("op"))) {
                        cache.setID(key, null);
                        cache.setPage(key, -1);
                        cache.setParameterized(key, true);
                     }
                     else {
                        cache.setParameterized(key, false);

                        // store the replet id and page number in the cache
                        Object id = getRepletId(srequest, sresponse);
                        Object oid = cache.getID(key);
                        int page = -1;

                        // Without an id from the service, the ID parameter is decoded. A pn
                        // parameter sets the page, and an unparsable pn sets 0. With no pn, a
                        // changed id such as 9 after 7 resets the page to 0, while the same id
                        // leaves the page at -1, so it is not stored.
                        if(id == null) {
                           id = Tool.byteDecode(srequest.getParameter("ID"));
                        }

                        if(id != null) {
                           cache.setID(key, id);
                        }

                        if(srequest.getParameter("pn") != null) {
                           try {
                              page = Integer.parseInt(srequest.getParameter("pn"));
                           }
                           catch(Exception e) {
                              page = 0;
                           }
                        }
                        // a new replet id starts at the first page
                        else if(id != null && !id.equals(oid)) {
                           page = 0;
                        }

                        if(page >= 0) {
                           cache.setPage(key, page);
                        }
                     }
                  }
               }
            }
         });

      if(portletExc[0] != null) {
         throw portletExc[0];
      }

      cache.cleanCache();

      // A stored URL containing &resetdashboard redirects to the part before that marker plus a
      // timestamp, so "...?a=1&resetdashboard=true" becomes "...?a=1&timestamp=" followed by the
      // current milliseconds.
      if(url.indexOf("&resetdashboard") >= 0) {
         String url0 = url.substring(0, url.indexOf("&resetdashboard"));
         response.sendRedirect(url0 + "&timestamp=" + System.currentTimeMillis());
      }
   }

   /**
    * sree.home is the first non-null of the portlet init parameter, the context init parameter,
    * SUtil.getSreeHome() and the sree.home property.
    */
   public void init() throws PortletException {
      PortletConfig portletConfig = getPortletConfig();
      sreeHome = portletConfig.getInitParameter("sree.home");

      if(sreeHome == null) {
         sreeHome = portletConfig.getPortletContext().
            getInitParameter("sree.home");

         if(sreeHome == null) {
            sreeHome = SUtil.getSreeHome();
         }
         
         if(sreeHome == null) {
            sreeHome = SreeEnv.getProperty("sree.home");
         }
      }

      reportName = portletConfig.getInitParameter("report.name");
      resourceURI = portletConfig.getInitParameter("resource.uri");
   }

   /**
    * The group is created lazily, and again once it has been destroyed, with the key and catalog
    * getter bound at each creation. The principal comes from the session; on the first call it is
    * built from the remote user and stored there. It is then bound to the calling thread.
    */
   private synchronized ThreadGroup getThreadGroup(final PortletRequest request) {
      if(threadGroup == null || threadGroup.isDestroyed()) {
         threadGroup = new ThreadGroup("RepletPortlet");
         KeyRing.setKey(threadGroup, sreeHome);
         Catalog.setCatalogGetter(threadGroup, UserEnv.getCatalogGetter());
      }

      final Principal[] puser = new Principal[1];

      Tool.invokeThread(threadGroup, new Runnable() {
            @Override
            public void run() {
               PortletSession session = request.getPortletSession(true);
               puser[0] = (Principal) session.getAttribute("sree.security.principal");

               if(puser[0] == null) {
                  puser[0] = SUtil.getPrincipal(request.getRemoteUser(), null);
                  session.setAttribute("sree.security.principal", puser[0]);
               }
            }
         });

      KeyRing.setPrincipal(Thread.currentThread(), puser[0]);
      return threadGroup;
   }

   /**
    * The report servlet's URI: the resource.uri parameter, or the servlet of
    * the web app whose dashboard URI the portlet's URL is under.
    */
   private String getResourceURI(String url) {
      if(resourceURI != null) {
         return resourceURI;
      }

      String uri = SreeEnv.getProperty("dashboard.uri", "/sree/dashboard");
      // Keeps the URL up to the last slash of dashboard.uri and appends /reports; for example,
      // "/portal/app/sree/dashboard?x" with "/sree/dashboard" gives "/portal/app/sree/reports".
      return url.substring(0, url.indexOf(uri) + uri.lastIndexOf("/")) + "/reports";
   }

   private String getReportName(PortletRequest request) {
      String rname = null;

      if(reportName == null) {
         rname = request.getPreferences().getValue(REPORT_NAME_PREF, "");
      }
      else {
         rname = reportName;
      }

      return rname;
   }

   /**
    * Identifies one window's report by windowId and name, plus version and current dashboard name
    * when the version is non-null. Because the version defaults to an empty string, the suffix is
    * normally present, as in w1_sales__dash.
    */
   private String getReportKey(PortletRequest request) {
      String name = getReportName(request);
      String version = getReportVersion(request);
      String dname = DashboardUtil.getCurrentDashboard();
      return request.getAttribute("windowId") + "_" + name + 
         (version == null ? "" :
         ("_" + version + "_" + dname));
   }

   private String getReportOwner(PortletRequest request) {
      return request.getPreferences().getValue(REPORT_OWNER_PREF, "");
   }

   private String getReportVersion(PortletRequest request) {
      return request.getPreferences().getValue(REPORT_VERSION_PREF, "");
   }

   /**
    * Prefers the id from the service response and falls back to the archiveReportId request
    * attribute.
    */
   private Object getRepletId(ServiceRequest request, ServiceResponse response) {
      Object id = response.getRepletId();

      if(id == null) {
         id = request.getAttribute("archiveReportId");
      }

      return id;
   }

   /**
    * Set in init and read on every request.
    */
   private String sreeHome = null;
   private String reportName = null;
   private String resourceURI = null;
   /**
    * Created and replaced only inside the synchronized getThreadGroup.
    */
   private ThreadGroup threadGroup = null;
}
