package fendato.sree.web.jsp;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.web.LaunchedServer;
import fendato.sree.web.ServletRepositoryTest;
import fendato.util.KeyRing;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JspTagsTest {
   /**
    * The example page of the web app, compiled by the JSP engine of the
    * started server, shows a report of the registry through the sree tags,
    * with the whole toolbar; so does a page of the portlet pages' report tag.
    */
   @Test
   void examplePageShowsAReportOfTheRegistry(@TempDir Path dir) throws Exception {
      try(LaunchedServer server = new LaunchedServer(dir)) {
         Path home = server.getHome();
         Files.copy(Paths.get("src/main/webapp/report.jsp"),
                    home.getParent().resolve("report.jsp"));
         Files.writeString(home.getParent().resolve("tag.jsp"),
            "<%@ taglib prefix=\"sree\" uri=\"/WEB-INF/sree.tld\" %>\n<html><body>" +
            "<sree:report reportId=\"r2\" name=\"Regions\"/></body></html>");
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
         CookieHandler.setDefault(new CookieManager());

         try {
            String page = server.get("/report.jsp?name=Regions");
            assertTrue(page.contains("Regional totals") && page.contains("1200"), page);
            // the toolbar goes on past the compose button to the close button
            assertTrue(page.contains("title=\"TOC\"") && page.contains("title=\"Close\""), page);
            // its PDF button (of the resource URI) gives the PDF
            assertTrue(server.get("/" + pdfLink(page)).startsWith("%PDF"));

            page = "";

            // the tag shows a loading page until the report is generated
            for(int i = 0; i < 100 && !page.contains("</TR></TABLE>"); i++) {
               Thread.sleep(page.isEmpty() ? 0 : 100);
               page = server.get("/tag.jsp");
            }

            assertTrue(page.contains("title=\"TOC\"") && page.contains("Regional totals"), page);
            // its PDF button points at the page itself
            assertTrue(server.get(pdfLink(page)).startsWith("%PDF"));
         }
         finally {
            CookieHandler.setDefault(null);
         }
      }
   }

   private static String pdfLink(String page) {
      return page.replaceAll("(?s).*HREF=\"([^\"]*&op=Export&format=PDF[^\"]*)\".*", "$1");
   }
}
