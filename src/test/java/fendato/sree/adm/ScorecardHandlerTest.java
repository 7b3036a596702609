/*
 * Saves a worksheet holding an embedded sales table, then uses the manager servlet to create a
 * metric, rename it and bind it to the worksheet and its Qty column. It then creates a target on
 * that metric, browses the metric's values and lists the targets. Actions post XML containers
 * built by post(), and every request after login joins that login's session. Results are checked
 * both in the scorecard manager and in the page text, and the worksheet is removed in the finally
 * block.
 */
package fendato.sree.adm;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.alert.ScorecardManager;
import fendato.report.ReportEnv;
import fendato.sree.SreeEnv;
import fendato.sree.internal.SUtil;
import fendato.sree.web.ServletFixture;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.util.KeyRing;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The manager's scorecard pages: a metric on a worksheet and a target on it
 * are added, edited and listed.
 */
class ScorecardHandlerTest {
   @TempDir
   Path home;

   @Test
   void addsEditsAndListsAScorecard() throws Exception {
      KeyRing.setDefaultKey(home.toString());
      ReportEnv.setProperty("sree.home", home.toString());
      SreeEnv.setProperty("sree.home", home.toString());
      SUtil.clearRepletRepository();
      // The worksheet is saved in global scope as sales, and its identifier is what binds the
      // metric below.
      AssetEntry sheet = new AssetEntry(AssetRepository.GLOBAL_SCOPE, 2, "sales", null);
      AssetUtil.getAssetRepository(false).setSheet(sheet, worksheet(), null, false);

      try {
         AdmServlet servlet = new AdmServlet();
         servlet.init(ServletFixture.config("Manager", Map.of("sree.home", home.toString()),
                                            home.toFile()));
         ServletFixture.Request login = request().param("op", "Login")
            .param("adminv", "admin").param("passwdv", "admin");
         get(servlet, login);

         String tab = get(servlet, request().session(login).param("op", "scorecards_tab"));
         // The tab page links to the tree op.
         assertTrue(tab.contains("op=scorecards_tree"), tab);

         // a new metric, named and bound to the worksheet's quantity
         String page = get(servlet, action(login, "showMetricPanel"));
         // A new metric panel names its metric Metric1, the name that is renamed next.
         assertTrue(page.contains("Metric1"), page);
         post(servlet, login, "renameMetric", "oldName", "Metric1", "newName", "sales",
              "description", "the sales");
         // The metric, now named sales, is bound to the worksheet by its asset identifier.
         post(servlet, login, "setMetricAsset", "metricName", "sales",
              "assetId", sheet.toIdentifier());
         page = get(servlet, action(login, "showMetricColumns").param("metricName", "sales"));
         // Qty is offered as an option, and its value is the column name that is posted as the
         // measure next.
         assertTrue(page.contains("<option value=\"Qty\">"), page);
         // An empty dateSeries and a prorating of 0 are sent along with the measure; success is a
         // response with no error element.
         String done = post(servlet, login, "setMetricColumns", "metricName", "sales",
                            "measure", "Qty", "dateSeries", "", "prorating", "0");
         assertFalse(done.contains("<error>"), done);
         ScorecardManager manager = ScorecardManager.getScorecardManager();
         assertEquals("the sales", manager.getMetric("sales").getDescription());
         // The measure's attribute is the posted column, Qty.
         assertEquals("Qty", manager.getMetric("sales").getMeasure().getAttribute());

         // a new target on the metric, whose condition browses the metric's values
         page = get(servlet, action(login, "showTargetPanel"));
         // A new target panel names its target Target1, which is used without renaming.
         assertTrue(page.contains("Target1"), page);
         post(servlet, login, "setTargetMetric", "targetName", "Target1",
              "metricName", "sales");
         assertEquals("sales", manager.getTarget("Target1").getMetric().getName());
         // Column 0 of the browse data holds the metric's values: Qty is 40, 75 and 40 across the
         // three rows, so both 40 and 75 must appear.
         String values = post(servlet, login, "getBrowseData", "targetName", "Target1",
                              "colIndex", "0");
         assertTrue(values.contains("40") && values.contains("75"), values);

         // The sub nodes of the Targets entry list Target1 by name inside CDATA.
         String targets = get(servlet, request().session(login)
            .param("op", "scorecards_getSubNodes").body(
            "<entry><name>Targets</name><type>target</type></entry>"
            .getBytes(StandardCharsets.UTF_8)));
         assertTrue(targets.contains("<name><![CDATA[Target1]]></name>"), targets);
      }
      finally {
         // The worksheet is removed even when an assertion fails, so the repository does not keep
         // it after the test.
         AssetUtil.getAssetRepository(false).removeSheet(sheet, null, false);
      }
   }

   /**
    * A worksheet of the quantities sold by region.
    */
   private static Worksheet worksheet() throws Exception {
      // The first data row is the header, Region and Qty, typed string and integer; three data
      // rows follow.
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Sales");
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 40}, {"West", 75}, {"North", 40}}));
      // Qty's column carries the integer type to match its data.
      ColumnRef qty = new ColumnRef(new AttributeRef(null, "Qty"));
      qty.setDataType("integer");
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(qty);
      table.setColumnSelection(cols);
      ws.addAssembly(table);
      // The one table is made the sheet's primary assembly.
      ws.setPrimaryAssembly("Sales");
      return ws;
   }

   private static ServletFixture.Request request() {
      return new ServletFixture.Request("POST", "/Manager");
   }

   /**
    * Every scorecard action uses the op scorecards_, with the action naming the step, and joins
    * the login session.
    */
   private static ServletFixture.Request action(ServletFixture.Request login, String action) {
      return request().session(login).param("op", "scorecards_").param("action", action);
   }

   /**
    * Post the pairs of an XML container to an action, as the pages do.
    */
   private static String post(AdmServlet servlet, ServletFixture.Request login, String action,
                              String... pairs) throws Exception
   {
      // pairs alternates keys and values, so its length must be even; an odd count fails at
      // pairs[i + 1].
      StringBuilder body = new StringBuilder(
         "<xmlContainer class=\"fendato.sree.internal.XMLContainer\">");

      for(int i = 0; i < pairs.length; i += 2) {
         body.append("<pairEntry><key>").append(pairs[i]).append("</key><value string=\"true\">")
            .append("<![CDATA[").append(pairs[i + 1]).append("]]></value></pairEntry>");
      }

      return get(servlet, action(login, action).body(
         body.append("</xmlContainer>").toString().getBytes(StandardCharsets.UTF_8)));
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
