package fendato.sree.web;

import static org.junit.jupiter.api.Assertions.*;

import fendato.util.SreeLauncher;
import fendato.util.Tool;
import fendato.util.team.TeamClient;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The web app as the launcher serves it: the servlets its web.xml registers.
 */
class WebAppTest {
   /**
    * The report servlet answers its ping, and the team servlet checks the
    * administrator's login that the designer's team client sends.
    */
   @Test
   void servesTheRegisteredServlets(@TempDir Path dir) throws Exception {
      Files.createFile(dir.resolve("sree_pro.jar"));
      Path webinf = Files.createDirectories(dir.resolve("Tomcat/webapps/sree/WEB-INF"));
      Files.writeString(webinf.resolve("web.xml"), Files.readString(
         Paths.get("src/main/webapp/WEB-INF/web.xml")).replace("@sree.home@", webinf.toString()));
      int port;

      try(ServerSocket socket = new ServerSocket(0)) {
         port = socket.getLocalPort();
      }

      Process proc = new ProcessBuilder(
         Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
         "-Djava.awt.headless=true", "-cp", System.getProperty("java.class.path"),
         SreeLauncher.class.getName(), "-installdir", dir.toString(),
         "-url", "http://localhost:" + port + "/")
         .redirectErrorStream(true)
         .redirectOutput(dir.resolve("out.txt").toFile()).start();

      try {
         String ping = null;

         for(int i = 0; i < 300 && ping == null; i++) {
            try {
               HttpURLConnection conn = (HttpURLConnection) new URL(
                  "http://localhost:" + port + "/reports?op=ping").openConnection();

               try(InputStream in = conn.getInputStream()) {
                  ping = new String(in.readAllBytes(), StandardCharsets.UTF_8);
               }
            }
            catch(IOException ex) {
               Thread.sleep(100);
            }
         }

         assertEquals("ok", ping == null ? null : ping.trim());

         // the designer's team client checks its login with the team servlet
         TeamClient client = new TeamClient("http://localhost:" + port + "/team", "admin",
                                            Tool.hashPassword("admin"), "test", "test");
         client.getWriter().println("hello");
         client.sendReceive();

         assertEquals(TeamClient.TRANS_OK, client.getStatus());
         assertEquals("OK", client.getReader().readLine().trim());
      }
      finally {
         proc.destroy();
         proc.waitFor(20, TimeUnit.SECONDS);
      }
   }

   /**
    * The servlets and the filter that the web app registers besides the
    * report servlet answer on the started server with the file security: the
    * resource servlet and the portlet's image page serving a resource, before
    * and after a login (the image page an image of the home too), the
    * integration servlet (with its frame template), the cluster servlet
    * forwarding to the node of cluster.servers.hosts, and the logout filter
    * taking a user's logout. The security is that of the
    * home also when the resource servlet is asked first, and the portal's
    * theme of a tab style has the style sheet of its color scheme.
    */
   @Test
   void servesTheIntegrationClusterResourceAndPortletServlets(@TempDir Path dir)
      throws Exception
   {
      try(LaunchedServer server = new LaunchedServer(dir)) {
         String node = server.url("/").replaceAll("^http://|/$", "");
         Files.writeString(server.getHome().resolve("sree.properties"),
            "security.provider=fendato.sree.security.FileSecurityProvider\n" +
            "cluster.servers.hosts=" + node + "\n");
         Files.copy(Paths.get("src/main/webapp/report.jsp"),
                    server.getHome().getParent().resolve("report.jsp"));
         Files.copy(Paths.get("src/main/webapp/WEB-INF/sree.tld"),
                    server.getHome().resolve("sree.tld"));
         Files.writeString(server.getHome().resolve("repository.xml"), "<Registry><Replet " +
            "name=\"Regions\" class=\"" + ServletRepositoryTest.RegionReplet.class.getName() +
            "\"/></Registry>");
         Files.createDirectories(server.getHome().resolve("portal"));
         Files.writeString(server.getHome().resolve("portal/portalthemes.xml"),
                           "<PortalThemes colorScheme=\"default\" tabStyle=\"default\"/>");
         server.start();
         String[] resources = {"/ResourceServlet?op=resource&name=web/report.js",
                               "/ImageServlet?op=Resource&name=web/report.js"};

         for(String resource : resources) {
            assertTrue(server.get(resource).contains("heartbeat"));
         }

         assertEquals("ok", server.get("/integration?op=ping").trim());
         assertEquals("ok", server.get("/cluster?op=ping").trim());
         assertTrue(server.get("/reports?op=resource&name=theme%2Ecss&type=portal&style=true" +
                               "&theme=true").contains("#204080"));
         Path image = server.getHome().resolve("logo.gif");
         Files.write(image, new byte[] {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0});
         assertEquals("GIF89a", server.get("/ImageServlet?op=ImageFile&name=" +
            java.net.URLEncoder.encode(image.toString(), "UTF-8")).substring(0, 6));

         // a user logged in to the portal is out after the filtered logout
         CookieManager cookies = new CookieManager();
         CookieHandler.setDefault(cookies);

         try {
            assertTrue(server.get("/reports?op=portal&userid=admin&password=wrong")
                       .contains("name=\"userid\""));
            assertFalse(server.get("/reports?op=portal&userid=admin&password=admin")
                        .contains("name=\"userid\""));

            // the logged-in user gets the resources
            for(String resource : resources) {
               assertTrue(server.get(resource).contains("heartbeat"));
            }

            server.get("/reports?op=logout");
            assertTrue(server.get("/reports?op=portal").contains("name=\"userid\""));

            // the tags' page asks for its login, which holds for its next request
            String login = server.get("/report.jsp?name=Regions");
            String form = "application/x-www-form-urlencoded";
            assertTrue(server.post(login.replaceAll("(?s).*<form[^>]*action=\"([^\"]*)\".*", "$1"),
               form, "userid=admin&password=admin").contains("Regional totals"));
            assertTrue(server.get("/report.jsp?name=Regions").contains("Regional totals"));

            // the manager saves the look and feel without a logo
            server.post("/Manager", form, "op=Login&adminv=admin&passwdv=admin");
            String look = "--b\r\nContent-Disposition: form-data; name=\"logo\"; " +
               "filename=\"\"\r\n\r\n\r\n";

            for(String field : new String[] {"colorScheme=default", "tabStyle=default",
                                             "sort=Ascending", "reportListType=1",
                                             "copyright=Acme"})
            {
               look += "--b\r\nContent-Disposition: form-data; name=\"" +
                  field.replace("=", "\"\r\n\r\n") + "\r\n";
            }

            look = server.post("/Manager?op=portal_lookAndFeel&action=setLookAndFeel",
                               "multipart/form-data; boundary=b", look + "--b--\r\n");
            assertTrue(look.contains("decode(\"Acme\")"), look);
            assertTrue(look.contains("logoStyleText.value = decode(\"\")"), look);
         }
         finally {
            CookieHandler.setDefault(null);
         }
      }
   }
}
