package fendato.sree.web;

import static fendato.sree.web.ServletFixture.get;
import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.adhoc.AdhocInitializer;
import fendato.analytic.adhoc.AdhocWizard;
import fendato.analytic.adhoc.AdhocWizardManager;
import fendato.analytic.web.AnalyticService;
import fendato.report.ReportEnv;
import fendato.report.StyleSheet;
import fendato.report.internal.TableElementDef;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BaseField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.CompositeField;
import fendato.report.internal.binding.Field;
import fendato.report.internal.binding.GroupAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.io.Builder;
import fendato.report.lens.DefaultTableLens;
import fendato.sree.RepletException;
import fendato.sree.RepletParameters;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.HTMLUtil;
import fendato.sree.internal.SUtil;
import fendato.sree.internal.XMLContainer;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.uql.XFactory;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The pages and resources that the portal, the viewer, the table explorer,
 * the editor dialogs and the ad hoc wizard load, as the report servlet serves
 * them over a home folder of the test's own, followed link by link.
 */
public class ServerPagesTest {
   @TempDir
   Path home;

   /**
    * A replet that asks for a state before it runs.
    */
   public static class StateReplet extends ServletRepositoryTest.RegionReplet {
      public void init(RepletRequest req) throws RepletException {
         super.init(req);
         RepletParameters params = new RepletParameters("create");
         params.addChoice("state", "NJ", new Object[] {"NJ", "NY"});
         addRepletParameters(params);
      }
   }

   /**
    * The portal's tab panel, design tab and logo open; a report's export dialog
    * posts the format it offers and gets the report's data; its save-as
    * dialog saves a copy, which the save-as browser of the folder lists; the
    * report search finds the page
    * holding a word of the report and shows it.
    */
   @Test
   void portalPagesAndSearchFindAWordOfTheReport() throws Exception {
      ServletRepository servlet = startServlet();
      // the portal's pages open the client's session, which its reports join
      ServletFixture.Request first = req("portal_showPortalTabs").sessionAttribute("tab", "0");
      assertTrue(get(servlet, first).contains("op=portal_getPortalTabs"));
      assertTrue(get(servlet, req("portal_design")).contains("designContent"));
      ServletFixture.Response logo = new ServletFixture.Response();
      servlet.service(req("portal_logo").proxy(), logo.proxy());
      assertEquals("image/gif", logo.contentType);
      assertTrue(logo.bytes().length > 0);
      String id = reportID(get(servlet, req("replet").session(first).param("name", "Regions")));
      String eid = Tool.byteEncode(id);

      String export = get(servlet, req("export_template").session(first).param("reportID", eid)
         .param("page", "1").param("pageCnt", "1").param("windowName", "report"));
      assertTrue(export.contains("value='CSV'") && export.contains("value=\"export\""), export);
      String csv = get(servlet, req("export").session(first).param("ID", eid)
         .param("format", "CSV").param("pages", "all"));
      assertTrue(csv.contains("North,1200"), csv);

      // the save-as dialog saves a copy, which its folder browser then lists
      String saveas = get(servlet, req("saveas").session(first).param("reportID", eid));
      assertTrue(saveas.contains("name=\"name\" value=\"Regions\"") &&
                 saveas.contains("op=saveas_browse"), saveas);
      XMLContainer copy = new XMLContainer();
      copy.put("reportID", id);
      copy.put("replet_fullname", "RegionsCopy");
      copy.put("replet_description", "");
      copy.put("layout", "");
      StringWriter xml = new StringWriter();
      copy.writeXML(new PrintWriter(xml));
      String saved = get(servlet, req("saveas").session(first).param("action", "savetemplate")
         .body(xml.toString().getBytes("UTF-8")));
      assertFalse(saved.contains("<error>"), saved);
      String browse = get(servlet, req("saveas_browse").session(first).param("reportID", eid)
         .param("path", "/").param("type", "template"));
      assertTrue(browse.contains("<option value=\"RegionsCopy\">"), browse);

      String frame = get(servlet, req("search_searchframe").session(first).param("ID", eid)
         .param("mode", "0").param("pn", "0"));
      String form = get(servlet, req("GET", link(frame, "searchFrame[^\"]*\" src=\""))
         .session(first));
      Matcher sc = Pattern.compile("name=\"searchCondition\" value=\"([^\"]*)\"").matcher(form);
      assertTrue(sc.find() && form.contains("simpleSearch(this)"), form);
      // the condition as search.js builds it: the columns, the flags, one item
      String cond = Tool.byteDecode(sc.group(1));
      cond = cond.substring(0, cond.indexOf("!@#$%")) + "!@#$%All~false~false!@#$%and~~0~North~0";
      String result = get(servlet, req("search_searchresult").session(first).param("ID", eid)
         .param("searchType", "simple").param("scStr", Tool.byteEncode(cond)));
      assertTrue(result.contains("1 of 1 found"), result);
      String page = get(servlet, req("GET", link(result, "<a href=\"")).session(first));
      assertTrue(page.contains("North"), page);
      // the page of a tagged page (uPageID) keeps its page id in its links
      page = get(servlet, req("GET", link(result, "<a href=\"")).session(first)
         .param("uPageID", "P77"));
      assertTrue(page.contains("uPageID=P77"), page);
      // match case off (the form's second flag), a word in lower case is found
      String lower = cond.replace("~North~", "~north~");
      result = get(servlet, req("search_searchresult").session(first).param("ID", eid)
         .param("searchType", "simple").param("scStr", Tool.byteEncode(lower)));
      assertTrue(result.contains("1 of 1 found"), result);
   }

