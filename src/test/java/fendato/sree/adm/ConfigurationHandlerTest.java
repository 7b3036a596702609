/*
 * Tests the Enterprise Manager's configuration pages by driving ConfigurationHandler, AdmServlet
 * or a launched server with requests and checking both the reply text and the SreeEnv properties
 * the pages change. Each in-process test first points the key ring, ReportEnv and SreeEnv at its
 * own temporary home. Forms are posted as an xmlContainer of pairEntry elements built by pair and
 * container. Properties a test sets for itself are reset to null in a finally block.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.sree.SreeEnv;
import fendato.sree.web.LaunchedServer;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletFixture.Request;
import fendato.sree.web.ServletFixture.Response;
import fendato.uql.erm.XDataModel;
import fendato.uql.service.DataSourceRegistry;
import fendato.util.KeyRing;
import fendato.util.db.DBConfig;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The mail settings page of the Enterprise Manager shows the mail server of
 * sree.properties and a posted form changes it.
 */
class ConfigurationHandlerTest {
   @TempDir
   Path home;

   @Test
   void mailPageShowsAndChangesTheSmtpHost() throws Exception {
      // Key ring and both sree.home settings are set before any handler is made, so whatever the
      // handler reads or writes lands in the temporary home.
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // Seeded value that the "get" action below must echo back.
      SreeEnv.setProperty("mail.smtp.host", "mail.old");
      ConfigurationHandler handler = new ConfigurationHandler();

      Response page = new Response();
      // With no action parameter the handler answers the page itself, so the check is only that
      // the form field for the host is on it.
      handler.process(request().proxy(), page.proxy());
      assertTrue(page.text().contains("name=\"mail.smtp.host\""), page.text());

      Response values = new Response();
      handler.process(request().param("action", "get").proxy(), values.proxy());
      assertTrue(values.text().contains("mail.old"), values.text());

      // mail.smtp.auth is posted together with the new host; the reply is checked only for the
      // absence of an error element.
      String form = "<xmlContainer class=\"fendato.sree.internal.XMLContainer\">" +
         pair("mail.smtp.host", "mail.new") + pair("mail.smtp.auth", "false") +
         "</xmlContainer>";
      Response saved = new Response();
      handler.process(request().param("action", "edit")
         .body(form.getBytes(StandardCharsets.UTF_8)).proxy(), saved.proxy());
      assertFalse(saved.text().contains("<error>"), saved.text());
      // The saved value is read back through SreeEnv rather than from the reply.
      assertEquals("mail.new", SreeEnv.getProperty("mail.smtp.host"));
   }

   /**
    * The delegate class set on the Logging page is saved with the other settings.
    */
   @Test
   void loggingPageSavesTheDelegateClass() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The delegate names the nested Log class, so only its class name has to survive the save.
      String form = container(pair("stderr", "true") + pair("level", "2") +
         pair("delegate", Log.class.getName()));

