package fendato.sree.web.portlet;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.HttpServiceResponse;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepositoryTest;
import fendato.sree.web.WebExtManager;
import fendato.sree.web.dashboard.DashboardInitializer;
import fendato.util.KeyRing;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.jetspeed.om.profile.ProfileLocator;
import org.apache.jetspeed.om.security.JetspeedUser;
import org.apache.jetspeed.om.security.JetspeedUserFactory;
import org.apache.jetspeed.services.Profiler;
import org.apache.jetspeed.services.PsmlManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import portalhost.PortalHost;

class PortalHostTest {
   @TempDir
   Path home;

   /**
    * The example host creates the Jetspeed and WebSphere portlets with their
    * configuration; a user logs in through the Jetspeed security plug-ins
    * against the file security of the portlets' home (a wrong password is
    * refused), and each portlet shows the report of its configuration on the
    * portal page.
    */
   @Test
   void portletsShowTheirReportToAUserLoggedIn() throws Exception {
      // a home whose path holds capitals, as an install's does
      Path home = Files.createDirectories(this.home.resolve("WEB-INF"));
      // the file security is the home's, not the launcher's default key's
      KeyRing.setDefaultKey(this.home.toString());
      Files.writeString(home.resolve("sree.properties"),
         "security.provider=" + FileSecurityProvider.class.getName());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SecurityEngine.clear();
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Regions", ServletRepositoryTest.RegionReplet.class.getName(),
                   null, null, null, null, null);
      reg.save();

      try {
         PortalHost host = new PortalHost();
         host.init(ServletFixture.config("Portal", Map.of("sree.home", home.toString(),
            "replet.name", "Regions"), home.toFile()));
         ServletFixture.Request first = new ServletFixture.Request("GET", "/portal")
            .param("user", "admin").param("password", "admin");
         ServletFixture.Response res = new ServletFixture.Response();

         // the plug-in lets no one in without the licence's dashboard component
         host.service(first.proxy(), res.proxy());
         assertEquals(403, res.status);

         new DashboardInitializer().init();
         res = new ServletFixture.Response();
         host.service(new ServletFixture.Request("GET", "/portal").param("user", "admin")
            .param("password", "wrongpw").proxy(), res.proxy());
         assertEquals(403, res.status);

         res = new ServletFixture.Response();
         host.service(first.proxy(), res.proxy());
         String page = res.text();
         assertTrue(page.contains("<p>admin: Administrator, Everyone</p>"), page);
         assertTrue(page.contains("Regional totals") && page.contains("1200"), page);

         // the user's portal page was made from the default role's
         ProfileLocator locator = Profiler.createLocator();
         JetspeedUser user = JetspeedUserFactory.getInstance(true);
         user.setUserName("admin");
         locator.setUser(user);
         locator.setMediaType("html");
         assertEquals("default", PsmlManager.getDocument(locator).getName());

         res = new ServletFixture.Response();
         host.service(new ServletFixture.Request("GET", "/portal").param("portal", "websphere")
            .session(first).proxy(), res.proxy());
         page = res.text();
         assertTrue(page.contains("Regional totals") && page.contains("1200"), page);
      }
      finally {
         SecurityEngine.clear();
         Field field = WebExtManager.class.getDeclaredField("managerMap");
         field.setAccessible(true);
         ((Map) field.get(null)).clear();
      }
   }

   /**
    * Two replets are viewed; a request of the one with a parameter writes
    * its dialog, and a request of the other, which has no parameter, then
    * writes nothing of that dialog.
    */
   @Test
   void aRequestWritesNoDialogOfAnotherReplet() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("portlet.image.uri", "/image.jsp");
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Regions", ServletRepositoryTest.RegionReplet.class.getName(),
                   null, null, null, null, null);
      reg.register("Notes", ServletRepositoryTest.NotesReplet.class.getName(),
                   null, null, null, null, null);
      PortletService service = PortletService.getPortletService();
      ServletFixture.Request first = new ServletFixture.Request("GET", "/portal");
      String[] pages = new String[4];

      for(int i = 0; i < 4; i++) {
         String name = i % 2 == 0 ? "Notes" : "Regions";
         ServletFixture.Request req = new ServletFixture.Request("GET", "/portal").session(first);

         if(i > 1) {
            req.param("op", "request").param("req", "create")
               .param("ID", (String) first.proxy().getSession().getAttribute(name));
         }

         ServletFixture.Response res = new ServletFixture.Response();
         PortletServiceRequest sreq = new PortletServiceRequest(req.proxy());
         sreq.setLinkURI("/portal");
         sreq.setReportPrefix(name);
         service.doView(sreq, new HttpServiceResponse(res.proxy()), name);
         pages[i] = res.text();
      }

      assertTrue(pages[2].contains("region"), pages[2]);
      assertFalse(pages[3].contains("region"), pages[3]);
   }

   /**
    * A portlet without a replet name shows the report that the request names.
    */
   @Test
   void viewWithoutRepletNameShowsRequestedReport() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("portlet.image.uri", "/image.jsp");
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry.getRegistry().register("Regions",
         ServletRepositoryTest.RegionReplet.class.getName(), null, null, null, null, null);
      ServletFixture.Response res = new ServletFixture.Response();
      PortletServiceRequest sreq = new PortletServiceRequest(
         new ServletFixture.Request("GET", "/portal").param("name", "Regions").proxy());
      sreq.setLinkURI("/portal");
      PortletService.getPortletService().doView(sreq, new HttpServiceResponse(res.proxy()), "");
      assertTrue(res.text().contains("Regional totals"), res.text());
   }
}
