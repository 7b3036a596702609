/*
 * Checks the Enterprise Manager's "New cycle" action: after logging in to AdmServlet over a
 * temporary home, two newCycle requests must answer entries named Cycle1 and then Cycle2. The
 * DataCycleManager is then loaded and read to confirm that Cycle2 has one condition and that no
 * Cycle3 exists.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.DataCycleManager;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServletFixture;
import fendato.util.KeyRing;

import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Enterprise Manager's data cycles: "New cycle" makes a cycle under the
 * first free name, with a default condition.
 */
class DataCycleHandlerTest {
   @TempDir
   Path home;

   @Test
   void newCycleTakesTheFirstFreeName() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The replet repository is cleared before the servlet starts on the new home.
      SUtil.clearRepletRepository();
      AdmServlet servlet = new AdmServlet();
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      ServletFixture.Request login = new ServletFixture.Request("POST", "/Manager")
         .param("op", "Login").param("adminv", "admin").param("passwdv", "admin");
      get(servlet, login);

      for(String name : new String[] {"Cycle1", "Cycle2"}) {
         // Each newCycle request fails the test if it takes more than 20 seconds; the timed code
         // runs on another thread.
         String entry = assertTimeoutPreemptively(Duration.ofSeconds(20), () ->
            get(servlet, new ServletFixture.Request("POST", "/Manager").session(login)
                .param("op", "scheduler_cycles").param("action", "newCycle")));
         assertTrue(entry.contains(name), entry);
      }

      DataCycleManager manager = DataCycleManager.getDataCycleManager();
      // The manager is loaded before its conditions are read.
      manager.load();
      assertEquals(1, manager.getConditionCount("Cycle2"));
      // A name never created gives null rather than an empty result.
      assertNull(manager.getConditions("Cycle3"));
   }

   private static String get(AdmServlet servlet, ServletFixture.Request req) throws Exception {
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }
}
