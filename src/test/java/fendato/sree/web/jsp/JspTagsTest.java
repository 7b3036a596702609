package fendato.sree.web.jsp;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.web.LaunchedServer;
import fendato.sree.web.ServletRepositoryTest;
import fendato.util.KeyRing;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JspTagsTest {
   /**
    * The example page of the web app, compiled by the JSP engine of the
    * started server, shows a report of the registry through the sree tags.
    */
   @Test
   void examplePageShowsAReportOfTheRegistry(@TempDir Path dir) throws Exception {
      try(LaunchedServer server = new LaunchedServer(dir)) {
         Path home = server.getHome();
         Files.copy(Paths.get("src/main/webapp/report.jsp"),
                    home.getParent().resolve("report.jsp"));
         Files.copy(Paths.get("src/main/webapp/WEB-INF/sree.tld"), home.resolve("sree.tld"));
         KeyRing.setDefaultKey(home.toString());
         ReportEnv.setProperty("sree.home", home.toString());
         SreeEnv.setProperty("sree.home", home.toString());
         RepletRegistry.clear();
         RepletRegistry reg = RepletRegistry.getRegistry();
         reg.register("Regions", ServletRepositoryTest.RegionReplet.class.getName(),
                      null, null, null, null, null);
         reg.save();
         server.start();

         String page = server.get("/report.jsp?name=Regions");
         assertTrue(page.contains("Regional totals") && page.contains("1200"), page);
      }
   }
}
