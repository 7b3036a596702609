package fendato.sree.web;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.BasicReplet;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.RepletRepository;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.ClientInfo;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityEngine;
import fendato.util.KeyRing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import printer.PrintedText;

public class ServletRepositoryTest {
   @TempDir
   Path home;

   /**
    * A replet of the test: a title and a small table.
    */
   public static class RegionReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
         DefaultTableLens lens = new DefaultTableLens(3, 2);
         lens.setHeaderRowCount(1);
         lens.setObject(0, 0, "Region");
         lens.setObject(0, 1, "Total");
         lens.setObject(1, 0, "North");
         lens.setObject(1, 1, Integer.valueOf(1200));
         lens.setObject(2, 0, "South");
         lens.setObject(2, 1, Integer.valueOf(800));

         StyleSheet report = new StyleSheet();
         report.addText("Regional totals");
         report.addNewline(1);
         report.addTable(lens);
         return report;
      }
   }

   /**
    * The report servlet, started over a home folder with a registered replet,
    * answers op=replet with the HTML page of the report it ran.
    */
   @Test
   void servesTheFirstPageOfAReplet() throws Exception {
      ServletFixture.Request req = new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "Regions");
      String page = get(startServlet(), req);

      assertTrue(page.contains("Regional totals") && page.contains("North") &&
                 page.contains("1200"), page);
   }

   /**
    * The portal home page opens the report tab, whose tree page (for a client
    * not logged in) asks for the entries of the repository's root folder (the
    * folder entry posted as XML) and gets the registered replet.
    */
   @Test
   void portalListsTheReportsOfAFolder() throws Exception {
      ServletRepository servlet = startServlet();
      String portal = get(servlet, new ServletFixture.Request("GET", "/sree/reports"));
      assertTrue(portal.contains("/sree/reports?op=portal_report"), portal);
      String tree = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "portal_portaltree"));
      assertTrue(tree.contains("action=getSubEntries"), tree);

      StringWriter folder = new StringWriter();
      new RepletFolderEntry("/", null).writeXML(new PrintWriter(folder));
      ServletFixture.Request req = new ServletFixture.Request("POST", "/sree/reports")
         .param("op", "portal_report").param("action", "getSubEntries")
         .body(folder.toString().getBytes(StandardCharsets.UTF_8));
      String xml = get(servlet, req);

      assertTrue(xml.contains("Regions"), xml);
   }

   /**
    * A report the user sent to the queue from the viewer is listed on the
    * portal's schedule tab, which asks the servlet for the queued and the
    * completed reports.
    */
   @Test
   void scheduleTabListsTheQueuedReportsOfTheUser() throws Exception {
      ServletRepository servlet = startServlet();
      SRPrincipal ann = new SRPrincipal("ann", new String[0], -1L);
      String page = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "Regions")
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));
      Matcher id = Pattern.compile("reportId = '([^']*)'").matcher(page);
      assertTrue(id.find(), page);
      get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "portal_report").param("action", "addToQueue")
         .param("repletID", id.group(1))
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));

      String tab = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "scheduler_tasks").sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));
      assertTrue(tab.contains("getQueuedReports") && tab.contains("getCompletedReports"), tab);
      String queue = "";

      for(String action : new String[] {"getQueuedReports", "getCompletedReports"}) {
         queue += get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "scheduler_tasks").param("action", action)
            .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));
      }

      assertTrue(queue.contains("Regions"), queue);
   }

   /**
    * The portal's organize tab offers the operations of a report and renames
    * it: the folder then lists the report under its new name.
    */
   @Test
   void organizeTabRenamesAReport() throws Exception {
      ServletRepository servlet = startServlet();
      SRPrincipal ann = new SRPrincipal("ann", new String[0], -1L);
      String ops = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "portal_organize_bottompage").param("name", "Regions")
         .param("entrytype", "2").param("supportedop", "DRC")
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));
      assertTrue(ops.contains("rename()"), ops);

      XMLContainer rename = new XMLContainer();
      rename.put("newName", "Areas");
      rename.put("entryPath", "Regions");
      rename.put("entrytype", "2");
      StringWriter xml = new StringWriter();
      rename.writeXML(new PrintWriter(xml));
      String res = get(servlet, new ServletFixture.Request("POST", "/sree/reports")
         .param("op", "portal_organize_renamesave")
         .body(xml.toString().getBytes(StandardCharsets.UTF_8))
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));
      assertFalse(res.contains("<error>"), res);

      StringWriter folder = new StringWriter();
      new RepletFolderEntry("/", null).writeXML(new PrintWriter(folder));
      String list = get(servlet, new ServletFixture.Request("POST", "/sree/reports")
         .param("op", "portal_report").param("action", "getSubEntries")
         .body(folder.toString().getBytes(StandardCharsets.UTF_8)));

      assertTrue(list.contains("Areas") && !list.contains("Regions"), list);
   }

   /**
    * The portal's password page changes the password of a user of the file
    * security: the user then logs in with the new password only.
    */
   @Test
   void passwordPageChangesThePassword() throws Exception {
      ServletRepository servlet = startServlet();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         SRPrincipal admin = new SRPrincipal("admin", new String[0], -1L);
         String page = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "password").sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, admin));
         assertTrue(page.contains("action=setPassword"), page);

         XMLContainer change = new XMLContainer();
         change.put("userid", "admin");
         change.put("oldpwd", "admin");
         change.put("newpwd", "s3cret");
         StringWriter xml = new StringWriter();
         change.writeXML(new PrintWriter(xml));
         String res = get(servlet, new ServletFixture.Request("POST", "/sree/reports")
            .param("op", "password").param("action", "setPassword")
            .body(xml.toString().getBytes(StandardCharsets.UTF_8))
            .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, admin));
         assertFalse(res.contains("<error>"), res);

         SecurityEngine engine = SecurityEngine.getSecurity();
         ClientInfo client = new ClientInfo("admin", "127.0.0.1");
         assertNotNull(engine.authenticate(client, new DefaultTicket("admin", "s3cret")));
         assertThrows(SRSecurityException.class, () ->
            engine.authenticate(client, new DefaultTicket("admin", "admin")));
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * The viewer's Print asks the server to print the report (op=print) on a
    * printer of the server, here the stand-in printer: the page says it is
    * printed and the printer's file holds the report's text.
    */
   @Test
   void printsAReportOnAPrinterOfTheServer() throws Exception {
      ServletRepository servlet = startServlet();
      Path paper = home.resolve("server.ps");
      System.setProperty("printer.file", paper.toString());

      try {
         ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "replet").param("name", "Regions");
         String page = get(servlet, open);
         Matcher id = Pattern.compile("reportId = '([^']*)'").matcher(page);
         assertTrue(id.find(), page);
         String done = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .session(open).param("op", "print").param("ID", id.group(1))
            .param("printer", "Postscript output").param("pages", "all"));
         assertTrue(done.contains("The report is sent to the printer."), done);

         String text = PrintedText.read(paper);
         assertTrue(text.contains("Regional totals") && text.contains("North") &&
                    text.contains("1200"), text);
      }
      finally {
         System.clearProperty("printer.file");
      }
   }

   private ServletRepository startServlet() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Regions", RegionReplet.class.getName(), null, null, null, null, null);
      reg.save();

      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      return servlet;
   }

   private static String get(ServletRepository servlet, ServletFixture.Request req)
      throws Exception
   {
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }
}
