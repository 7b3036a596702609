/*
 * Drives AdmServlet either through ServletFixture proxies of a request and a response, or over
 * HTTP on a LaunchedServer, and asserts on the page text each call returns. Each test first points
 * KeyRing, ReportEnv and SreeEnv at one directory, and most clear the replet repository. A login
 * request is kept and passed to session() so later requests share its session. The tests cover the
 * login page and its errors, the scheduler's task pages, who owns and runs a task, which classes a
 * user condition may be made from, and two requests served at once.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.sree.RepletRegistry;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.schedule.DefaultUserCondition;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.schedule.TimeCondition;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.LaunchedServer;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepositoryTest;
import fendato.util.KeyRing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Proxy;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Enterprise Manager: the administrator logs in, reaches the console's
 * index with its menu tree, and opens the scheduler's task list.
 */
class AdmServletTest {
   /**
    * A fresh directory per test, serving as sree.home and the key ring's home.
    */
   @TempDir
   Path home;

   @Test
   void loginReachesIndexAndTheTaskList() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SUtil.clearRepletRepository();
      // One task with one time condition is saved before the servlet exists, so the grid data has
      // a row named daily.
      ScheduleTask task = new ScheduleTask("daily");
      task.setOwner("admin");
      task.addCondition(TimeCondition.at(6, 30, 0));
      Vector tasks = new Vector();
      tasks.add(task);
      // save takes an Enumeration, hence the raw Vector.
      ScheduleManager.getScheduleManager().save(tasks.elements());

