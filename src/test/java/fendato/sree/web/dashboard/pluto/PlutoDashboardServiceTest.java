/*
 * Exercises the Pluto-based dashboard service, mostly in-process through ServletFixture proxies
 * and once on a launched server. Most tests start the service with dashboards(), which points the
 * key ring and both environments at a temporary home and initializes the service over the web
 * app's WEB-INF config. The tests then register portlets with the factory's portlet registry and
 * write a dashboard-registry.xml into the home that refers to those ids. Registration must
 * therefore come before the file is written. Report pages are generated asynchronously, so the
 * serving tests poll until the report's text appears.
 */
package fendato.sree.web.dashboard.pluto;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepository;
import fendato.sree.web.ServletRepositoryTest;
import fendato.sree.web.LaunchedServer;
import fendato.sree.web.dashboard.DashboardFactory;
import fendato.sree.web.dashboard.DashboardInitializer;
import fendato.sree.web.dashboard.DashboardRegistry;
import fendato.sree.web.dashboard.PortletRegistry;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.KeyRing;
import fendato.util.SreeLauncher;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import org.apache.pluto.om.portlet.PortletApplicationDefinition;
import org.apache.pluto.om.portlet.PortletDefinition;
import org.apache.pluto.portalImpl.om.page.impl.FragmentImpl;
import org.apache.pluto.portalImpl.om.page.impl.PropertyImpl;
import org.apache.pluto.portalImpl.services.ServiceManager;
import org.apache.pluto.portalImpl.services.portletdefinitionregistry.PortletDefinitionRegistryService;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlutoDashboardServiceTest {
   /**
    * Each test gets a fresh directory, but static settings made from it, such as the key ring and
    * environment properties, stay set after the test ends.
    */
   @TempDir
   Path home;

   /**
    * A dashboard of one row holding a report portlet and a viewsheet portlet
    * is served by the dashboard service (the embedded portlet container over
    * the web app's WEB-INF config and data): the page holds the report, and
    * the viewsheet's movie.
    */
   @Test
   void servesAPortletDashboard() throws Exception {
      // All three settings name the same home, so the replet registry saved below and the registry
      // file written later are found in one place.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // Both the registry and the cached replet repository start empty, so nothing registered for
      // another home is reused.
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Regions", ServletRepositoryTest.RegionReplet.class.getName(),
                   null, null, null, null, null);
      reg.save();

      // The viewsheet is stored empty; only its identifier is used, as the VSPortlet's path, and
      // the page is later expected to name it.
      AssetEntry board = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 128, "Board", null);
      AssetUtil.getAssetRepository(false).setSheet(board, new Viewsheet(), null, false);

      PlutoDashboardService service = new PlutoDashboardService();
      service.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         new File("src/main/webapp")));
      // Each registration returns the id that a fragment's portlet property must carry, so both
      // ids exist before the XML that embeds them is written.
      String portlet = DashboardFactory.getPortletRegistry().registerReportlet(
         "Regions", null, "RepletPortlet", null);
      String vsportlet = DashboardFactory.getPortletRegistry().registerReportlet(
         board.toIdentifier(), null, "VSPortlet", null);
      // The XML names fragment classes by their full names: one row holding two portlet fragments
      // that differ only in their portlet property.
      String p = SreePortletFragment.class.getName();
      Files.writeString(home.resolve("dashboard-registry.xml"),
         "<dashboardRegistry><node><name>Sales</name>" +
         "<dashboard class=\"fendato.sree.web.dashboard.PortletDashboard\"><portal>" +
         "<fragment name=\"row\" class=\"" + SreeRowFragment.class.getName() + "\">" +
         "<fragment name=\"p1\" class=\"" + p + "\">" +
         "<property name=\"portlet\" value=\"" + portlet + "\"/></fragment>" +
         "<fragment name=\"p2\" class=\"" + p + "\">" +
         "<property name=\"portlet\" value=\"" + vsportlet + "\"/></fragment>" +
         "</fragment></portal></dashboard></node></dashboardRegistry>");

      // Only this first request gets the principal; the retries below share its session instead of
      // setting it again.
      ServletFixture.Request first = new ServletFixture.Request(
         "GET", "/sree/dashboard/&name=Sales&type=g&resetdashboard=false")
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
                           new SRPrincipal("ann", new String[0], -1L));
      // The dashboard URI is recognised here; the resource requests further down must not be.
      assertTrue(service.isDashboardRequest(first.proxy()));
      String page = "";

      // the portlet shows its loading page until the report is generated, and
      // the browser reloads the dashboard
      for(int i = 0; i < 100 && !page.contains("Regional totals"); i++) {
         // A fresh request each time, sharing the first one's session, so the principal and
         // anything kept in the session carry over between reloads.
         ServletFixture.Request req = new ServletFixture.Request(
            "GET", "/sree/dashboard/&name=Sales&type=g&resetdashboard=false").session(first);
         ServletFixture.Response res = new ServletFixture.Response();
         service.processRequest(req.proxy(), res.proxy());
         page = res.text();
         // Sleeps 100 ms only while the report is still loading, so the loop gives up after
         // roughly ten seconds.
         Thread.sleep(page.contains("Regional totals") ? 0 : 100);
      }

      // If the loop ran out of tries, this fails with the last page as its message.
      assertTrue(page.contains("Regional totals") && page.contains("1200"), page);
      assertTrue(page.contains("showFlash(") && page.contains("Board"), page);

      // the movie page's script and the movie are the servlet's resources, also
      // under the dashboard's URI
      Matcher link = Pattern.compile("src='([^'?]*)\\?op=Resource&name=/fendato/sree/web/flash.js'")
         .matcher(page);
      // The captured group is the script's path up to the query string, the same URI the page uses
      // for the servlet's resources.
      assertTrue(link.find(), page);
      // A separate ServletRepository, with the home as its web app root, serves the resources; the
      // dashboard service is only asked whether the request is its own.
      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));

      for(String name : new String[] {"/fendato/sree/web/flash.js",
                                      "/fendato/fl/gui/vs/ExploreView_default.swf"})
      {
         ServletFixture.Request req = new ServletFixture.Request("GET", link.group(1))
            .param("op", "Resource").param("name", name);
         // A request whose query asks for a resource is not a dashboard request, whatever its
         // path.
         assertFalse(service.isDashboardRequest(req.proxy()));
         ServletFixture.Response res = new ServletFixture.Response();
         servlet.service(req.proxy(), res.proxy());
         // The .swf resource is recognised by its leading "FWS" bytes and the script by its
         // showFlash function, which the dashboard page calls.
         assertTrue(name.endsWith(".swf") ? res.text().startsWith("FWS") :
                    res.text().contains("function showFlash("), res.text());
      }
   }

   /**
    * Without a principal in the session (no security), a global dashboard
    * is shown.
    */
   @Test
   void aGlobalDashboardShowsWithoutAPrincipal() throws Exception {
      // Unlike the first test, no principal is put in the session and the row holds no portlets.
      PlutoDashboardService service = dashboards();
      Files.writeString(home.resolve("dashboard-registry.xml"),
         "<dashboardRegistry><node><name>Sales</name>" +
         "<dashboard class=\"fendato.sree.web.dashboard.PortletDashboard\"><portal>" +
         "<fragment name=\"row\" class=\"" + SreeRowFragment.class.getName() + "\"/>" +
         "</portal></dashboard></node></dashboardRegistry>");
      ServletFixture.Request req = new ServletFixture.Request(
         "GET", "/sree/dashboard/&name=Sales&type=g&resetdashboard=false");
      ServletFixture.Response res = new ServletFixture.Response();

      // The static map is cleared even if processRequest throws.
      try {
         service.processRequest(req.proxy(), res.proxy());
      }
      finally {
         // the registry kept in memory is this home's
         Field field = DashboardRegistry.class.getDeclaredField("registries");
         field.setAccessible(true);
         ((Map) field.get(null)).clear();
      }

      // Only the presence of a body tag is checked, not any content of the empty row.
      assertTrue(res.text().contains("<body>"), res.text());
   }

   /**
    * The size stored for a portlet is its size for a week: the registry
    * gives it back, instead of asking for it again.
    */
   @Test
   void aStoredPortletSizeIsGivenBack() throws Exception {
      dashboards();
      PortletRegistry registry = DashboardFactory.getPortletRegistry();
      String id = registry.registerReportlet("Regions", null, "RepletPortlet", null);

      // Before a size is stored, the registry answers -1 for the width.
      assertEquals(-1, registry.getReportletWidth(id));
      // After storing 300 by 200, the width and height come back as 300 and 200.
      registry.setReportletSize(id, 300, 200);
      assertEquals(300, registry.getReportletWidth(id));
      assertEquals(200, registry.getReportletHeight(id));
   }

   /**
    * Porting a row of a loose portlet and a column wraps the portlet in a
    * column and keeps the column; a column of a portlet and a row likewise.
    */
   @Test
   void portingKeepsTheColumnsAndRowsThere() throws Exception {
      dashboards();
      // The fragments take the servlet config that DashboardRegistry holds statically, read after
      // dashboards() has started the service.
      ServletConfig conf = DashboardRegistry.servletConfig;
      // One FragmentImpl carrying the portlet property backs both p1 and p2.
      FragmentImpl portlet = new FragmentImpl();
      PropertyImpl prop = new PropertyImpl();
      prop.setName("portlet");
      prop.setValue(DashboardFactory.getPortletRegistry().registerReportlet(
         "Regions", null, "RepletPortlet", null));
      portlet.getProperties().add(prop);
      // The tree is row{p1, col{p2, row2}}, each child given its parent as the third constructor
      // argument.
      SreeRowFragment row = new SreeRowFragment("row", conf, null, null, null);
      SreeColumnFragment col = new SreeColumnFragment("col", conf, row, null, null);
      row.addChild(new SreePortletFragment("p1", conf, row, portlet, null));
      row.addChild(col);
      SreeRowFragment row2 = new SreeRowFragment("row2", conf, col, null, null);
      col.addChild(new SreePortletFragment("p2", conf, col, portlet, null));
      col.addChild(row2);
      // Porting is started from the top row only; the assertions check both levels, so it must
      // reach the nested column too.
      row.port("1");

      // Each parent keeps two children, and the second is still the same column or row object, so
      // only the first child, the loose portlet, may have been replaced.
      assertEquals(2, row.getChildFragments().size());
      assertSame(col, row.getChildFragments().toArray()[1]);
      assertEquals(2, col.getChildFragments().size());
      assertSame(row2, col.getChildFragments().toArray()[1]);
   }

   /**
    * An invoker for a portlet of the web app gives its definition one
    * servlet definition, however often it is asked for.
    */
   @Test
   void invokersAddOneServletDefinition() throws Exception {
      dashboards();
      // The first portlet of the first application the registry lists is used; any portlet of the
      // web app fits the rule under test.
      PortletDefinitionRegistryService defs = (PortletDefinitionRegistryService)
         ServiceManager.getService(PortletDefinitionRegistryService.class);
      PortletApplicationDefinition app = (PortletApplicationDefinition)
         defs.getPortletApplicationDefinitionList().iterator().next();
      PortletDefinition portlet = (PortletDefinition)
         app.getPortletDefinitionList().iterator().next();
      SreePortletInvokerFactory factory = new SreePortletInvokerFactory();
      factory.init(ServletFixture.config("Replets", Map.of(), new File("src/main/webapp")),
                   null);
      // counts[i] is the number of servlet definitions after the (i+1)th call to
      // getPortletInvoker.
      int[] counts = new int[3];

      for(int i = 0; i < counts.length; i++) {
         assertNotNull(factory.getPortletInvoker(portlet));

         // The loop only counts; it.next() serves as its update step.
         for(Iterator it = app.getWebApplicationDefinition().getServletDefinitionList()
                .iterator(); it.hasNext(); it.next())
         {
            counts[i]++;
         }
      }

      // Equal counts after the first and third calls mean the repeated calls added no further
      // servlet definitions.
      assertEquals(counts[0], counts[2]);
   }

   /**
    * The dashboard service starts from a web app that is not unpacked (no
    * real path): its portlet registry reads the web app's entities.
    */
   @Test
   void startsFromAWebAppWithoutRealPaths() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      ServletConfig config = ServletFixture.config(
         "Replets", Map.of("sree.home", home.toString()), new File("src/main/webapp"));
      ServletContext context = config.getServletContext();
      // Every ServletContext call goes to the fixture's context except getRealPath, which returns
      // null, as a context does when no real path is available.
      ServletContext packed = (ServletContext) Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class[] {ServletContext.class},
         (proxy, m, a) -> m.getName().equals("getRealPath") ? null : m.invoke(context, a));
      PlutoDashboardService service = new PlutoDashboardService();
      // A second proxy hands that context out from getServletContext and forwards all other config
      // calls unchanged.
      service.init((ServletConfig) Proxy.newProxyInstance(
         getClass().getClassLoader(), new Class[] {ServletConfig.class},
         (proxy, m, a) -> m.getName().equals("getServletContext") ?
            packed : m.invoke(config, a)));

      // Registration succeeds only once the portlet registry has read the web app's entities
      // without a real path.
      assertNotNull(DashboardFactory.getPortletRegistry().registerReportlet(
         "Regions", null, "RepletPortlet", null));
   }

   /**
    * The dashboard service over the web app's WEB-INF config and data, for
    * the home.
    */
   private PlutoDashboardService dashboards() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // Each call builds a new service, but state in the static registries is shared between calls
      // and is not cleared here.
      PlutoDashboardService service = new PlutoDashboardService();
      service.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         new File("src/main/webapp")));
      return service;
   }

   /**
    * The launcher's start where the licence holds the Dashboard component:
    * the component's initializer, for the web app's home as KeyUtil calls
    * it, then the launcher.
    */
   public static class DashboardStart {
      /**
       * args[1] is taken as the install directory, under which the web app's WEB-INF is resolved.
       */
      public static void main(String[] args) throws Exception {
         // The key is set for a dedicated thread group and the initializer runs on a thread of
         // that group, so it sees that key; join waits for it before the launcher starts.
         ThreadGroup group = new ThreadGroup("licence");
         KeyRing.setKey(group, Paths.get(args[1], "Tomcat/webapps/sree/WEB-INF").toString());
         Thread thread = new Thread(group, () -> {
            try {
               new DashboardInitializer().init();
            }
            catch(Exception ex) {
               // Runnable cannot throw a checked exception, so it is rethrown unchecked; this ends
               // only that thread, and join still returns, so the launcher starts anyway.
               throw new RuntimeException(ex);
            }
         });
         thread.start();
         thread.join();
         SreeLauncher.main(args);
      }
   }

   /**
    * On the started server with the file security, a report portlet that the
    * dashboard editor registers links the report servlet of the web app at
    * the root: its scripts load and its PDF button gives the PDF.
    */
   @Test
   void reportPortletLinksTheServletOfItsWebApp(@TempDir Path dir) throws Exception {
      try(LaunchedServer server = new LaunchedServer(dir)) {
         Path webinf = server.getHome();

         // the portlet container's files of the web app
         for(String name : new String[] {"portlet.xml", "config", "data"}) {
            // portlet.xml is a single file, while config and data are directory trees.
            Path from = Paths.get("src/main/webapp/WEB-INF", name);

            try(Stream<Path> files = Files.walk(from)) {
               for(Path file : (Iterable<Path>) files::iterator) {
                  // Files.walk yields each directory before its entries, so Files.copy creates
                  // every directory, empty, before copying the files into it; the walk's root maps
                  // to the WEB-INF entry of the same name.
                  Files.copy(file, webinf.resolve(name).resolve(from.relativize(file).toString()));
               }
            }
         }

         // These settings apply to this test's JVM, where the replet registry is saved into the
         // WEB-INF that the launched server uses as its home.
         KeyRing.setDefaultKey(webinf.toString());
         ReportEnv.setProperty("sree.home", webinf.toString());
         SreeEnv.setProperty("sree.home", webinf.toString());
         RepletRegistry.clear();
         RepletRegistry.getRegistry().register("Regions",
            ServletRepositoryTest.RegionReplet.class.getName(), null, null, null, null, null);
         RepletRegistry.getRegistry().save();
         // With dashboard.uri=/dashboard, the dashboard pages below are fetched under /dashboard/
         // rather than /sree/dashboard/.
         Files.writeString(webinf.resolve("sree.properties"),
            "security.provider=fendato.sree.security.FileSecurityProvider\n" +
            "dashboard.enabled=true\ndashboard.uri=/dashboard\n");
         // Started through DashboardStart, so the dashboard component's initializer runs before
         // the launcher's main.
         server.start(DashboardStart.class);
         // The default cookie manager keeps the login's session cookie for every later get and
         // post.
         CookieHandler.setDefault(new CookieManager());

         try {
            // The registration post below relies on this admin session.
            server.get("/reports?op=portal&userid=admin&password=admin");
            XMLContainer reg = new XMLContainer();
            reg.put("path", "Regions");
            reg.put("type", "RepletPortlet");
            StringWriter xml = new StringWriter();
            reg.writeXML(new PrintWriter(xml, true));
            // The portlet is registered through the dashboard editor's regPortlet action with the
            // XMLContainer's XML, and the new id is read from the CDATA of the answer.
            Matcher id = Pattern.compile("CDATA\\[(1\\.\\d+)]").matcher(server.post(
               "/reports?op=dashboard_edit&action=regPortlet", "text/xml", xml.toString()));
            assertTrue(id.find());
            Files.writeString(webinf.resolve("dashboard-registry.xml"),
               "<dashboardRegistry><node><name>Sales</name>" +
               "<dashboard class=\"fendato.sree.web.dashboard.PortletDashboard\"><portal>" +
               "<fragment name=\"row\" class=\"" + SreeRowFragment.class.getName() + "\">" +
               "<fragment name=\"p1\" class=\"" + SreePortletFragment.class.getName() +
               "\"><property name=\"portlet\" value=\"" + id.group(1) + "\"/></fragment>" +
               "</fragment></portal></dashboard></node></dashboardRegistry>");
            String page = "";

            for(int i = 0; i < 100 && !page.contains("Regional totals"); i++) {
               // No wait before the first fetch, then 100 ms before each later one, for at most
               // 100 fetches.
               Thread.sleep(page.isEmpty() ? 0 : 100);
               page = server.get("/dashboard/&name=Sales&type=g&resetdashboard=false");
            }

            // the scripts and the PDF button point at the servlet of the web app
            String script = "/reports?op=Resource&name=web%2Freport.js";
            // The page must hold the report and link its script through /reports at the root, with
            // no /sree prefix anywhere.
            assertTrue(page.contains("1200") && !page.contains("/sree/reports") &&
                       page.contains("'" + script + "'"), page);
            assertTrue(server.get(script).contains("heartbeat"));
            // The export link may appear in the page with & escaped as &amp;, so the pattern
            // accepts both forms and the escape is undone before the request.
            Matcher pdf = Pattern.compile("(/reports\\?op=Export&(amp;)?format=PDF[^'\"]*)")
               .matcher(page);
            assertTrue(pdf.find(), page);
            // The export's answer must begin with the PDF header.
            assertTrue(server.get(pdf.group(1).replace("&amp;", "&")).startsWith("%PDF"));
         }
         finally {
            // Resets the default cookie handler so this server's session does not reach other
            // tests.
            CookieHandler.setDefault(null);
         }
      }
   }
}