   /**
    * The report page's toolbar images are served; its scripts stand where the
    * page names them; the print button's preview shows the print bar over the
    * report as PDF; a report's parameters are asked for in the parameter
    * dialog.
    */
   @Test
   void viewerToolbarScriptsAndPrintPreview() throws Exception {
      ServletRepository servlet = startServlet();
      ServletFixture.Request first = req("replet").param("name", "Regions");
      String page = ready(servlet, get(servlet, first), first);
      Matcher img = Pattern.compile("IMG SRC=\"/sree/reports\\?op=Resource&name=([^\"]*)\"")
         .matcher(page);
      int count = 0;

      for(; img.find(); count++) {
         ServletFixture.Response res = new ServletFixture.Response();
         servlet.service(req("Resource").param("name", URLDecoder.decode(img.group(1), "UTF-8")).proxy(),
                         res.proxy());
         assertEquals("image/gif", res.contentType, img.group(1));
         assertTrue(res.bytes().length > 0, img.group(1));
      }

      assertTrue(count >= 5, page);
      Matcher js = Pattern.compile("src='/sree/reports\\?op=Resource&name=([^']*)'").matcher(page);

      for(count = 0; js.find(); count++) {
         // named relative to /fendato/sree/, where HTMLUtil resolves them
         String name = "/fendato/sree/" + URLDecoder.decode(js.group(1), "UTF-8");
         assertNotNull(HTMLUtil.class.getResource(name), name);
      }

      assertTrue(count >= 8, page);
      String eid = Tool.byteEncode(reportID(page));
      String frames = get(servlet, req("previewprint").session(first).param("ID", eid)
         .param("pn", "0"));
      String bar = get(servlet, req("GET", link(frames, "name=\"printBar\" src=\""))
         .session(first));
      assertTrue(bar.contains("printReport()"), bar);
      ServletFixture.Response pdf = new ServletFixture.Response();
      servlet.service(req("GET", link(frames, "name=\"previewFrame\" src=\"")).session(first)
         .proxy(), pdf.proxy());
      assertTrue(new String(pdf.bytes(), 0, 4, "ISO-8859-1").equals("%PDF"), frames);

      // a report with parameters asks for them in the parameter dialog
      String open = get(servlet, req("replet").session(first).param("name", "States"));
      Matcher ask = Pattern.compile("op=Request&outtype=[^&]*&ID=([^&]*)&req=create").matcher(open);
      assertTrue(ask.find(), open);
      String dialog = get(servlet, req("Request").session(first).param("ID", ask.group(1))
         .param("req", "create").param("name", "States"));
      assertTrue(dialog.contains("<h3>States</h3>") && dialog.contains("NY"), dialog);
   }