      AdmServlet servlet = new AdmServlet();
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));

      // A request with no op gets the login page, recognised by its password field.
      assertTrue(get(servlet, request()).contains("name=\"passwdv\""));

      ServletFixture.Request login = request().param("op", "Login")
         .param("adminv", "admin").param("passwdv", "wrong");
      // A wrong password gives the login page again, now with the alert.
      String again = get(servlet, login);
      assertTrue(again.contains("name=\"passwdv\""));
      assertTrue(again.contains("alert(\"Invalid administrator name or password.\")"), again);

      login = request().param("op", "Login").param("adminv", "admin").param("passwdv", "admin");
      String index = get(servlet, login);
      // A right login yields the index, which loads its menu tree through config_navTree.
      assertTrue(index.contains("/Manager?op=config_navTree"), index);

      // The body is the XML node of the Scheduler folder; the reply must list the scheduler_tab
      // item under it.
      String tree = get(servlet, request().session(login).param("op", "config_navTree")
         .body("<node isFolder=\"true\" parent=\"\" name=\"Scheduler\" op=\"\"/>"
               .getBytes(StandardCharsets.UTF_8)));
      assertTrue(tree.contains("op=\"scheduler_tab\""), tree);

      String tab = get(servlet, request().session(login).param("op", "scheduler_tab"));
      assertTrue(tab.contains("/Manager?op=scheduler_tasks&action=showGrid"), tab);
      // Each page is reached by the op the previous one names: the tab names showGrid, and the
      // grid's script fetches getGridData.
      String grid = get(servlet, request().session(login).param("op", "scheduler_tasks")
         .param("action", "showGrid"));
      assertTrue(grid.contains("url + \"getGridData\""), grid);
      String data = get(servlet, request().session(login).param("op", "scheduler_tasks")
         .param("action", "getGridData"));
      // The row of daily must be followed by its enabled cell in the encoded form the grid data
      // uses.
      assertTrue(data.contains("<cell><![CDATA[daily]]></cell><cell><![CDATA[~005etrue~005e]]>"),
                 data);

      // the grid's check box turns the task off
      get(servlet, request().session(login).param("op", "scheduler_tasks")
         .param("action", "setEnabled").body(("<xmlContainer class=\"" +
         "fendato.sree.internal.XMLContainer\"><pairEntry><key>taskName</key><value " +
         "string=\"true\"><![CDATA[daily]]></value></pairEntry><pairEntry><key>enable</key>" +
         "<value string=\"true\"><![CDATA[false]]></value></pairEntry></xmlContainer>")
         .getBytes(StandardCharsets.UTF_8)));
      // The schedule manager is checked, not a page, so the change must have reached the task it
      // holds.
      assertFalse(ScheduleManager.getScheduleManager().getScheduleTask("daily").isEnabled());
   }

   @Test
   void managerRunsAsItsAdministrator() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      // The file security provider is named and the engine cleared; finally undoes both so other
      // tests run without that provider.
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();
      SUtil.clearRepletRepository();

      try {
         AdmServlet servlet = new AdmServlet();
         servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                            home.toFile()));
         ServletFixture.Request login = request().param("op", "Login")
            .param("adminv", "admin").param("passwdv", "admin");
         get(servlet, login);

         // getUser must report the administrator who logged in.
         String user = get(servlet, request().session(login).param("op", "security_password")
            .param("action", "getUser"));
         assertTrue(user.contains("admin"), user);
         String task = get(servlet, request().session(login).param("op", "scheduler_tasks")
            .param("action", "newTask"));
         // The page carries the new task's name in its encoded form; the schedule manager must
         // hold it as admin:Task1, named after its owner.
         assertTrue(task.contains("admin~003aTask1"), task);
         assertNotNull(ScheduleManager.getScheduleManager().getScheduleTask("admin:Task1"));
         String options = get(servlet, request().session(login).param("op", "scheduler_tasks")
            .param("action", "showOptions").param("task", "admin:Task1"));
         // The options page of the task must list the user guest.
         assertTrue(options.contains("guest"), options);
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   @Test
   void loginErrorShowsTheRequestTextAsText() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      AdmServlet servlet = new AdmServlet();
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));

      // lastAction carries markup; the page must show it escaped as text, with no raw <i> tag.
      String page = get(servlet, request().param("op", "Login").param("adminv", "admin")
         .param("passwdv", "admin").param("lastAction", "<i>soon</i>"));
      assertTrue(page.contains("&lt;i&gt;soon&lt;/i&gt;"), page);
      assertFalse(page.contains("<i>"), page);
   }

   /**
    * A user condition posted for a task is made from its class only when the
    * class is a user condition.
    */
   @Test
   void userConditionIsMadeOnlyFromAConditionClass() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SUtil.clearRepletRepository();
      ScheduleTask task = new ScheduleTask("daily");
      task.setOwner("admin");
      task.addCondition(TimeCondition.at(6, 30, 0));
      Vector tasks = new Vector();
      tasks.add(task);
      ScheduleManager.getScheduleManager().save(tasks.elements());

      AdmServlet servlet = new AdmServlet();
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      ServletFixture.Request login = request().param("op", "Login")
         .param("adminv", "admin").param("passwdv", "admin");
      get(servlet, login);

      // made is static, so it is reset before the request; only constructing NotACondition sets
      // it.
      NotACondition.made = false;
      get(servlet, request().session(login).param("op", "scheduler_tasks")
         .param("action", "setTaskCondition").body(("<Task name=\"daily\" index=\"0\">" +
         "<Condition type=\"User\" className=\"" + NotACondition.class.getName() +
         "\"/></Task>").getBytes(StandardCharsets.UTF_8)));
      // A class that is no user condition must not even be constructed, so made stays false.
      assertFalse(NotACondition.made);

      get(servlet, request().session(login).param("op", "scheduler_tasks")
         .param("action", "setTaskCondition").body(("<Task name=\"daily\" index=\"0\">" +
         "<Condition type=\"User\" className=\"" + DefaultUserCondition.class.getName() +
         "\"/></Task>").getBytes(StandardCharsets.UTF_8)));
      // A real user condition class is accepted and becomes condition 0 of daily.
      assertTrue(ScheduleManager.getScheduleManager().getScheduleTask("daily")
                 .getCondition(0) instanceof DefaultUserCondition);
   }

   /**
    * A class that is no schedule condition.
    */
   public static class NotACondition {
      public NotACondition() {
         made = true;
      }

      /**
       * Static so the test can read it without the instance the servlet would make.
       */
      static boolean made;
   }

   /**
    * On the started server with the file security, a task that the
    * administrator makes in the manager is the administrator's, and runs as
    * the administrator when the manager runs it: its action, which only a
    * user granted the report may run, saves the report as PDF.
    */
   @Test
   void taskMadeInTheManagerRunsAsItsOwner(@TempDir Path dir) throws Exception {
      // The server is closed by try-with-resources; settings here point at the server's home, not
      // at the home field.
      try(LaunchedServer server = new LaunchedServer(dir)) {
         Path webinf = server.getHome();
         KeyRing.setDefaultKey(webinf.toString());
         ReportEnv.setProperty("sree.home", webinf.toString());
         SreeEnv.setProperty("sree.home", webinf.toString());
         // The registry is cleared, and Regions is registered and saved before the server starts.
         RepletRegistry.clear();
         RepletRegistry.getRegistry().register("Regions",
            ServletRepositoryTest.RegionReplet.class.getName(), null, null, null, null, null);
         RepletRegistry.getRegistry().save();
         // The server's sree.properties names the file security provider.
         Files.writeString(webinf.resolve("sree.properties"),
                           "security.provider=" + FileSecurityProvider.class.getName() + "\n");
         server.start();
         Path pdf = dir.resolve("regions.pdf");
         String form = "application/x-www-form-urlencoded";
         // A default CookieManager keeps the login's session cookie for the later posts; finally
         // removes it so other tests see no cookie handler.
         CookieHandler.setDefault(new CookieManager());

         try {
            server.post("/Manager", form, "op=Login&adminv=admin&passwdv=admin");
            // The scheduler is started before a task is made and run.
            server.post("/Manager?op=scheduler_&action=start", form, "");
            assertTrue(server.post("/Manager?op=scheduler_tasks&action=newTask", form, "")
                       .contains("admin~003aTask1"));
            // The action runs Regions and writes it as PDF to a file under dir.
            server.post("/Manager?op=scheduler_tasks&action=setTaskAction", "text/xml",
               "<Task name=\"admin:Task1\"><Action type=\"Replet\" replet=\"Regions\">" +
               "<PDF file=\"" + pdf + "\"/></Action></Task>");
            // runTask takes an XMLContainer of count and item0 up to item(count-1), each a task
            // name.
            XMLContainer run = new XMLContainer();
            run.put("count", "1");
            run.put("item0", "admin:Task1");
            StringWriter xml = new StringWriter();
            run.writeXML(new PrintWriter(xml, true));
            server.post("/Manager?op=scheduler_tasks&action=runTask", "text/xml", xml.toString());

            String text = "";

            // The file is polled every 100 ms for at most 100 tries, about ten seconds, until it
            // starts with %PDF; ISO-8859-1 maps every byte to a char, so a partly written file
            // reads without error.
            for(int i = 0; i < 100 && !text.startsWith("%PDF"); i++) {
               Thread.sleep(100);
               text = Files.exists(pdf) ? Files.readString(pdf, StandardCharsets.ISO_8859_1) : "";
            }

            assertTrue(text.startsWith("%PDF"), text);
         }
         finally {
            CookieHandler.setDefault(null);
         }
      }
   }

   /**
    * Two requests at once: the login page shows no error of a wrong password
    * given meanwhile, and a page asked for gets its own handler while
    * another handler serves a request.
    */
   @Test
   void requestsAtOnceKeepTheirOwnPages() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SUtil.clearRepletRepository();
      AdmServlet servlet = new AdmServlet();
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));

      // The first request, with no op, pauses at its first getParameter("op") while a wrong login
      // is served; its login page must carry no alert from that other request.
      String page = getMeanwhile(servlet, request(), "getParameter", "op", request()
         .param("op", "Login").param("adminv", "admin").param("passwdv", "wrong"));
      assertFalse(page.contains("alert("), page);

      ServletFixture.Request login = request().param("op", "Login")
         .param("adminv", "admin").param("passwdv", "admin");
      get(servlet, login);
      // Here the first request, a login with lastOP scheduler_tab, pauses when it sets
      // redirectFlag while getUser is served; it must still get the scheduler tab page.
      page = getMeanwhile(servlet, request().session(login).param("op", "Login")
         .param("adminv", "admin").param("passwdv", "admin").param("lastOP", "scheduler_tab"),
         "setAttribute", "redirectFlag", request().session(login)
         .param("op", "security_password").param("action", "getUser"));
      assertTrue(page.contains("/Manager?op=scheduler_tasks&action=showGrid"), page);
   }

   /**
    * Serve a request that waits at its first call of a method with an
    * argument until another request is served; the page of the first.
    */
   private static String getMeanwhile(AdmServlet servlet, ServletFixture.Request first,
                                      String method, String arg,
                                      ServletFixture.Request other) throws Exception
   {
      HttpServletRequest req = first.proxy();
      CountDownLatch reached = new CountDownLatch(1);
      CountDownLatch served = new CountDownLatch(1);
      // Only the first matching call pauses: reached is zero after it, so later calls with that
      // method and argument go straight to req.
      HttpServletRequest waiting = (HttpServletRequest) Proxy.newProxyInstance(
         HttpServletRequest.class.getClassLoader(), new Class[] {HttpServletRequest.class},
         (p, m, a) -> {
            if(m.getName().equals(method) && arg.equals(a[0]) && reached.getCount() > 0) {
               reached.countDown();
               served.await();
            }

            return m.invoke(req, a);
         });
      ServletFixture.Response res = new ServletFixture.Response();
      // The first request runs on its own thread, so this thread can serve the other request while
      // it waits.
      Thread thread = new Thread(() -> {
         try {
            servlet.service(waiting, res.proxy());
         }
         catch(Exception ex) {
            throw new RuntimeException(ex);
         }
      });
      thread.start();
      // Waits up to 30 seconds for the pause; if it never comes, the other request is served
      // anyway.
      reached.await(30, TimeUnit.SECONDS);
      get(servlet, other);
      // Releases the paused call; join then waits until the first page is complete before its text
      // is read.
      served.countDown();
      thread.join();
      return res.text();
   }

   /**
    * Every request posts to /Manager; the op parameter picks the page.
    */
   private static ServletFixture.Request request() {
      return new ServletFixture.Request("POST", "/Manager");
   }

   /**
    * Serves one request on the calling thread and returns the response text.
    */
   private static String get(AdmServlet servlet, ServletFixture.Request req) throws Exception {
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }
}
