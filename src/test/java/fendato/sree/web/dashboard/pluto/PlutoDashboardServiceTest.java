package fendato.sree.web.dashboard.pluto;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.SRPrincipal;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepository;
import fendato.sree.web.ServletRepositoryTest;
import fendato.sree.web.dashboard.DashboardFactory;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.KeyRing;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PlutoDashboardServiceTest {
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
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Regions", ServletRepositoryTest.RegionReplet.class.getName(),
                   null, null, null, null, null);
      reg.save();

      AssetEntry board = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 128, "Board", null);
      AssetUtil.getAssetRepository(false).setSheet(board, new Viewsheet(), null, false);

      PlutoDashboardService service = new PlutoDashboardService();
      service.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         new File("src/main/webapp")));
      String portlet = DashboardFactory.getPortletRegistry().registerReportlet(
         "Regions", null, "RepletPortlet", null);
      String vsportlet = DashboardFactory.getPortletRegistry().registerReportlet(
         board.toIdentifier(), null, "VSPortlet", null);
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

      ServletFixture.Request first = new ServletFixture.Request(
         "GET", "/sree/dashboard/&name=Sales&type=g&resetdashboard=false")
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
                           new SRPrincipal("ann", new String[0], -1L));
      assertTrue(service.isDashboardRequest(first.proxy()));
      String page = "";

      // the portlet shows its loading page until the report is generated, and
      // the browser reloads the dashboard
      for(int i = 0; i < 100 && !page.contains("Regional totals"); i++) {
         ServletFixture.Request req = new ServletFixture.Request(
            "GET", "/sree/dashboard/&name=Sales&type=g&resetdashboard=false").session(first);
         ServletFixture.Response res = new ServletFixture.Response();
         service.processRequest(req.proxy(), res.proxy());
         page = res.text();
         Thread.sleep(page.contains("Regional totals") ? 0 : 100);
      }

      assertTrue(page.contains("Regional totals") && page.contains("1200"), page);
      assertTrue(page.contains("showFlash(") && page.contains("Board"), page);

      // the movie page's script and the movie are the servlet's resources, also
      // under the dashboard's URI
      Matcher link = Pattern.compile("src='([^'?]*)\\?op=Resource&name=/fendato/sree/web/flash.js'")
         .matcher(page);
      assertTrue(link.find(), page);
      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));

      for(String name : new String[] {"/fendato/sree/web/flash.js",
                                      "/fendato/fl/gui/vs/ExploreView_default.swf"})
      {
         ServletFixture.Request req = new ServletFixture.Request("GET", link.group(1))
            .param("op", "Resource").param("name", name);
         assertFalse(service.isDashboardRequest(req.proxy()));
         ServletFixture.Response res = new ServletFixture.Response();
         servlet.service(req.proxy(), res.proxy());
         assertTrue(name.endsWith(".swf") ? res.text().startsWith("FWS") :
                    res.text().contains("function showFlash("), res.text());
      }
   }
}