   /**
    * The explorer, reached from the viewer's toolbar, opens its frames link by
    * link down to the browse tree, which shows the report's table; a search
    * of it marks the cell found. The table, bound to a query of the registry,
    * is sorted, its columns chosen and its rows filtered from the option
    * pages, its details hidden, and its columns cleared.
    */
   @Test
   void explorerShowsTheReportsTable() throws Exception {
      ServletRepository servlet = startServlet();
      salesTemplate();
      ServletFixture.Request first = req("replet").param("name", "Sales");
      String page = ready(servlet, get(servlet, first), first);
      String load = get(servlet, req("GET", link(page, "<A HREF=\"(?=[^\"]*explorer_load[^\"]*view=browse)"))
         .session(first));
      String top = get(servlet, req("GET", link(load, "<a href=\"")).session(first));
      String frame = get(servlet, req("GET", link(top, "explorerFrame[^\"]*\" src=\""))
         .session(first));
      assertTrue(get(servlet, req("GET", link(frame, "explorerToolbar[^\"]*\" src=\""))
         .session(first)).contains("closeExplorer("));
      String content = get(servlet, req("GET", link(frame, "explorerBrowse[^\"]*\" src=\""))
         .session(first));
      String tree = get(servlet, req("GET", link(content, "browseFrame[^\"]*\" src=\""))
         .session(first));
      assertTrue(tree.contains("\"Table1\"") && tree.contains("refreshOptionView('Table1'"),
                 tree);

      String eid = Tool.byteEncode(reportID(page));
      // the table, expanded as the tree's toggle asks, lists its group rows,
      // each with its details toggle
      tree = get(servlet, req("explorer_browse").session(first).param("ID", eid)
         .param("mode", "0").param("pn", "0").param("expanded_nodes", "Table1"));
      Matcher south = Pattern.compile("\"South\"[^\n]*toggleDetails\\('Table1', '0', " +
         "(\\d+), (\\d+), '([^']*)'").matcher(tree);
      assertTrue(tree.contains("\"North\"") && south.find(), tree);
      ServletFixture.Request toggle = req("explorer_details").session(first).param("ID", eid)
         .param("eid", "Table1").param("pn", "0").param("row", south.group(1))
         .param("level", south.group(2)).param("path", south.group(3));
      get(servlet, toggle);
      String rows = csv(servlet, first, eid);
      assertTrue(rows.contains("North,pen,500\n,ink,700\nNorth,,1200.0\nSouth,,\nSouth,,800.0\n"),
                 rows);
      get(servlet, toggle);
      String search = get(servlet, req("explorer_showsearch").session(first).param("ID", eid)
         .param("mode", "0").param("pn", "0").param("view", "basic"));
      assertTrue(search.contains("explorerSearch(this)"), search);
      String result = get(servlet, req("explorer_searchresult").session(first).param("ID", eid)
         .param("pn", "0").param("view", "basic")
         .param("expanded_nodes", Tool.byteEncode("Table1..;..Table1..:..South"))
         .param("scStr", Tool.byteEncode("Region~Total!@#$%All~false~false!@#$%and~~0~South~0")));
      assertTrue(result.contains("displaySearchResult("), result);


      // the table's options, chosen in the tree, sort, select and filter its
      // columns; its details hide as the tree's toggle asks
      String toolbar = get(servlet, req("GET", link(content, "optionToolbar[^\"]*\" src=\""))
         .session(first));
      String sort = get(servlet, option(toolbar, "sort").session(first));
      assertTrue(sort.contains("<option value=\"Total\">"), sort);
      get(servlet, form(sort).session(first).param("sort0", "Total").param("dir0", "Descending"));
      rows = csv(servlet, first, eid);
      assertTrue(rows.startsWith("Region,Product,Total\nNorth,ink,700\n,pen,500\n"), rows);

      String select = get(servlet, option(toolbar, "columnselect").session(first));
      ServletFixture.Request columns = form(select).session(first);
      Matcher box = Pattern.compile("name=\"(__[^\"]*__)\"").matcher(select);

      while(box.find()) {
         if(!box.group(1).contains("Product")) {
            columns.param(box.group(1), "on");
         }
      }

      get(servlet, columns);
      rows = csv(servlet, first, eid);
      assertTrue(rows.startsWith("Region,Total\nNorth,700\n"), rows + select);

      String filter = get(servlet, option(toolbar, "filter").session(first));
      assertTrue(filter.contains("name=\"col2op\""), filter);
      get(servlet, form(filter).session(first).param("col2op", ">").param("col2", "600"));
      rows = csv(servlet, first, eid);
      assertTrue(rows.startsWith("Region,Total\nNorth,700\nNorth,700.0\n"), rows);

      get(servlet, req("explorer_details").session(first).param("ID", eid).param("eid", "Table1")
         .param("pn", "0").param("row", "-1").param("level", "-1")
         .param("path", Tool.byteEncode("Table1")));
      rows = csv(servlet, first, eid);
      assertTrue(rows.startsWith("Region,Total\nNorth,\nNorth,700.0\nSouth,\n"), rows);

      // Clear on the column page brings the table's own columns back
      get(servlet, form(get(servlet, option(toolbar, "columnselect").session(first)))
         .session(first).param("clear", "true"));
      rows = csv(servlet, first, eid);
      assertTrue(rows.startsWith("Region,Product,Total\n"), rows);
   }

