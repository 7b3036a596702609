/*
 * Checks that the dashboard factory's layout service creates a user's dashboard on first request
 * and saves it under a temporary home. The test points the key ring and both environments at the
 * home and clears the data space and the static registries. It then runs the dashboard initializer
 * and starts the Pluto service before asking the factory for its layout service. Afterwards it
 * switches dashboards off and empties the static maps by reflection, because those singletons
 * outlive the test.
 */
package fendato.sree.web.dashboard;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.web.HttpServiceRequest;
import fendato.sree.web.HttpServiceResponse;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.WebExtManager;
import fendato.sree.web.dashboard.pluto.PlutoDashboardService;
import fendato.util.DataSpace;
import fendato.util.KeyRing;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DashboardFactoryTest {
   @TempDir
   Path home;

   /**
    * Behind the licence's dashboard component, with the dashboards' portlet
    * container started, the factory's layout service is available, makes a
    * user's dashboard that does not exist yet and shows it in a frame on the dashboard URI; the factory's registry is the global
    * one.
    */
   @Test
   void layoutServiceMakesAndShowsAUserDashboard() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("dashboard.enabled", "true");
      DataSpace.clear();
      // Cleared before the run as well as after it, so no registry or manager cached by another
      // test is served here.
      clearRegistries();
      PlutoDashboardService dashboards = new PlutoDashboardService();

      try {
         // The component is initialized and the portlet container started before the factory is
         // asked for its service, whose availability is then asserted.
         new DashboardInitializer().init();
         dashboards.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                               new File("src/main/webapp")));
         DashboardLayoutService service = DashboardFactory.getDashboardLayoutService();
         assertTrue(service.isServiceAvailable());
         assertFalse(service.isUserDashboardDefined("ann"));

         ServletFixture.Request req = new ServletFixture.Request("GET", "/reports");
         ServletFixture.Response res = new ServletFixture.Response();
         // The user "ann" and the dashboard "Mine" reappear in the expected frame src below, with
         // type=u.
         service.processRequest(new HttpServiceRequest(req.proxy()),
            new HttpServiceResponse(res.proxy()), "ann", "Mine", "portal_dashboard", true);

         assertTrue(res.text().contains(
            "src=\"/sree/dashboard/&name=Mine&type=u&resetdashboard=false\""), res.text());
         assertTrue(service.isUserDashboardDefined("ann"));
         assertFalse(service.isRoleDashboardDefined("Sales"));
         // The registry is written to the user's own folder, portal/ann, under the home, with the
         // dashboard name kept in CDATA.
         assertTrue(Files.readString(home.resolve("portal/ann/dashboard-registry.xml"))
            .contains("<name><![CDATA[Mine]]></name>"));
         assertArrayEquals(new String[] {"Mine"},
            DashboardManager.getManager().getUserDashboards("ann"));
         assertSame(DashboardRegistry.getRegistry(), DashboardFactory.getDashboardRegistry());
      }
      finally {
         // Restores the property and empties WebExtManager's managerMap and the registries even
         // when an assertion failed.
         SreeEnv.setProperty("dashboard.enabled", "false");
         clear(WebExtManager.class, "managerMap");
         clearRegistries();
      }
   }

   /**
    * The registries kept in memory were read from another test's home.
    */
   private static void clearRegistries() throws Exception {
      clear(DashboardRegistry.class, "registries");
      reset(DashboardFactory.class, "registry");
      reset(DashboardManager.class, "manager");
   }

   /**
    * Empties, in place, the static Map held by the named field; a missing field throws
    * NoSuchFieldException, and a null map throws NullPointerException.
    */
   private static void clear(Class cls, String name) throws Exception {
      Field field = cls.getDeclaredField(name);
      field.setAccessible(true);
      ((Map) field.get(null)).clear();
   }

   /**
    * Drops the instance cached in a static field; DashboardManagerTest shows that getManager then
    * builds a new one.
    */
   private static void reset(Class cls, String name) throws Exception {
      Field field = cls.getDeclaredField(name);
      field.setAccessible(true);
      field.set(null, null);
   }
}
