package fendato.sree.web;

import static fendato.sree.web.ServletFixture.get;
import static org.junit.jupiter.api.Assertions.*;

import fendato.report.Hyperlink;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.internal.HeadingElementDef;
import fendato.report.internal.TextElementDef;
import fendato.report.lens.DefaultHeadingLens;
import fendato.report.lens.DefaultTableLens;
import fendato.report.painter.BulletPainter;
import fendato.sree.BasicReplet;
import fendato.sree.RepletException;
import fendato.sree.RepletFolderEntry;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRequest;
import fendato.sree.RepletRepository;
import fendato.sree.RepositoryEntry;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.portal.PortalThemesManager;
import fendato.sree.portal.PortalWelcomePage;
import fendato.sree.ClientInfo;
import fendato.sree.security.DefaultTicket;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SRSecurityException;
import fendato.sree.security.SecurityEngine;
import fendato.sree.store.ArchiveConstants;
import fendato.sree.store.ArchiveEngine;
import fendato.sree.web.dashboard.DashboardManager;
import fendato.uql.util.DefaultIdentity;
import fendato.uql.util.Identity;
import fendato.util.KeyRing;
import fendato.util.Tool;
import fendato.util.db.DBConfig;

import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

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
    * A replet of the test that asks for a region when it is created, and
    * prints a heading with no numbering format and a text with a link.
    */
   public static class NotesReplet extends BasicReplet {
      public void init(RepletRequest req) throws RepletException {
         super.init(req);
         RepletParameters params = new RepletParameters("create");
         params.addParameter("region", "East", null);
         addRepletParameters(params);
      }

      public ReportSheet createReport(RepletRequest req) {
         StyleSheet report = new StyleSheet();
         report.addElement(new HeadingElementDef(report, new DefaultHeadingLens("Intro", 1)));
         report.addNewline(1);
         report.addText("Region is " + req.getString("region"));
         report.addNewline(1);
         report.addText("Go to docs");
         ((TextElementDef) report.getElement("Text2")).setHyperlink(
            new Hyperlink("http://localhost/docs", 1));
         return report;
      }
   }

   /**
    * A replet of the test with a bullet painter between two texts.
    */
   public static class BulletReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
         StyleSheet report = new StyleSheet();
         report.addText("Before the bullet");
         report.addPainter(new BulletPainter());
         report.addText("After the bullet");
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
    * The page of a report with a painter (no links of its own) is shown.
    */
   @Test
   void servesThePageOfAReportWithAPainter() throws Exception {
      ServletRepository servlet = startServlet();
      RepletRegistry.getRegistry().register("Bullets", BulletReplet.class.getName(), null,
                                            null, null, null, null);
      String page = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "Bullets"));

      assertTrue(page.contains("After the bullet"), page);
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
    * A restart keeps the settings of the servlet's init parameters: the
    * servlet's address, by which the Enterprise Manager finds it running and
    * restarts it again.
    */
   @Test
   void restartKeepsTheInitParameters() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString(),
         "replet.repository.servlet", "/reports"), home.toFile()));
      assertEquals("/reports", SreeEnv.getProperty("replet.repository.servlet"));
      assertEquals("ok", get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "restart")).trim());
      assertEquals("/reports", SreeEnv.getProperty("replet.repository.servlet"));
   }

   /**
    * With a security provider, the report server restarts for an
    * administrator only: an anonymous restart is refused, and the restart
    * that posts the login of the Enterprise Manager's administrator goes on.
    */
   @Test
   void restartIsForAnAdministrator() throws Exception {
      ServletRepository servlet = startServlet();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         assertTrue(get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "restart")).contains("Permission denied"));
         assertEquals("ok", get(servlet, new ServletFixture.Request("POST", "/sree/reports")
            .param("op", "restart").param("adminv", "admin").param("passwdv", "admin")).trim());
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * With a security provider, the data space settings a cluster node gets
    * are taken from an administrator only.
    */
   @Test
   void resetClusterIsForAnAdministrator() throws Exception {
      ServletRepository servlet = startServlet();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();
      DBConfig.getDBConfig().setUser("joe");

      try {
         ServletFixture.Request reset = new ServletFixture.Request("POST", "/sree/reports")
            .param("op", "resetcluster").param("login", "true").param("user", "ann")
            .param("class", "fendato.util.dataspace.FileSystemDataSpace").param("type", "0");
         assertTrue(get(servlet, reset).contains("Permission denied"));
         assertEquals("joe", DBConfig.getDBConfig().getUser());
         get(servlet, reset.param("adminv", "admin").param("passwdv", "admin"));
         assertEquals("ann", DBConfig.getDBConfig().getUser());
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * A replet with create parameters opens the prompt; posting the prompt's
    * form as the page writes it (OK, then Enter) shows the report with the
    * chosen value, a second post with another value, and a refresh keeps it;
    * Cancel closes the report.
    */
   @Test
   void promptShowsTheReportWithTheChosenValues() throws Exception {
      ServletRepository servlet = startServlet();
      ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "Notes");
      String page = get(servlet, open);
      Matcher url = Pattern.compile("op=Request([^']*)'").matcher(page);
      assertTrue(url.find(), page);
      ServletFixture.Request prompt = new ServletFixture.Request("GET", "/sree/reports")
         .session(open).param("op", "Request");

      for(String pair : url.group(1).split("&")) {
         if(pair.contains("=")) {
            prompt.param(pair.substring(0, pair.indexOf('=')),
                         URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
         }
      }

      // the page's script ends the link with its window's name
      prompt.param("target", "w1");

      String form = get(servlet, prompt);
      String report = get(servlet, promptPost(servlet, form, prompt, "West", "OK"));
      assertTrue(report.contains("Region is West"), report);

      report = get(servlet, promptPost(servlet, form, prompt, "North", "Enter"));
      assertTrue(report.contains("Region is North"), report);
      String id = reportId(report);
      report = get(servlet, new ServletFixture.Request("GET", "/sree/reports").session(prompt)
         .param("op", "Refresh").param("ID", id).param("pn", "0").param("mode", "0"));

      // the page reloads itself until the report is generated again
      for(int i = 0; i < 100 && report.contains("Loading..."); i++) {
         Thread.sleep(50);
         report = get(servlet, new ServletFixture.Request("GET", "/sree/reports").session(prompt)
            .param("op", "Page").param("ID", id).param("pn", "0").param("mode", "0"));
      }

      assertTrue(report.contains("Region is North"), report);

      report = get(servlet, promptPost(servlet, form, prompt, "South", "Cancel"));
      assertTrue(report.contains("<title>Close Report</title>"), report);
   }

   /**
    * With the file security on, a user logging in at a replet's link gets
    * its prompt opened with the replet's parameters, not the login's: the
    * login's time would expire the prompt and its post.
    */
   @Test
   void promptAfterTheLoginCarriesNoLogin() throws Exception {
      ServletRepository servlet = startServlet();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         String page = get(servlet, new ServletFixture.Request("POST", "/sree/reports")
            .param("op", "replet").param("name", "Notes").param("userid", "admin")
            .param("password", "admin").param("lastAction", "" + System.currentTimeMillis()));
         Matcher url = Pattern.compile("op=Request[^']*'\\+target\\+'([^']*)'").matcher(page);
         assertTrue(url.find() && url.group(1).contains("name=Notes") &&
                    !url.group(1).matches(".*(userid|password|lastAction)=.*"), page);
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * With the file security on and a language alone among the locales
    * available, the login page shows.
    */
   @Test
   void loginPageShowsWithALanguageAloneAvailable() throws Exception {
      ServletRepository servlet = startServlet();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SreeEnv.setProperty("locale.available", "en:de_DE");
      SecurityEngine.clear();

      try {
         String page = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "replet").param("name", "Notes"));
         assertTrue(page.contains("name=\"userid\""), page);
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SreeEnv.setProperty("locale.available", "");
         SecurityEngine.clear();
      }
   }

   /**
    * The post of a prompt's form as a browser makes it: the page's scripts
    * (its files as the servlet serves them, then its own) run in Rhino over
    * the form's fields, the region is typed and a button (OK, Cancel) or Enter
    * is pressed; the fields the form submits are posted, the first of a
    * repeated name counting as the container reads it.
    */
   static ServletFixture.Request promptPost(ServletRepository servlet, String form,
                                            ServletFixture.Request session,
                                            String region, String button) throws Exception
   {
      Scriptable scope = scope("var fields = [], posted = '';" +
         "var form = {elements: fields, submit: function() {" +
         "   for(var i = 0; i < fields.length; i++) " +
         "      posted += fields[i].name + '=' + fields[i].value + '\\n'; }};" +
         "function field(type, name, id, value) {" +
         "   var f = {type: type, name: name, id: id, value: value, form: form}, all = [];" +
         "   fields.push(f);" +
         "   for(var i = 0; i < fields.length; i++) if(fields[i].name == name) all.push(fields[i]);" +
         "   fields[name] = all.length == 1 ? f : all;" +
         "   form.length = fields.length; }" +
         "var self = {name: 'w1', setTimeout: function() {}}, window = self;" +
         "var document = {forms: {}, getElementById: function(id) {" +
         "   for(var i = 0; i < fields.length; i++) if(fields[i].id == id) return fields[i];" +
         "   return null; }," +
         "   getElementsByName: function(name) { return name == form.name ? [form] : []; }};");
      Matcher name = Pattern.compile("<FORM name=\"(\\w+)\"").matcher(form);
      assertTrue(name.find(), form);
      js(scope, "form.name = '" + name.group(1) + "'; document.forms[form.name] = form;");
      Matcher input = Pattern.compile("<INPUT type=(\\w+) name=['\"]?([^'\" >]+)['\"]?" +
         "(?: id=\"([^\"]*)\")?(?: value=['\"]?([^'\">]*))?").matcher(form);

      while(input.find()) {
         js(scope, "field('" + input.group(1) + "', '" + input.group(2) + "', '" +
            (input.group(3) == null ? "" : input.group(3)) + "', '" +
            (input.group(4) == null ? "" : input.group(4)) + "');");
      }

      Matcher script = Pattern.compile("<script([^>]*)>(.*?)</script>", Pattern.DOTALL |
                                       Pattern.CASE_INSENSITIVE).matcher(form);

      while(script.find()) {
         Matcher src = Pattern.compile("src=['\"]/sree/reports\\?([^'\"]*)").matcher(script.group(1));
         js(scope, src.find() ? get(servlet, link(src.group(1))) : script.group(2));
      }

      js(scope, "for(var i = 0; i < fields.length; i++)" +
         "   if(fields[i].name == 'region') fields[i].value = '" + region + "';");
      Matcher press = Pattern.compile("value=\"" + button + "\" onClick=\"([^\"]*)\"")
         .matcher(form);
      // no button of that name: Enter is pressed in the region's field
      js(scope, press.find() ? press.group(1) :
         "document.onkeydown({keyCode: 13, target: fields.region});");
      ServletFixture.Request post = new ServletFixture.Request("POST", "/sree/reports")
         .session(session);
      Set<String> names = new HashSet<>();

      for(String pair : scope.get("posted", scope).toString().split("\n")) {
         if(pair.contains("=") && names.add(pair.substring(0, pair.indexOf('=')))) {
            post.param(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
         }
      }

      return post;
   }

   /**
    * A scope of Rhino with a script run in it.
    */
   private static Scriptable scope(String script) {
      Context cx = Context.enter();

      try {
         Scriptable scope = cx.initStandardObjects();
         cx.evaluateString(scope, script, "page", 1, null);
         return scope;
      }
      finally {
         Context.exit();
      }
   }

   /**
    * Run a script of a page in a scope and give its value.
    */
   private static Object js(Scriptable scope, String script) {
      Context cx = Context.enter();

      try {
         return cx.evaluateString(scope, script, "page", 1, null);
      }
      finally {
         Context.exit();
      }
   }

   /**
    * A request of the servlet with the parameters of a link's query.
    */
   private static ServletFixture.Request link(String query) throws Exception {
      ServletFixture.Request req = new ServletFixture.Request("GET", "/sree/reports");

      for(String pair : query.split("&")) {
         req.param(pair.substring(0, pair.indexOf('=')),
                   URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
      }

      return req;
   }

   /**
    * A heading without a numbering format prints with its number, and the
    * link of a text is in the page and in the HTML export.
    */
   @Test
   void headingPrintsAndTextLinkIsInThePageAndTheExport() throws Exception {
      ServletRepository servlet = startServlet();
      ServletFixture.Request open = openNotes(servlet);
      String page = get(servlet, open);
      assertTrue(page.contains("1 Intro") && page.contains("http%3A%2F%2Flocalhost%2Fdocs"),
                 page);

      String html = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .session(open).param("op", "export").param("ID", reportId(page))
         .param("format", "HTML"));
      assertTrue(html.contains("href=\"http://localhost/docs\""), html);
   }

   /**
    * The text export of a report is its text, not HTML, its heading numbered
    * as on the page.
    */
   @Test
   void textExportIsText() throws Exception {
      ServletRepository servlet = startServlet();
      ServletFixture.Request open = openNotes(servlet);
      String id = reportId(get(servlet, open));
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(new ServletFixture.Request("GET", "/sree/reports").session(open)
         .param("op", "export").param("ID", id).param("format", "TEXT").proxy(), res.proxy());
      String text = res.text();

      assertTrue(text.contains("1 Intro") && text.contains("Go to docs") && !text.contains("<"),
                 text);
      assertTrue(res.contentType.startsWith("text/plain"), res.contentType);
   }

   /**
    * Each op=Resource link of a report page whose file is on the class path
    * answers with that file (relative names are under /fendato/sree/).
    */
   @Test
   void resourceLinksOfAPageAnswerWithTheirFiles() throws Exception {
      ServletRepository servlet = startServlet();
      String page = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "Regions"));
      Matcher link = Pattern.compile("op=Resource&name=([^'\"&]+)'").matcher(page);
      int served = 0;

      while(link.find()) {
         String name = URLDecoder.decode(link.group(1), "UTF-8");
         String path = name.startsWith("/") ? name : "/fendato/sree/" + name;

         try(InputStream in = getClass().getResourceAsStream(path)) {
            if(in == null || !name.endsWith(".js")) {
               continue;
            }

            ServletFixture.Response res = new ServletFixture.Response();
            servlet.service(new ServletFixture.Request("GET", "/sree/reports")
               .param("op", "Resource").param("name", name).proxy(), res.proxy());
            assertTrue(res.bytes().length > 0, name);
            served++;
         }
      }

      assertTrue(served >= 2, page);
   }

   /**
    * Renaming a report of a folder in the organize tab (the portal passes the
    * new full path) keeps it in its folder.
    */
   @Test
   void renamedReportStaysInItsFolder() throws Exception {
      ServletRepository servlet = startServlet();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Verifier/Marmot Copy", RegionReplet.class.getName(), null, null, null,
                   null, null);
      reg.save();
      XMLContainer rename = new XMLContainer();
      rename.put("newName", "Verifier/Marmot Renamed");
      rename.put("entryPath", "Verifier/Marmot Copy");
      rename.put("entrytype", "2");
      StringWriter xml = new StringWriter();
      rename.writeXML(new PrintWriter(xml));
      String res = get(servlet, new ServletFixture.Request("POST", "/sree/reports")
         .param("op", "portal_organize_renamesave")
         .body(xml.toString().getBytes(StandardCharsets.UTF_8))
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
                           new SRPrincipal("ann", new String[0], -1L)));
      assertFalse(res.contains("<error>"), res);

      assertTrue(Arrays.asList(reg.getReplets("Verifier")).contains("Verifier/Marmot Renamed"),
                 Arrays.toString(reg.getReplets("Verifier")));
   }

   /**
    * The folders the user may write to are offered by the organize tab's move
    * page (the root, not the report's own folder), by the save-as dialog, and
    * make the viewer's toolbar offer Save As.
    */
   @Test
   void moveSaveAsAndToolbarOfferTheFolders() throws Exception {
      ServletRepository servlet = startServlet();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Verifier/Marmot", RegionReplet.class.getName(), null, null, null, null, null);
      reg.save();
      String move = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "portal_organize_changefolderpage")
         .param("name", Tool.byteEncode("Verifier/Marmot")).param("entrytype", "2"));
      assertTrue(move.contains("<option value=\"/\"") &&
                 !move.contains("<option value=\"Verifier\""), move);

      ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "Regions");
      String page = get(servlet, open);
      assertTrue(page.contains("javascript: saveas('"), page);
      String saveas = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .session(open).param("op", "saveas").param("reportID", Tool.byteEncode(reportId(page))));
      assertTrue(saveas.contains("<option value=\"Verifier\""), saveas);
   }

   /**
    * The e-mail address saved on the preferences page comes back when the
    * page asks for the preferences.
    */
   @Test
   void preferencesGiveBackTheSavedEmail() throws Exception {
      ServletRepository servlet = startServlet();
      SRPrincipal ann = new SRPrincipal("ann", new String[0], -1L);
      XMLContainer prefs = new XMLContainer();
      prefs.put("email", "ann@localhost");
      StringWriter xml = new StringWriter();
      prefs.writeXML(new PrintWriter(xml));
      get(servlet, new ServletFixture.Request("POST", "/sree/reports")
         .param("op", "portal_preferences").param("action", "setPreferences")
         .body(xml.toString().getBytes(StandardCharsets.UTF_8))
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));

      String res = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "portal_preferences").param("action", "getPreferences")
         .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE, ann));
      assertTrue(res.contains(Tool.byteEncode("ann@localhost")), res);
   }

   /**
    * Preferences that name the identity of another user leave the dashboards
    * of that user as they were.
    */
   @Test
   void preferencesLeaveTheDashboardsOfAnotherUser() throws Exception {
      ServletRepository servlet = startServlet();
      DashboardManager manager = DashboardManager.getManager();
      DefaultIdentity bob = new DefaultIdentity("bob", Identity.USER);
      manager.setDashboards(bob, new String[] {"Sales"});

      try {
         XMLContainer prefs = new XMLContainer();
         prefs.put("dashboards.enabled", "true");
         prefs.put("name", "bob");
         prefs.put("type", "0");
         prefs.put("dashboards", "Picked");
         StringWriter xml = new StringWriter();
         prefs.writeXML(new PrintWriter(xml));
         get(servlet, new ServletFixture.Request("POST", "/sree/reports")
            .param("op", "portal_preferences").param("action", "setPreferences")
            .body(xml.toString().getBytes(StandardCharsets.UTF_8))
            .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
                              new SRPrincipal("ann", new String[0], -1L)));

         assertEquals(Arrays.asList("Sales"), Arrays.asList(manager.getDashboards(bob)));
      }
      finally {
         manager.setDashboards(bob, null);
      }
   }

   /**
    * A welcome page URL with a quote in it is opened whole by the page that
    * goes to it.
    */
   @Test
   void welcomePageGoesToAUrlWithAQuote() throws Exception {
      ServletRepository servlet = startServlet();
      PortalThemesManager.clear();
      PortalWelcomePage welcome = new PortalWelcomePage();
      welcome.setType(1);
      welcome.setData("http://localhost/O'Neil.html");
      PortalThemesManager.getManager().setWelcomePage(welcome);

      try {
         String page = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "portal_welcome")
            .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
                              new SRPrincipal("ann", new String[0], -1L)));

         assertTrue(page.contains("window.location = 'http://localhost/O\\'Neil.html';"), page);
      }
      finally {
         PortalThemesManager.clear();
      }
   }

   /**
    * The viewer's heartbeat, a menu event with no item, the mail list with no
    * address and closing a report answer without an error.
    */
   @Test
   void viewerOpsAnswerWithoutAnError() throws Exception {
      ServletRepository servlet = startServlet();
      ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
         .param("op", "replet").param("name", "Regions");
      String id = reportId(get(servlet, open));

      String beat = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .session(open).param("op", "heartbeat").param("ID", id));
      assertFalse(beat.contains("Error"), beat);

      String menu = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .session(open).param("op", "MenuEvent").param("ID", id).param("pn", "0")
         .param("mode", "0").param("item", ""));
      assertFalse(menu.contains("Internal Error"), menu);

      String error = "";

      try {
         get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "mail_list").param("name", id).param("addresses", ""));
      }
      catch(Exception ex) {
         error = String.valueOf(ex);
      }

      assertFalse(error.contains("IndexOutOfBounds"), error);

      String close = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
         .session(open).param("op", "destroy").param("ID", id));
      assertTrue(close.contains("href=\"/sree/reports?op=resource") &&
                 !close.contains("null?op="), close);
   }

   /**
    * The viewer's save in archive pages, followed form by form (folder, name,
    * summary, save), save the report under the folder and name chosen: at the
    * root of a new archive, and in a folder, where an empty name is refused.
    */
   @Test
   void saveInArchivePagesSaveTheReport() throws Exception {
      ServletRepository servlet = startServlet();
      SreeEnv.setProperty("report.archive.storage", ArchiveConstants.DEFAULT_ARCHIVE);
      SreeEnv.setProperty("report.archive.root", home.resolve("archive").toString());
      SreeEnv.setProperty("index.directory", home.resolve("idx").toString());
      ArchiveEngine.clear();

      try {
         ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "replet").param("name", "Regions");
         String id = reportId(get(servlet, open));
         ServletFixture.Request start = new ServletFixture.Request("GET", "/sree/reports")
            .session(open).param("op", "saveinarchive").param("ID", id);
         String page = get(servlet, start);
         assertTrue(page.contains("<option value=\"/\">"), page);
         page = post(servlet, open, page, "archive_folder", "/");
         page = post(servlet, open, page, "report_name_code", "Totals");
         page = post(servlet, open, page.substring(page.indexOf("function checkSave")),
                     "permission", "defPermission");
         assertTrue(page.contains("saved in the archive as Totals.xgm"), page);

         // saved again under its name, the archive read anew from its files
         // (as at a restart), the save page asks before the report is replaced
         ArchiveEngine.clear();
         page = post(servlet, open, get(servlet, start), "archive_folder", "/");
         page = post(servlet, open, page, "report_name_code", "Totals");
         Matcher check = Pattern.compile("<script type=\"text/javascript\">(.*?)</script>",
                                         Pattern.DOTALL).matcher(page);
         assertTrue(check.find(), page);
         Scriptable scope = scope("var asked; function confirm(text) { asked = text; }");
         js(scope, check.group(1) + "checkSave();");
         assertEquals("Totals.xgm is in the archive. Replace it?", scope.get("asked", scope).toString());

         ArchiveEngine.getReportArchive(null).mountFolder("Reports");
         page = post(servlet, open, get(servlet, start), "archive_folder", "Reports");
         String empty = post(servlet, open, page, "report_name_code", "");
         assertTrue(empty.contains("name=\"archive_folder\""), empty);
         page = post(servlet, open, page, "report_name_code", "Region totals");
         assertTrue(page.contains("Reports/Region totals") && page.contains("value=\"save\""),
                    page);
         String summary = page.substring(page.indexOf("function checkSave"));
         page = post(servlet, open, summary, "permission", "defPermission");
         assertTrue(page.contains("saved in the archive as Reports/Region totals.xgm"), page);

         RepositoryEntry[] saved = SUtil.getRepletRepository().getRepositoryEntries(
            "Reports", null, null, RepositoryEntry.ARCHIVE);
         assertEquals("Reports/Region totals.xgm", saved[0].getPath());
         saved = SUtil.getRepletRepository().getRepositoryEntries(
            "/", null, null, RepositoryEntry.ARCHIVE);
         assertEquals("[Reports, Totals.xgm]", Arrays.toString(Arrays.stream(saved)
            .map(RepositoryEntry::getPath).sorted().toArray()));

         // with no archive the page says why the report is not saved
         SreeEnv.setProperty("report.archive.storage", "");
         ArchiveEngine.clear();
         page = post(servlet, open, summary, "permission", "defPermission");
         assertTrue(page.contains("Can't save the report"), page);
      }
      finally {
         SreeEnv.setProperty("report.archive.storage", "");
         ArchiveEngine.clear();
      }
   }

   /**
    * A comment longer than the summary shows is kept whole, and a report
    * whose folder is changed after its name was given is not saved in the
    * folder left: the name is asked again.
    */
   @Test
   void saveInArchiveKeepsTheCommentAndTheFolderChosen() throws Exception {
      ServletRepository servlet = startServlet();
      SreeEnv.setProperty("report.archive.storage", ArchiveConstants.DEFAULT_ARCHIVE);
      SreeEnv.setProperty("report.archive.root", home.resolve("archive").toString());
      SreeEnv.setProperty("index.directory", home.resolve("idx").toString());
      ArchiveEngine.clear();

      try {
         ServletFixture.Request open = new ServletFixture.Request("GET", "/sree/reports")
            .param("op", "replet").param("name", "Regions");
         String id = reportId(get(servlet, open));
         ServletFixture.Request start = new ServletFixture.Request("GET", "/sree/reports")
            .session(open).param("op", "saveinarchive").param("ID", id);
         String text = "Totals of the regions, as the board asked for them in May";
         String page = post(servlet, open, get(servlet, start), "archive_folder", "/");
         page = post(servlet, open, page, "report_name_code", "Totals");
         page = get(servlet, new ServletFixture.Request("POST", "/sree/reports").session(open)
            .param("op", "saveinarchive").param("action", "save_archive")
            .param("save", "archive_comments").param("comment", Tool.byteEncode2(text)));
         assertTrue(page.contains(text.substring(0, 40) + "..."), page);
         // the comment page, opened again from the summary, has the whole comment
         String edit = get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .session(open).param("op", "saveinarchive").param("action", "archive_comment"));
         assertTrue(edit.contains(">" + text + "</textarea>"), edit);
         // saved, the archived version has the whole comment
         get(servlet, new ServletFixture.Request("POST", "/sree/reports").session(open)
            .param("op", "saveinarchive").param("action", "save"));
         assertEquals(text, ArchiveEngine.getReportArchive(null)
            .getVersions("Totals.xgm", true)[0].getComment());

         // another folder chosen after the name: the name is asked again
         ArchiveEngine.getReportArchive(null).mountFolder("Reports");
         page = post(servlet, open, get(servlet, start), "archive_folder", "/");
         post(servlet, open, page, "report_name_code", "Totals2");
         post(servlet, open, get(servlet, new ServletFixture.Request("GET", "/sree/reports")
            .session(open).param("op", "saveinarchive").param("action", "archive_folder")),
              "archive_folder", "Reports");
         page = get(servlet, new ServletFixture.Request("POST", "/sree/reports").session(open)
            .param("op", "saveinarchive").param("action", "save_archive"));
         assertTrue(page.contains("name=\"archive_folder\"") && !page.contains("Totals2"), page);
      }
      finally {
         SreeEnv.setProperty("report.archive.storage", "");
         ArchiveEngine.clear();
      }
   }

   /**
    * Post the first form of a page, its hidden fields and a value.
    */
   private static String post(ServletRepository servlet, ServletFixture.Request session,
                              String page, String name, String value) throws Exception
   {
      ServletFixture.Request post = new ServletFixture.Request("POST", "/sree/reports")
         .session(session);
      Matcher hidden = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"")
         .matcher(page.substring(0, page.indexOf("</form>")));

      while(hidden.find()) {
         post.param(hidden.group(1), hidden.group(2));
      }

      return get(servlet, post.param(name, value));
   }

   private ServletFixture.Request openNotes(ServletRepository servlet) throws Exception {
      return new ServletFixture.Request("GET", "/sree/reports").param("op", "replet")
         .param("name", "Notes").param("disableParameterSheet", "true");
   }

   private static String reportId(String page) {
      Matcher id = Pattern.compile("reportId = '([^']*)'").matcher(page);
      assertTrue(id.find(), page);
      return id.group(1);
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
      reg.register("Notes", NotesReplet.class.getName(), null, null, null, null, null);
      reg.save();

      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      return servlet;
   }
}