   /**
    * A template whose table is bound to a query with a variable asks for the
    * variable when it opens, and shows the rows of the value chosen.
    */
   @Test
   void templateBoundToAQueryVariablePrompts() throws Exception {
      ServletRepository servlet = startServlet();
      salesTemplate();
      Files.writeString(home.resolve("query.xml"), Files.readString(home.resolve("query.xml"))
         .replace("</registry>", "<query name=\"region_sales\" datasource=\"shop\">" +
         "<query_jdbc><sql><![CDATA[select product as \"Product\", total as \"Total\" " +
         "from sales where region = $(region)]]></sql></query_jdbc></query></registry>"));
      QueryRegistry.clear();
      XFactory.clear();
      StyleSheet report = new StyleSheet();
      TableElementDef table = (TableElementDef) report.getElement(report.addTable(
         new DefaultTableLens(new Object[][] {{"Product", "Total"}})));
      BindingAttr binding = new BindingAttr(TableElementDef.class);
      binding.setSourceAttr(new SourceAttr(SourceAttr.NORMAL, "shop", "region_sales"));
      table.setBindingAttr(binding);

      try(OutputStream out = Files.newOutputStream(home.resolve("templates/region.srt"))) {
         Builder.getBuilder(1, out).write(report);
      }

      RepletRegistry.getRegistry().register("Region", RepletRegistry.TEMPLATE_REPLET, null, null,
                                            null, null, null);
      RepletRegistry.getRegistry().setTemplate("Region", "region.srt");
      ServletFixture.Request open = req("replet").param("name", "Region");
      String page = get(servlet, open);
      Matcher url = Pattern.compile("op=Request([^']*)'").matcher(page);
      assertTrue(url.find(), page);
      String form = get(servlet, req("GET", "/sree/reports?op=Request" + url.group(1))
         .session(open).param("target", "w1"));
      String rows = ready(servlet, get(servlet,
         ServletRepositoryTest.promptPost(servlet, form, open, "North", "OK")), open);

      assertTrue(rows.contains("ink") && rows.contains("700") && !rows.contains("800"), rows);
   }

