package fendato.analytic.web;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.AnalyticAssistant;
import fendato.analytic.composition.DWInitializer;
import fendato.analytic.olap.OlapInitializer;
import fendato.analytic.olap.sql.SQLOlapProcessor;
import fendato.report.ReportEnv;
import fendato.report.ReportSheet;
import fendato.report.StyleSheet;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetContainer;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.command.RefreshTreeCommand;
import fendato.report.composition.event.AddAssetEvent;
import fendato.report.composition.event.DragAssetEvent;
import fendato.report.composition.event.EditAggregateOverEvent;
import fendato.report.composition.event.EditConditionOverEvent;
import fendato.report.composition.event.LoadTableDataEvent;
import fendato.report.composition.event.NewWorksheetEvent;
import fendato.report.composition.event.OpenWorksheetEvent;
import fendato.report.composition.event.RefreshEmailEvent;
import fendato.report.composition.event.RefreshQueryTreeEvent;
import fendato.report.composition.event.SetTableDataModeEvent;
import fendato.report.internal.CubeElementDef;
import fendato.report.internal.binding.CubeBindingAttr;
import fendato.sree.BasicReplet;
import fendato.sree.RepletRegistry;
import fendato.sree.RepletRepository;
import fendato.sree.RepletRequest;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.security.FileSecurityProvider;
import fendato.sree.security.SRPrincipal;
import fendato.sree.security.SecurityEngine;
import fendato.sree.web.ServletFixture;
import fendato.sree.web.ServletRepository;
import fendato.uql.Condition;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.XCondition;
import fendato.uql.XFactory;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.util.KeyRing;
import fendato.util.Tool;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The worksheet (op=asset) and OLAP (op=olap) handlers of the report
 * servlet, started as a licence with their components starts them, over a
 * Derby database and a data model of the test, the requests posted as the
 * client posts them.
 */
public class AnalyticHandlersTest {
   @TempDir
   Path home;

   /**
    * A table dragged into a worksheet, saved and reopened keeps its columns:
    * grouped, it shows the sums by region; a condition posted as the event
    * writes it is kept.
    */
   @Test
   void worksheetIsSavedReopenedGroupedAndFiltered() throws Exception {
      ServletRepository servlet = startServlet();
      // as KeyUtil starts it when the licence holds the data worksheet component
      new DWInitializer().init();
      ServletFixture.Request first = req("replet").param("name", "CubeEditor");
      ServletFixture.get(servlet, first);
      String reply = null;

      // once the asset service is up
      for(int i = 0; i < 100 && reply == null; i++) {
         Thread.sleep(50);
         reply = asset(servlet, first, null, new RefreshQueryTreeEvent());
      }

      AssetTreeModel.Node shop = ((RefreshTreeCommand) command(reply).getCommand(0))
         .getModel().getRoot().getNodes()[0];
      Vector cols = new Vector();

      for(AssetTreeModel.Node node : shop.getNodes()) {
         if(node.getEntry().getName().equals("SALES")) {
            for(AssetTreeModel.Node col : node.getNodes()) {
               cols.add(col.getEntry());
            }
         }
      }

      String id = command(asset(servlet, first, null, new NewWorksheetEvent()))
         .getCommand(0).getID();
      asset(servlet, first, id, new DragAssetEvent(
         (AssetEntry[]) cols.toArray(new AssetEntry[0]), new Point(0, 0)));
      AssetEntry root = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 4097, "/", null);
      reply = asset(servlet, first, id, new AddAssetEvent("SALES1", root, "Sales", null));
      assertTrue(reply.contains("RefreshTreeCommand"), reply);

      id = command(asset(servlet, first, null, new OpenWorksheetEvent(
         new AssetEntry(AssetRepository.GLOBAL_SCOPE, 2, "Sales", null)))).getCommand(0).getID();
      ColumnRef region = new ColumnRef(new AttributeRef("SALES", "REGION_ID"));
      AggregateInfo ainfo = new AggregateInfo();
      ainfo.addGroup(new GroupRef(region));
      ainfo.addAggregate(new AggregateRef(new ColumnRef(new AttributeRef("SALES", "AMOUNT")),
                                          AggregateFormula.SUM));
      asset(servlet, first, id, new EditAggregateOverEvent("SALES1", ainfo));
      asset(servlet, first, id, new SetTableDataModeEvent("SALES1"));
      reply = asset(servlet, first, id, new LoadTableDataEvent("SALES1"));
      assertTrue(reply.contains(row(1, 15.5)) && reply.contains(row(2, 21.0)), reply);

