/*
 * Checks that a started report server is found by the Enterprise Manager, first over real HTTP
 * against the launched server and then in this process. The launched part logs in with a form
 * post, keeps the session cookie and reads the status page. The in-process part sets up a
 * temporary home, the dashboards and the Replets servlet with the init parameters taken from
 * web.xml. It then runs AdmServlet requests through a proxy that reports the launched server's
 * port, so the manager treats them as requests that reached that server.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.LaunchedServer;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepository;
import fendato.sree.web.dashboard.DashboardInitializer;
import fendato.util.KeyRing;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The report server makes its report servlet known when it starts, so the
 * manager finds it running: its status page, and the dashboard pages that
 * need it.
 */
class DashboardHandlerTest {
   @TempDir
   Path dir;
   @TempDir
   Path home;

   @Test
   void managerFindsTheStartedServer() throws Exception {
      try(LaunchedServer server = new LaunchedServer(dir)) {
         server.start();

         // the manager of the started server shows its report servlet running
         String cookie = post(server, "op=Login&adminv=admin&passwdv=admin", null);
         // The cookie answered by the login post carries the session for the status page.
         String status = post(server, "op=server_", cookie);
         // The status element must read Running.
         assertTrue(status.contains("id=\"server.status\">Running<"), status);

         // the dashboards, behind the licence as KeyUtil would register them, with the
         // report servlet as web.xml starts it
         KeyRing.setDefaultKey(home.toString());
         ReportEnv.setProperty("sree.home", home.toString());
         SreeEnv.setProperty("sree.home", home.toString());
         // The replet repository held by SUtil is cleared before the dashboards and the Replets
         // servlet are set up against the new home.
         SUtil.clearRepletRepository();
         new DashboardInitializer().init();
         // Init parameters of the Replets servlet as web.xml declares them, with sree.home
         // replaced by the temporary home.
         Map<String, String> params = initParams("Replets");
         params.put("sree.home", home.toString());
         // The web app directory is the servlet's context directory.
         new ServletRepository().init(ServletFixture.config("Replets", params,
                                                            new File("src/main/webapp")));
         AdmServlet servlet = new AdmServlet();
         servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                            home.toFile()));
         ServletFixture.Request login = request().param("op", "Login")
            .param("adminv", "admin").param("passwdv", "admin");
         get(servlet, login, server);

         // Manager requests take the launched server's port through get, so the dashboard pages
         // can find its report servlet.
         String page = get(servlet, request().session(login).param("op", "dashboard_manager"),
                           server);
         assertTrue(page.contains("var op = \"dashboard_manager\""), page);
         // Here the key and value are plain text inside their elements, not CDATA.
         String saved = get(servlet, request().session(login).param("op", "dashboard_")
            .param("action", "setInfo").body(("<xmlContainer class=\"fendato.sree.internal." +
            "XMLContainer\"><pairEntry><key>dashboard.enabled</key><value string=\"true\">" +
            "true</value></pairEntry></xmlContainer>").getBytes(StandardCharsets.UTF_8)), server);
         assertTrue(saved.contains("They take effect when the server is restarted."), saved);
      }
   }

   /**
    * Get the init parameters of a servlet of the web app's web.xml.
    */
   private static Map<String, String> initParams(String name) throws Exception {
      // Every servlet element whose name matches adds its init parameters, and a later duplicate
      // name overwrites an earlier one; with no match the map is empty.
      Map<String, String> params = new HashMap<>();
      NodeList servlets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
         .parse(new File("src/main/webapp/WEB-INF/web.xml")).getElementsByTagName("servlet");

      for(int i = 0; i < servlets.getLength(); i++) {
         Element servlet = (Element) servlets.item(i);

         if(name.equals(text(servlet, "servlet-name"))) {
            NodeList list = servlet.getElementsByTagName("init-param");

            for(int j = 0; j < list.getLength(); j++) {
               params.put(text((Element) list.item(j), "param-name"),
                          text((Element) list.item(j), "param-value"));
            }
         }
      }

      return params;
   }

   private static String text(Element elem, String tag) {
      // Text of the first descendant with the tag, trimmed; with no such element, item(0) is null
      // and the call throws NullPointerException.
      return elem.getElementsByTagName(tag).item(0).getTextContent().trim();
   }

   /**
    * Post a form to the started server's manager; with no cookie, answer the
    * session cookie it sets.
    */
   private static String post(LaunchedServer server, String form, String cookie)
      throws Exception
   {
      // setDoOutput makes HttpURLConnection send a POST.
      HttpURLConnection conn = (HttpURLConnection)
         new URL(server.url("/Manager")).openConnection();
      conn.setDoOutput(true);

      if(cookie != null) {
         conn.setRequestProperty("Cookie", cookie);
      }

      try(OutputStream out = conn.getOutputStream()) {
         out.write(form.getBytes(StandardCharsets.UTF_8));
      }

      try(InputStream in = conn.getInputStream()) {
         String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
         // With no cookie given, the body is read and dropped and only the part of Set-Cookie
         // before the first ';' is answered, e.g. "JSESSIONID=x; Path=/" gives "JSESSIONID=x". A
         // reply without Set-Cookie throws NullPointerException.
         return cookie == null ? conn.getHeaderField("Set-Cookie").split(";")[0] : text;
      }
   }

   private static ServletFixture.Request request() {
      return new ServletFixture.Request("POST", "/Manager");
   }

   /**
    * Run a request of the manager in this process, as a request that reached
    * the host and port of the started server.
    */
   private static String get(AdmServlet servlet, ServletFixture.Request req,
                             LaunchedServer server) throws Exception
   {
      HttpServletRequest proxy = req.proxy();
      // The port comes from the started server's URL.
      int port = new URL(server.url("/")).getPort();
      // Dynamic proxy that answers getServerPort with the launched server's port and forwards
      // every other call unchanged to the fixture's request.
      HttpServletRequest at = (HttpServletRequest) Proxy.newProxyInstance(
         HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
         (p, m, a) -> m.getName().equals("getServerPort") ? port : m.invoke(proxy, a));
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(at, res.proxy());
      return res.text();
   }
}