   /**
    * The option page of a view, as the option toolbar opens it for the table
    * chosen in the tree.
    */
   private static ServletFixture.Request option(String toolbar, String view)
      throws Exception
   {
      String loc = link(toolbar, "option\\('(?=[^']*view=" + view + "')");
      return req("GET", loc.substring(0, loc.indexOf('\''))).param("eid", "Table1");
   }

   /**
    * The post of a page's form, with its hidden fields.
    */
   private static ServletFixture.Request form(String page) {
      ServletFixture.Request req = new ServletFixture.Request("POST",
         link(page, "<form [^>]*action=\""));
      Matcher m = Pattern.compile("type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"")
         .matcher(page);

      while(m.find()) {
         req.param(m.group(1), m.group(2));
      }

      return req;
   }

   private static String csv(ServletRepository servlet, ServletFixture.Request session,
                             String eid)
      throws Exception
   {
      return get(servlet, req("export").session(session).param("ID", eid)
         .param("format", "CSV").param("pages", "all"));
   }

   /**
    * The region replet's report saved as the template regions.srt.
    */
   private void regionsTemplate() throws Exception {
      Path srt = Files.createDirectories(home.resolve("templates")).resolve("regions.srt");

      try(OutputStream out = Files.newOutputStream(srt)) {
         Builder.getBuilder(1, out).write(new ServletRepositoryTest.RegionReplet()
            .createReport(null));
      }
   }

   /**
    * A template whose table, grouped by region, is bound to a query of the
    * registry, as the designer saves it, registered as the Sales report.
    */
   private void salesTemplate() throws Exception {
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      String url = "jdbc:derby:memory:" + home.getFileName() + ";create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table sales(region varchar(10), product varchar(10), total int)");
         stmt.execute("insert into sales values ('North', 'pen', 500), ('North', 'ink', 700), " +
            "('South', 'pen', 800)");
      }

      Files.writeString(home.resolve("datasource.xml"), "<registry><datasource name=\"shop\">" +
         "<ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      Files.writeString(home.resolve("query.xml"), "<registry><query name=\"sales\" " +
         "datasource=\"shop\"><query_jdbc><sql><![CDATA[select region as \"Region\", " +
         "product as \"Product\", total as \"Total\" from sales]]></sql></query_jdbc></query>" +
         "</registry>");
      ReportEnv.setProperty("datasource.registry.file", home.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", home.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      StyleSheet report = new StyleSheet();
      // the designer's table holds the query's columns
      DefaultTableLens lens = new DefaultTableLens(new Object[][] {{"Region", "Product", "Total"}});
      lens.setHeaderRowCount(1);
      TableElementDef table = (TableElementDef) report.getElement(report.addTable(lens));
      BindingAttr binding = new BindingAttr(TableElementDef.class);
      binding.setSourceAttr(new SourceAttr(SourceAttr.NORMAL, "shop", "sales"));
      Field region = new BaseField("Region");
      Field total = new BaseField("Total");
      total.setDataType("integer");
      binding.getColumnSelectionAttr().addField(region);
      binding.getColumnSelectionAttr().addField(new BaseField("Product"));
      binding.getColumnSelectionAttr().addField(total);
      ((GroupAttr) binding.getSummaryAttr()).addGroup(new CompositeField("Region"));
      binding.getSummaryAttr().addAggregate(new AggregateField(total, "Sum"));
      table.setBindingAttr(binding);
      Path srt = Files.createDirectories(home.resolve("templates")).resolve("sales.srt");

      try(OutputStream out = Files.newOutputStream(srt)) {
         Builder.getBuilder(1, out).write(report);
      }

      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Sales", RepletRegistry.TEMPLATE_REPLET, null, null, null, null, null);
      reg.setTemplate("Sales", "sales.srt");
      reg.save();
   }