      Condition cond = new Condition("integer");
      cond.setOperation(XCondition.EQUAL_TO);
      cond.addValue(Integer.valueOf(2));
      ConditionList preconds = new ConditionList();
      preconds.append(new ConditionItem(region, cond, 0));
      reply = asset(servlet, first, id, new EditConditionOverEvent("SALES1", null, null,
         preconds, new ConditionList(), new ConditionList()));
      assertNotNull(reply);
      reply = asset(servlet, first, id, new LoadTableDataEvent("SALES1"));
      assertTrue(reply.contains(row(2, 21.0)) && !reply.contains(row(1, 15.5)), reply);
   }

   /**
    * The OLAP page of a cube element lists the cube of the data model, sets
    * it, adds its dimension as a row header, and adds its measure: the
    * element's table then runs the cube's query, which the licence's OLAP
    * component guards.
    */
   @Test
   void olapListsADataModelCubeAndAddsAMeasure() throws Exception {
      ServletRepository servlet = startServlet();
      // as KeyUtil starts it when the licence holds the OLAP component
      new OlapInitializer().init();
      ServletFixture.Request first = req("replet").param("name", "CubeEditor");
      Matcher rid = Pattern.compile("reportId = '([^']*)'").matcher(
         ServletFixture.get(servlet, first));
      assertTrue(rid.find());
      String id = rid.group(1);

      String state = "";

      // once the report is made
      for(int i = 0; i < 100 && !state.contains("<__successful__>true"); i++) {
         Thread.sleep(50);
         state = olap(servlet, first, id, "getCurrentState", "");
      }

      assertTrue(state.contains("<Cube label=\"shop - Sales\">"), state);
      state = olap(servlet, first, id, "setCube", "cube=\"shop - Sales\"");
      assertTrue(state.contains("<__successful__>true"), state);
      state = olap(servlet, first, id, "addRowHeader", "dimension=\"Region\" index=\"0\"");
      assertTrue(state.contains("<__successful__>true") &&
                 state.contains("<![CDATA[Region]]>"), state);
      state = olap(servlet, first, id, "addMeasure", "measure=\"Total\"");
      assertTrue(state.contains("does not support OLAP queries"), state);
   }

   /**
    * With the file security on, an event runs as the user logged in to the
    * session, not as the user the message's principal names (as a page
    * given to an earlier login of the session holds it): a user without
    * rights is given no modules.
    */
   @Test
   void assetEventRunsAsTheLoginOfTheSession() throws Exception {
      ServletRepository servlet = startServlet();
      // as KeyUtil starts it when the licence holds the data worksheet component
      new DWInitializer().init();
      SreeEnv.setProperty("security.provider", FileSecurityProvider.class.getName());
      SecurityEngine.clear();

      try {
         ServletFixture.Request login = req("asset").sessionAttribute(
            RepletRepository.PRINCIPAL_COOKIE, new SRPrincipal("joe", new String[0], 3L));
         String msg = "<xmlMessage><head>" + prop("__operation__", "event") + "</head><body>" +
            "<assetContainer class=\"" + RefreshEmailEvent.class.getName() +
            "\"></assetContainer></body>" + SUtil.getPrincipalXML(new SRPrincipal(
            "admin", new String[] {"Administrator"}, 7L)) + "</xmlMessage>";
         String reply = null;

         // once the asset service is up
         for(int i = 0; i < 100 && reply == null; i++) {
            Thread.sleep(50);
            ServletFixture.Response res = new ServletFixture.Response();
            servlet.service(new ServletFixture.Request("POST", "/sree/reports").session(login)
               .param("op", "asset").body(msg.getBytes(StandardCharsets.UTF_8)).proxy(),
               res.proxy());

            try {
               reply = new String(new InflaterInputStream(new ByteArrayInputStream(
                  res.bytes())).readAllBytes(), StandardCharsets.UTF_8);
            }
            catch(java.io.IOException ex) {
               // not up yet
            }
         }

         assertEquals("", command(reply).getCommand(0).get("modules"), reply);
      }
      finally {
         SreeEnv.setProperty("security.provider", "");
         SecurityEngine.clear();
      }
   }

   /**
    * A report of an element bound to no cube yet, for the OLAP page.
    */
   public static class CubeReplet extends BasicReplet {
      public ReportSheet createReport(RepletRequest req) {
         StyleSheet report = new StyleSheet();
         CubeElementDef cube = new CubeElementDef(report);
         cube.setID("Cube1");
         cube.setBindingAttr(new CubeBindingAttr("shop", null));
         report.addElement(cube);
         return report;
      }
   }

   private static String row(int region, double amount) {
      return "<row><value><![CDATA[" + region + "]]></value><value><![CDATA[" + amount +
         "]]></value></row>";
   }

   /**
    * Post an event to op=asset as the client does, its XML in the body of a
    * message; the answer is deflated XML, null if there is none.
    */
   private static String asset(ServletRepository servlet, ServletFixture.Request session,
                               String id, AssetEvent event)
      throws Exception
   {
      event.setID(id);
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      writer.print("<xmlMessage><head>" + prop("__operation__", "event") + "</head><body>");
      event.writeXML(writer);
      writer.print("</body></xmlMessage>");
      writer.flush();
      ServletFixture.Response res = new ServletFixture.Response();
      servlet.service(new ServletFixture.Request("POST", "/sree/reports").session(session)
         .param("op", "asset").body(buf.toString().getBytes(StandardCharsets.UTF_8)).proxy(),
         res.proxy());

      try {
         return new String(new InflaterInputStream(new ByteArrayInputStream(res.bytes()))
            .readAllBytes(), StandardCharsets.UTF_8);
      }
      catch(java.io.IOException ex) {
         return null;
      }
   }

   /**
    * The command of an answer of op=asset, as the client reads it.
    */
   private static AssetCommand command(String reply) throws Exception {
      return (AssetCommand) AssetContainer.createAssetContainer(Tool.getFirstChildNode(
         Tool.getChildNodeByTagName(Tool.parseXML(new StringReader(reply)).getDocumentElement(),
                                    "body")));
   }

   /**
    * Post an operation to op=olap on the cube element, with the attributes
    * of the body.
    */
   private static String olap(ServletRepository servlet, ServletFixture.Request session,
                              String id, String op, String attrs)
      throws Exception
   {
      String msg = "<xmlMessage><head>" + prop("__operation__", op) +
         prop("reportID", Tool.byteEncode(id)) + prop("elementID", Tool.byteEncode("Cube1")) +
         "</head><body " + attrs + "/></xmlMessage>";
      return ServletFixture.get(servlet, new ServletFixture.Request("POST", "/sree/reports")
         .session(session).param("op", "olap").body(msg.getBytes(StandardCharsets.UTF_8)));
   }

   private static String prop(String name, String value) {
      return "<property><name>" + name + "</name><value>" + value + "</value></property>";
   }

   /**
    * The report servlet over a home with a Derby database of regions and
    * sales, the data model of a cube on it, and the cube element's report.
    */
   private ServletRepository startServlet() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      System.setProperty("derby.stream.error.file", home.resolve("derby.log").toString());
      String url = "jdbc:derby:memory:analyticweb;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table region(id int, name varchar(10))");
         stmt.execute("create table sales(region_id int, amount double)");
         stmt.execute("insert into region values (1, 'East'), (2, 'West')");
         stmt.execute("insert into sales values (1, 10), (1, 5.5), (2, 20), (2, 1)");
      }
      catch(java.sql.SQLException ex) {
         // made by the other test of this run
      }

      Files.writeString(home.resolve("datasource.xml"), "<registry>" +
         "<datasource name=\"shop\"><ds_jdbc url=\"" + url + "\"" +
         " driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\" requireLogin=\"false\"/>" +
         "</datasource>" +
         "<dataModel datasource=\"shop\" processor=\"" + SQLOlapProcessor.class.getName() +
         "\"><partition name=\"p\">" +
         "<table name=\"REGION\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/>" +
         "<table name=\"SALES\" x=\"0\" y=\"0\" width=\"1\" height=\"1\"/>" +
         "<relationship dependentTable=\"SALES\" dependentColumn=\"REGION_ID\"" +
         " independentTable=\"REGION\" independentColumn=\"ID\" joinType=\"=\"/>" +
         "</partition><logicalModel name=\"Sales\" partition=\"p\">" +
         "<entity name=\"Region\"><attribute name=\"Name\" table=\"REGION\"" +
         " column=\"NAME\" dataType=\"string\"/></entity>" +
         "<entity name=\"Sale\"><attribute name=\"Amount\" table=\"SALES\"" +
         " column=\"AMOUNT\" dataType=\"double\"/></entity>" +
         "<Dimension name=\"Region\"><CubeMember name=\"Name\" type=\"string\">" +
         "<dataRef class=\"fendato.uql.erm.AttributeRef\" entity=\"Region\"" +
         " attribute=\"Name\"/></CubeMember></Dimension>" +
         "<Measure name=\"Total\" type=\"double\" aggregate=\"Sum\">" +
         "<dataRef class=\"fendato.uql.erm.AttributeRef\" entity=\"Sale\"" +
         " attribute=\"Amount\"/></Measure>" +
         "</logicalModel></dataModel></registry>");
      Files.writeString(home.resolve("query.xml"), "<registry></registry>");
      ReportEnv.setProperty("datasource.registry.file", home.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", home.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();
      RepletRegistry.clear();
      SUtil.clearRepletRepository();
      // the handlers' assistant is made once in a VM, on the repository of
      // the first server started: this server's is made anew
      java.lang.reflect.Field assistant =
         AnalyticAssistant.class.getDeclaredField("analyticAssistant");
      assistant.setAccessible(true);
      assistant.set(null, null);
      RepletRegistry reg = RepletRegistry.getRegistry();
      reg.register("CubeEditor", CubeReplet.class.getName(), null, null, null, null, null);
      reg.save();

      ServletRepository servlet = new ServletRepository();
      servlet.init(ServletFixture.config("Replets", Map.of("sree.home", home.toString()),
                                         home.toFile()));
      return servlet;
   }

   private static ServletFixture.Request req(String op) {
      return new ServletFixture.Request("GET", "/sree/reports").param("op", op);
   }
}
