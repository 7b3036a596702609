/*
 * Builds an in-memory Derby table and registers it as the data source shop, then saves a worksheet
 * over it and a viewsheet whose chart sums amount by region. It then drives the manager servlet
 * through the materialized view pages: it analyzes the viewsheet, reads the recommended view's
 * name, creates the view, disposes of it, and creates it again through a scheduled task. In
 * between, the saved viewsheet is run in a sandbox twice to show whether its chart draws from the
 * view or from the database. All servlet steps share one logged-in session and one asset
 * repository under the temporary home.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.report.ReportEnv;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.report.composition.optimize.MVManager;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.schedule.ScheduleManager;
import fendato.sree.schedule.ScheduleTask;
import fendato.sree.internal.XMLContainer;
import fendato.sree.web.ServletFixture;
import fendato.uql.ColumnSelection;
import fendato.uql.XFactory;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.PhysicalBoundTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.DefaultVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Enterprise Manager's materialized views: the manager's page, a saved
 * viewsheet on a Derby table analyzed from its page and its view made; the
 * viewsheet's chart then reads the view; a view made by a scheduled task.
 */
class MVHandlerTest {
   @TempDir
   Path home;

   @Test
   void viewsheetIsAnalyzedAndItsViewMade() throws Throwable {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SUtil.clearRepletRepository();
      // Derby writes its log into the temporary home rather than into the working directory.
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      // The database lives in memory, and create=true makes it on first connection; later
      // connections to the same URL in this JVM see the same table.
      String url = "jdbc:derby:memory:mvshop;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table sales(region varchar(10), amount double)");
         // The table holds two regions, East twice and West once, so a chart grouped by region has
         // two points: East 15 and West 20.
         stmt.execute("insert into sales values ('East', 10), ('West', 20), ('East', 5)");
      }

      // The data source registry file names the database shop and requires no login; the
      // worksheet's table refers to it by that name.
      Files.writeString(home.resolve("datasource.xml"),
         "<registry><datasource name=\"shop\">" +
         "<ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      Files.writeString(home.resolve("query.xml"), "<registry></registry>");
      ReportEnv.setProperty("datasource.registry.file", home.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", home.resolve("query.xml").toString());
      // The registries and the factory are cleared only after both files and both properties are
      // in place.
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      // a worksheet of the table and a viewsheet with a chart on it, saved
      AssetRepository rep = AssetUtil.getAssetRepository(false);
      Worksheet ws = new Worksheet();
      PhysicalBoundTableAssembly table = new PhysicalBoundTableAssembly(ws, "SALES");
      // Derby stores unquoted names in upper case, which is why the table and its columns are
      // named SALES, REGION and AMOUNT.
      table.setSourceInfo(new SourceInfo(8, "shop", "SALES"));
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef("SALES", "REGION")));
      cols.addAttribute(new ColumnRef(new AttributeRef("SALES", "AMOUNT")));
      table.setColumnSelection(cols);
      ws.addAssembly(table);
      // The worksheet is saved in global scope as Sales, and the viewsheet below takes this entry
      // as its base.
      AssetEntry wsEntry = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 2, "Sales", null);
      rep.setSheet(wsEntry, ws, null, true);

      Viewsheet vs = new Viewsheet();
      vs.setBaseEntry(wsEntry);
      // This MV type value is kept for the first sandbox run and switched to 0 before the second,
      // and the comparison of the two charts relies on it.
      vs.getViewsheetInfo().setMVType(2);
      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getInfo();
      // The chart's source is the worksheet's SALES table, named without a data source.
      info.setSourceInfo(new SourceInfo(7, null, "SALES"));
      // Region goes on the X axis and the sum of amount on the Y axis, so the chart has one visual
      // object per region.
      DefaultVSChartInfo cinfo = new DefaultVSChartInfo();
      VSChartDimensionRef region = new VSChartDimensionRef();
      region.setGroupColumnValue("REGION");
      cinfo.addXField(region);
      VSChartAggregateRef amount = new VSChartAggregateRef();
      amount.setColumnValue("AMOUNT");
      amount.setFormulaValue("Sum");
      cinfo.addYField(amount);
      chart.setVSChartInfo(cinfo);
      vs.addAssembly(chart);
      // The viewsheet is saved under its own entry, and that entry's identifier is what the
      // analyze page takes.
      AssetEntry vsEntry = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 128, "SalesView", null);
      rep.setSheet(vsEntry, vs, null, true);

      AdmServlet servlet = new AdmServlet();
      servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      // Admin logs in here, and every later request joins this session through request().
      ServletFixture.Request login = new ServletFixture.Request("POST", "/Manager")
         .param("op", "Login").param("adminv", "admin").param("passwdv", "admin");
      get(servlet, login);

      // The manage page has to render with its title before any action on it is used.
      String page = get(servlet, request(login, "mvmanager_manage", null));
      assertTrue(page.contains("Materialized Views"), page);

      String id = vsEntry.toIdentifier();
      // The analyze page is opened with the byte-encoded identifier and echoes it back in the same
      // encoded form.
      page = get(servlet, request(login, "mvmanager_analyze", null)
                 .param("identifier", Tool.byteEncode(id)));
      assertTrue(page.contains(Tool.byteEncode(id)), page);

      // The analyze action takes the raw identifier inside an XML container, unlike the page
      // request above.
      XMLContainer container = new XMLContainer();
      container.put("identifier", id);
      String result = get(servlet, request(login, "mvmanager_analyze", "analyze").body(xml(container)));
      assertFalse(result.contains("<error"), result);

      // After analysis, the assembly model lists Chart1, byte-encoded like every other value these
      // pages return.
      String model = get(servlet, request(login, "mvmanager_analyze", "getAssemblyModel"));
      assertTrue(model.contains(Tool.byteEncode("Chart1")), model);
      String mats = get(servlet, request(login, "mvmanager_analyze", "getMaterializedModel")
                        .body(xml(container)));
      // the view the analysis recommends, as the page lists it
      int start = mats.indexOf("<cell><![CDATA[", mats.indexOf("</row>")) + 15;
      String name = Tool.byteDecode(mats.substring(start, mats.indexOf("]]>", start)));
      // Analysis alone makes no view, so the manager still holds none.
      assertEquals(0, MVManager.getMVManager().getMVNames().length);

      // views are made when created
      container = new XMLContainer();
      container.put("refreshRule", "2");
      get(servlet, request(login, "mvmanager_manage", "setRule").body(xml(container)));

      container = new XMLContainer();
      container.put("mvName", name);
      // The container holds only the view's name, with no time, and the manager holds the view
      // right after this call.
      result = get(servlet, request(login, "mvmanager_analyze", "create").body(xml(container)));
      assertFalse(result.contains("<error"), result);
      assertNotNull(MVManager.getMVManager().getMV(name));
      // The manage page's model now lists the view by its encoded name.
      page = get(servlet, request(login, "mvmanager_manage", "getModel"));
      assertTrue(page.contains(Tool.byteEncode(name)), page);

      // the viewsheet's chart reads the view: a row added to the database since is not drawn
      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         // A third region is inserted after the view was made, so only a reader of the database
         // sees it.
         stmt.execute("insert into sales values ('North', 7)");
      }

      // The viewsheet is read back from the repository, so the sandbox runs the saved copy with
      // the MV type set above.
      Viewsheet saved = (Viewsheet) rep.getSheet(vsEntry, null, false, false);
      ViewsheetSandbox box = new ViewsheetSandbox(saved, 2, null);
      // The chart draws two visual objects, East and West, because it reads the view, which has no
      // North.
      assertEquals(2, box.getVGraphPair("Chart1").getVGraph().getVisualCount());
      // without materialized views it reads the database
      saved.getViewsheetInfo().setMVType(0);
      box = new ViewsheetSandbox(saved, 2, null);
      // Three visual objects now, North included, against two above.
      assertEquals(3, box.getVGraphPair("Chart1").getVGraph().getVisualCount());

      // removed, then made by a task scheduled from the page
      result = get(servlet, request(login, "mvmanager_analyze", "dispose").body(xml(container)));
      assertFalse(result.contains("<error"), result);
      assertNull(MVManager.getMVManager().getMV(name));
      // The container reused from dispose still holds mvName and now gains a time one hour
      // (3600000 ms) ahead; with it, create leaves a task named after the view in the schedule
      // manager.
      container.put("time", (System.currentTimeMillis() + 3600000L) + "");
      result = get(servlet, request(login, "mvmanager_analyze", "create").body(xml(container)));
      assertFalse(result.contains("<error"), result);
      ScheduleTask task = ScheduleManager.getScheduleManager().getScheduleTask(
         "Create MV[" + name + "]");
      assertNotNull(task);
      // The test runs the task's first action itself, with a null argument, instead of waiting the
      // hour, and the view exists afterwards.
      task.getAction(0).run(null);
      assertNotNull(MVManager.getMVManager().getMV(name));
      // The task is removed so it does not stay in the schedule manager after the test.
      ScheduleManager.getScheduleManager().removeScheduleTask(task.getName(), null);
   }

   /**
    * Each request goes to /Manager with the given op and joins the login session; action and
    * isAJAXRequest are added only when an action is given, so page requests carry neither.
    */
   private static ServletFixture.Request request(ServletFixture.Request login, String op,
                                                 String action)
   {
      ServletFixture.Request req = new ServletFixture.Request("POST", "/Manager")
         .session(login).param("op", op);
      return action == null ? req : req.param("action", action).param("isAJAXRequest", "true");
   }

   /**
    * Writes the container through its own writeXML into a string buffer, flushes it, and returns
    * the text as UTF-8 bytes for a request body.
    */
   private static byte[] xml(XMLContainer container) {
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      container.writeXML(writer);
      writer.flush();
      return buf.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
   }

   /**
    * Runs one request through the servlet and returns the response text.
    */
   private static String get(AdmServlet servlet, ServletFixture.Request req) throws Exception {
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(req.proxy(), res.proxy());
      return res.text();
   }
}