   /**
    * Each editor dialog opens with the value it is given and posts it back to
    * itself under the names its handler reads.
    */
   @Test
   void editorDialogsShowAndPostTheirValues() throws Exception {
      ServletRepository servlet = startServlet();
      String cal = get(servlet, editor("calendar"));
      assertTrue(cal.contains("\"December\"") && cal.contains("setCalendarDate"), cal);
      String color = get(servlet, editor("color").param("name", "bg").param("color", "ff0000"));
      assertTrue(color.contains("name=\"color\" value=\"ff0000\"") &&
                 color.contains("elements[\"bg\"]"), color);
      String font = get(servlet, editor("font").param("name", "fn")
         .param("font", "Dialog-BOLD-12").param("full", "true"));
      assertTrue(font.contains("name=\"font\" value=\"Dialog-BOLD-12\"") &&
                 font.contains("THIN_LINE"), font);
      String rule = get(servlet, editor("rule").param("ruletype", "version")
         .param("ruledata", "3"));
      assertTrue(rule.contains("ruletype.value = \"version\"") &&
                 rule.contains("name=\"ruledata\" value=\"3\""), rule);
      String param = get(servlet, editor("parameter").param("paramStr", "a b")
         .param("type", "String").param("paramIndex", "2"));
      assertTrue(param.contains(Tool.byteEncode2("a b")) && param.contains("paramStr2"), param);

      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         String perm = get(servlet, editor("permission").param("acct", "Read")
            .param("resource", "Query: q1").param("sel_users", "ann^bob"));
         assertTrue(perm.contains("<td>ann</td>") && perm.contains("<td>bob</td>") &&
                    perm.contains("name=\"sel_users\" value=\"ann^bob\""), perm);
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * With the ad hoc component started, a wizard made from the built-in Table
    * wizard over a prototype of the test is listed; it opens its steps and, on
    * Finish, shows the report it built from the prototype.
    */
   @Test
   void adhocWizardBuildsAReportFromAPrototype() throws Exception {
      ServletRepository servlet = startServlet();
      regionsTemplate();
      RepletRegistry.getRegistry().registerPrototype("Regions table", "Regions table",
         "Totals by region", "default", null, null, "regions.srt");
      AdhocWizardManager.clear();
      AdhocWizardManager mgr = AdhocWizardManager.getManager();
      AdhocWizard wizard = new AdhocWizard("Region wizard");
      wizard.copyFrom(mgr.getPrototype("Table"));
      wizard.setReport("Regions table");
      wizard.setElement("Table1");
      mgr.addWizard(wizard);
      mgr.save();
      // as KeyUtil starts it when the licence holds the ad hoc component
      new AdhocInitializer().init();
      String list = "";

      for(int i = 0; i < 100 && !list.contains("Region wizard"); i++) {
         Thread.sleep(50);
         list = get(servlet, req("prototypelist"));
      }

      assertTrue(list.contains("Region wizard"), list);
      ServletFixture.Request first = req("GET", link(list, "<a href=\"(?=[^\"]*adhocwizard)"));
      String frames = get(servlet, first);
      String title = get(servlet, req("GET", link(frames, "titleFrame[^\"]*\" src=\""))
         .session(first));
      assertTrue(title.contains("Data Source") && title.contains("itemClicked(1)"), title);
      String step = get(servlet, req("GET", link(frames, "componentFrame[^\"]*\" src=\""))
         .session(first));
      assertTrue(step.contains("Data Source") && step.contains("go(1)"), step);

      Matcher args = Pattern.compile("var args = \"([^\"]*)\"").matcher(step);
      assertTrue(args.find(), step);
      String done = get(servlet, req("GET", "/sree/reports?op=adhocwizard&action=component" +
         "&index=-1&" + args.group(1)).session(first));
      String frame = get(servlet, req("GET", link(done, "parent.location=\"")).session(first));
      String report = ready(servlet, get(servlet, req("GET",
         link(frame, "name=\"reportFrame\" src=\"")).session(first)), first);

      assertTrue(report.contains("Regional totals") && report.contains("North"), report);
   }

   /**
    * With the ad hoc component started, the scripts of the ad hoc toolbar
    * and its context menu are served with the functions the report page
    * calls; the menu's delete, as the change op, takes the element out of the
    * report; adhocweb takes an image uploaded for an element and answers its
    * page, whose link gives the image back.
    */
   @Test
   void adhocWebTakesAnImageWithTheToolbarScriptsServed() throws Exception {
      ServletRepository servlet = startServlet();
      // as KeyUtil starts it when the licence holds the ad hoc component
      new AdhocInitializer().init();
      String scripts = get(servlet, req("Resource").param("name", "web/liveEditorMenu.js")) +
         get(servlet, req("Resource").param("name", "/fendato/analytic/web/toolbar.js"));

      for(String call : new String[] {"initMenus(", "writeMenusCSS(", "writeMenusDIV(",
         "selectElement(", "showPopupMenu(", "hidePopupMenu(", "showAnalyticToolbar(",
         "setmode(", "removeElement(", "openAdhocWindowInFrame(", "editTabularSheetLayout(",
         "save(", "saveas("})
      {
         assertTrue(scripts.contains("function " + call), call);
      }

      assertFalse(scripts.contains("#ifdef") || scripts.contains("Add Cube"), scripts);
      regionsTemplate();
      RepletRegistry.getRegistry().register("Totals", RepletRegistry.TEMPLATE_REPLET, null, null,
                                            null, null, null);
      RepletRegistry.getRegistry().setTemplate("Totals", "regions.srt");
      ServletFixture.Request first = req("replet").param("name", "Totals");
      String eid = Tool.byteEncode(reportID(ready(servlet, get(servlet, first), first)));
      String page = "";

      // once the ad hoc service is up
      for(int i = 0; i < 100 && !page.contains("North"); i++) {
         Thread.sleep(50);
         page = ready(servlet, get(servlet, req("change").session(first).param("ID", eid)
            .param("elementID", "Text1").param("action", "delete").param("elementType", "0")),
            first);
      }

      assertTrue(page.contains("North") && !page.contains("Regional totals"), page);

      java.awt.image.BufferedImage dot = new java.awt.image.BufferedImage(2, 2, 1);
      dot.setRGB(0, 0, 0xFF0000);
      java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
      javax.imageio.ImageIO.write(dot, "png", png);
      java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
      body.write(("--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; " +
         "filename=\"dot.png\"\r\nContent-Type: image/png\r\n\r\n").getBytes("UTF-8"));
      body.write(png.toByteArray());
      body.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
      String done = get(servlet, new ServletFixture.Request("POST", "/sree/reports")
         .session(first).param("op", "adhocweb").param("operation", "uploadImage")
         .param("reportID", eid).param("elementID", "Image1")
         .header("Content-Type", "multipart/form-data; boundary=XyZ").body(body.toByteArray()));
      assertTrue(done.contains("The image is uploaded."), done);
      ServletFixture.Response image = new ServletFixture.Response();
      servlet.service(req("GET", link(done, "<img src=\"")).session(first).proxy(),
                      image.proxy());
      assertEquals("image/jpeg", image.contentType);
      assertTrue(image.bytes().length > 0);
   }

   /**
    * With the file security on, an image upload of a logged-in user, its
    * user named by the __principal__ parameter as the ad hoc client names
    * it, keeps the login of the session with its roles.
    */
   @Test
   void adhocImageUploadKeepsTheLoginOfTheSession() throws Exception {
      ServletRepository servlet = startServlet();
      startAdhoc();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         ServletFixture.Request upload = new ServletFixture.Request("POST", "/sree/reports")
            .param("op", "adhocweb").param("operation", "uploadImage")
            .param("__principal__", Tool.byteEncode("admin"))
            .param("reportID", "r1").param("elementID", "Image1")
            .header("Content-Type", "multipart/form-data; boundary=XyZ")
            .body(("--XyZ\r\nContent-Disposition: form-data; name=\"Filedata\"; " +
               "filename=\"dot.png\"\r\nContent-Type: image/png\r\n\r\ndot\r\n--XyZ--\r\n")
               .getBytes("UTF-8"))
            .sessionAttribute(RepletRepository.PRINCIPAL_COOKIE,
                              new SRPrincipal("admin", new String[] {"Administrator"}, 5L));
         String page = get(servlet, upload);
         assertTrue(page.contains("uploaded"), page);
         SRPrincipal login = (SRPrincipal) upload.proxy().getSession(false)
            .getAttribute(RepletRepository.PRINCIPAL_COOKIE);
         assertArrayEquals(new String[] {"Administrator"}, login.getRoles());
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * With the file security on, an image upload without a login is asked to
    * log in, whatever user its __principal__ parameter names.
    */
   @Test
   void imageUploadWithoutALoginShowsTheLogin() throws Exception {
      ServletRepository servlet = startServlet();
      startAdhoc();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         String page = get(servlet, req("adhocweb").param("operation", "uploadImage")
            .param("__principal__", Tool.byteEncode("admin"))
            .param("reportID", "r1").param("elementID", "Image1"));
         assertTrue(page.contains("name=\"userid\""), page);
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * Start the ad hoc component, as KeyUtil does when the licence holds it,
    * and wait for its requests to be served.
    */
   private static void startAdhoc() throws Exception {
      new AdhocInitializer().init();
      AnalyticService service =
         AnalyticService.getAnalyticService(DHTMLService.getDHTMLService().getEngine());

      for(int i = 0; i < 100 && !service.supportsOperation("adhocweb"); i++) {
         Thread.sleep(50);
      }

      assertTrue(service.supportsOperation("adhocweb"));
   }

   private ServletRepository startServlet() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("Regions", ServletRepositoryTest.RegionReplet.class.getName(),
                   null, null, null, null, null);
      reg.register("States", StateReplet.class.getName(), null, null, null, null, null);
      reg.save();

      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      return servlet;
   }

   private static ServletFixture.Request req(String op) {
      return new ServletFixture.Request("GET", "/sree/reports").param("op", op);
   }

   private static ServletFixture.Request editor(String action) {
      return req("editor").param("action", action);
   }

   /**
    * A request of a link of a page: its path and its parameters.
    */
   private static ServletFixture.Request req(String method, String url)
      throws Exception
   {
      int q = url.indexOf('?');
      ServletFixture.Request req = new ServletFixture.Request(method, url.substring(0, q));

      for(String pair : url.substring(q + 1).split("&")) {
         int eq = pair.indexOf('=');

         if(eq > 0) {
            req.param(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      }

      return req;
   }

   /**
    * The link after the first match of a pattern in a page, up to its quote.
    */
   private static String link(String page, String before) {
      Matcher m = Pattern.compile(before + "([^\"]*)\"").matcher(page);
      assertTrue(m.find(), before + " in " + page);
      return m.group(1);
   }

   /**
    * The report's page once generated: the page reloads itself until then.
    */
   private static String ready(ServletRepository servlet, String page,
                               ServletFixture.Request session)
      throws Exception
   {
      for(int i = 0; i < 100 && page.contains("location.replace(\"/"); i++) {
         Thread.sleep(50);
         page = get(servlet, req("GET", link(page, "location.replace\\(\"")).session(session));
      }

      return page;
   }

   private static String reportID(String page) {
      Matcher m = Pattern.compile("reportId = '([^']*)'").matcher(page);
      assertTrue(m.find(), page);
      return m.group(1);
   }
}