      try {
         Response saved = new Response();
         new ConfigurationHandler().process(new Request("POST", "/sree/EnterpriseManager")
            .param("op", "config_logConfig").param("action", "save_config")
            .body(form.getBytes(StandardCharsets.UTF_8)).proxy(), saved.proxy());
         // The save answers with the restart notice and stores the delegate under
         // log.delegate.class, a key unlike the posted "delegate".
         assertTrue(saved.text().contains("They take effect"), saved.text());
         assertEquals(Log.class.getName(), SreeEnv.getProperty("log.delegate.class"));
      }
      finally {
         // Reset so later tests run without this delegate set.
         SreeEnv.setProperty("log.delegate.class", null);
      }
   }

   /**
    * Delegate that ignores every message and threshold; the test needs nothing from it but a class
    * name that implements ReportLog.Delegate.
    */
   public static class Log implements ReportLog.Delegate {
      public void print(String message, int level) {
      }

      public void print(Throwable ex, int level) {
      }

      public void setThreshold(int level) {
      }
   }

   @Test
   void dataSourceAndDataSpacePages() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // A registry with one model, "orders", is saved to disk first, so the reload after the edit
      // can find it only if the posted registry file paths still lead to the saved files.
      DataSourceRegistry.clear();
      DataSourceRegistry.getRegistry().setDataModel(new XDataModel("orders"));
      DataSourceRegistry.getRegistry().save();
      AdmServlet servlet = new AdmServlet();
      // The servlet gets the temporary home both as its sree.home init parameter and as its
      // context directory.
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      // The login request is reused through session(login), so later requests carry its session.
      Request login = new Request("POST", "/Manager").param("op", "Login")
         .param("adminv", "admin").param("passwdv", "admin");
      get(servlet, login);

      // the page shows the registries and posts them back as shown
      String shown = get(servlet, new Request("POST", "/Manager").session(login)
         .param("op", "config_datasource").param("action", "get"));
      StringBuilder form = new StringBuilder(
         "<xmlContainer class=\"fendato.sree.internal.XMLContainer\">");

      for(String key : new String[] {"datasource.registry.file", "query.registry.file"}) {
         // Pattern: the quoted key, the value element, then the CDATA opening, capturing every
         // character up to the first ']'. A shown value holding ']' would therefore be cut short.
         Matcher m = Pattern.compile(Pattern.quote(key) + "]]></key><value[^>]*><!\\[CDATA\\[" +
            "([^\\]]*)").matcher(shown);
         assertTrue(m.find(), shown);
         form.append(pair(key, m.group(1)));
      }

      get(servlet, new Request("POST", "/Manager").session(login)
         .param("op", "config_datasource").param("action", "edit")
         .body((form + "</xmlContainer>").getBytes(StandardCharsets.UTF_8)));
      // Clearing drops the registry in memory, so getRegistry loads it again and the model is
      // found only if the edit kept the registry files.
      DataSourceRegistry.clear();
      assertNotNull(DataSourceRegistry.getRegistry().getDataModel("orders"));

      // the data space page posts the storage it shows
      String space = get(servlet, new Request("POST", "/Manager").session(login)
         .param("op", "config_dataspace").param("action", "get"));
      // The data space page must show placed.type as 0.
      assertTrue(space.contains("placed.type]]></key><value string=\"true\" class=\"java." +
         "lang.String\"><![CDATA[0]]>"), space);
      String set = get(servlet, new Request("POST", "/Manager").session(login)
         .param("op", "config_dataspace").param("action", "set").body(("<xmlContainer class=" +
         "\"fendato.sree.internal.XMLContainer\">" + pair("placed.type", "0") +
         pair("file.path", home.resolve("asset.dat").toString()) +
         pair("userDefined.class", "fendato.util.dataspace.FileSystemDataSpace") +
         "</xmlContainer>").getBytes(StandardCharsets.UTF_8)));
      // A successful set answers exactly an XML declaration and an empty result element, with
      // nothing else in the body.
      assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result></result>\n", set);
   }

   /**
    * In a cluster, the data space set on the page goes to each node as a post
    * whose body holds the settings with the database login.
    */
   @Test
   void dataSpaceGoesToTheClusterNodesInThePostBody() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // For each request the fake node gets, two entries in order: method and URI, then the body,
      // so indexes 0 and 1 describe the first request.
      List<String> got = new ArrayList<>();
      // Port 0 binds a free port; backlog 0 leaves the queue length to the system.
      HttpServer node = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
      node.createContext("/reports", exchange -> {
         got.add(exchange.getRequestMethod() + " " + exchange.getRequestURI());
         // ISO_8859_1 maps every byte to one char, so the body is kept as sent whatever its
         // encoding.
         got.add(new String(exchange.getRequestBody().readAllBytes(),
                            StandardCharsets.ISO_8859_1));
         // Length -1 sends the 200 with no response body.
         exchange.sendResponseHeaders(200, -1);
         exchange.close();
      });
      node.start();
      DBConfig config = DBConfig.getDBConfig();
      config.setUser("joe");
      config.setPassword("secret");
      // Cluster mode with a single host, the local node, whose servlet URI matches the context
      // created above.
      SreeEnv.setProperty("server.type", "server_cluster");
      SreeEnv.setProperty("cluster.servers.hosts", "localhost:" + node.getAddress().getPort());
      SreeEnv.setProperty("cluster.servlet.uri", "/reports");

      try {
         new ConfigurationHandler().process(new Request("POST", "/sree/EnterpriseManager")
            .param("op", "config_dataspace").param("action", "set").body(container(
            pair("placed.type", "0") + pair("file.path", home.resolve("asset.dat").toString()))
            .getBytes(StandardCharsets.UTF_8)).proxy(), new Response().proxy());
         // The settings go in a POST whose query holds only op=resetcluster.
         assertEquals("POST /reports?op=resetcluster", got.get(0));
         // The database user and password from DBConfig appear as form fields inside the body,
         // each between '&' separators.
         assertTrue(got.get(1).contains("&user=joe&pw=secret&"), got.get(1));
      }
      finally {
         node.stop(0);
         SreeEnv.setProperty("server.type", null);
         SreeEnv.setProperty("cluster.servers.hosts", null);
         SreeEnv.setProperty("cluster.servlet.uri", null);
      }
   }

   /**
    * The Logging page of the started server shows the level the server uses,
    * and posted back as shown it leaves a server that starts again; the
    * Logging, server and archive pages answer that a restart applies them.
    */
   @Test
   void loggingServerAndArchivePagesOfTheStartedServer(@TempDir Path dir) throws Exception {
      // try-with-resources closes the launched server even when an assertion fails.
      try(LaunchedServer server = new LaunchedServer(dir)) {
         server.start();
         server.post("/Manager?op=Login&adminv=admin&passwdv=admin", "");
         String shown = server.post("/Manager?op=config_logConfig&action=get_config", "");
         assertTrue(shown.contains("level]]></key><value string=\"true\" class=\"java.lang." +
                                   "String\"><![CDATA[2]]>"), shown);
         // The form posted back is the xmlContainer cut out of the shown page, from its start tag
         // up to but not including "</data>", so the values go back unchanged.
         String form = shown.substring(shown.indexOf("<xmlContainer"), shown.indexOf("</data>"));
         String restart = "They take effect when the server is restarted.";
         assertTrue(server.post("/Manager?op=config_logConfig&action=save_config", form)
                    .contains(restart));
         assertTrue(server.post("/Manager?op=server_&isAJAXRequest=true&action=setInfo",
            container(pair("replet.repository.url", "/reports"))).contains(restart));
         // The archive form sets file-system storage under the test directory with a daily
         // interval.
         assertTrue(server.post("/Manager?op=config_archive&action=apply", container(
            pair("isArchive", "true") + pair("report.archive.storage", "File System") +
            pair("report.archive.root", dir.resolve("archive").toString()) +
            pair("report.archive.interval", "Daily") + pair("report.archive.traverse", "0")))
            .contains(restart));

         // a server whose log cannot start takes the ping and never answers it
         server.close();
         // assertTimeoutPreemptively runs start on another thread and fails after two minutes
         // instead of letting a restart that never answers hang the run.
         assertTimeoutPreemptively(Duration.ofMinutes(2), () -> server.start());
      }
   }

   /**
    * Wraps already built pairEntry elements in the container element the handlers parse.
    */
   private static String container(String pairs) {
      return "<xmlContainer class=\"fendato.sree.internal.XMLContainer\">" + pairs +
         "</xmlContainer>";
   }

   /**
    * Runs one request through the servlet's service method and answers the reply text.
    */
   private static String get(AdmServlet servlet, Request req) throws Exception {
      Response res = new Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }

   /**
    * Key and value go into CDATA sections as they are, so neither may contain "]]>".
    */
   private static String pair(String key, String value) {
      return "<pairEntry><key><![CDATA[" + key + "]]></key><value string=\"true\" " +
         "class=\"java.lang.String\"><![CDATA[" + value + "]]></value></pairEntry>";
   }

   /**
    * Base request for the mail page; callers add action and body.
    */
   private static Request request() {
      return new Request("POST", "/sree/EnterpriseManager").param("op", "config_mail");
   }
}
