/*
 * Tests one end-to-end case on a real database. It creates an in-memory Derby table and writes
 * registry files naming it as data source shop. It then binds a worksheet table to that source and
 * opens a temporary viewsheet on it. The sheet gets a chart, a crosstab, a gauge and a selection
 * list. Selecting East in the list through an ApplySelectionListEvent must keep the gauge, the
 * chart and the crosstab to East's rows. The order matters here: the data and registries are set
 * up first, then the worksheet and column selection, and only then the assemblies and the event.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.report.ReportEnv;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.XFactory;
import fendato.uql.asset.BoundTableAssembly;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.PhysicalBoundTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.service.DataSourceRegistry;
import fendato.uql.service.QueryRegistry;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.GaugeVSAssembly;
import fendato.uql.viewsheet.ScalarBindingInfo;
import fendato.uql.viewsheet.CrosstabVSAssembly;
import fendato.uql.viewsheet.SelectionList;
import fendato.uql.viewsheet.SelectionListVSAssembly;
import fendato.uql.viewsheet.SelectionValue;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSCrosstabInfo;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.DefaultVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.uql.viewsheet.internal.CrosstabVSAssemblyInfo;
import fendato.uql.viewsheet.internal.OutputVSAssemblyInfo;
import fendato.uql.viewsheet.internal.SelectionListVSAssemblyInfo;
import fendato.uql.erm.DataRef;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A viewsheet on a table of a Derby database: a chart drawn by the graph
 * generator, a crosstab, a gauge and a selection list; a value selected in
 * the list keeps the chart, the crosstab and the gauge to its rows.
 */
class DerbyViewsheetTest {
   @Test
   void selectionKeepsChartAndCrosstabToItsRows(@TempDir Path dir) throws Exception {
      // Sends Derby's error log into the temporary directory, so that no derby.log is left in the
      // working directory.
      System.setProperty("derby.stream.error.file", dir.resolve("derby.log").toString());
      // create=true makes the in-memory database on first connect. It lives on after the
      // connection closes, so the engine can reach it later through the registry.
      String url = "jdbc:derby:memory:vsderby;create=true";

      try(Connection conn = DriverManager.getConnection(url);
          Statement stmt = conn.createStatement())
      {
         stmt.execute("create table sales(region varchar(10), product varchar(10), amount double)");
         // The rows are East pen 10, West pen 20, East ink 5 and North ink 7, so East's total is
         // 15 and the total over all rows is 42.
         stmt.execute("insert into sales values ('East', 'pen', 10), ('West', 'pen', 20), " +
            "('East', 'ink', 5), ('North', 'ink', 7)");
      }

      // The data source shop points at the same in-memory URL, and requireLogin false lets it
      // connect without credentials.
      Files.writeString(dir.resolve("datasource.xml"),
         "<registry><datasource name=\"shop\">" +
         "<ds_jdbc url=\"" + url + "\" driver=\"org.apache.derby.iapi.jdbc.AutoloadedDriver\"" +
         " requireLogin=\"false\"/></datasource></registry>");
      Files.writeString(dir.resolve("query.xml"), "<registry></registry>");
      // The properties point the data source and query registries at the two files just written,
      // and the clears follow so that these files are the ones in force.
      ReportEnv.setProperty("datasource.registry.file", dir.resolve("datasource.xml").toString());
      ReportEnv.setProperty("query.registry.file", dir.resolve("query.xml").toString());
      DataSourceRegistry.clear();
      QueryRegistry.clear();
      XFactory.clear();

      Worksheet ws = new Worksheet();
      // Derby folds unquoted names to upper case, so the table and its columns are named SALES,
      // REGION, PRODUCT and AMOUNT here.
      BoundTableAssembly table = new PhysicalBoundTableAssembly(ws, "SALES");
      table.setSourceInfo(new SourceInfo(8, "shop", "SALES"));
      ColumnSelection cols = new ColumnSelection("private");

      for(String col : new String[] {"REGION", "PRODUCT", "AMOUNT"}) {
         cols.addAttribute(new ColumnRef(new AttributeRef("SALES", col)));
      }

      table.setColumnSelection(cols);
      ws.addAssembly(table);

      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      RuntimeViewsheet rvs = engine.getViewsheet(id, null);
      Viewsheet vs = rvs.getViewsheet();
      vs.setBaseWorksheet(ws);
      ViewsheetSandbox box = rvs.getViewsheetSandbox();
      // The sandbox refreshes the SALES column selection before any assembly is bound to those
      // columns.
      box.getAssetQuerySandbox().refreshColumnSelection("SALES", true);

      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getInfo();
      info.setSourceInfo(new SourceInfo(0, null, "SALES"));
      info.setSize(new Dimension(6, 12));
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

      CrosstabVSAssembly crosstab = new CrosstabVSAssembly(vs, "Crosstab1");
      CrosstabVSAssemblyInfo xinfo = (CrosstabVSAssemblyInfo) crosstab.getInfo();
      xinfo.setSourceInfo(new SourceInfo(0, null, "SALES"));
      VSCrosstabInfo xheaders = new VSCrosstabInfo();
      // The crosstab puts REGION in rows and PRODUCT in columns, with the sum of AMOUNT in the
      // cells.
      xheaders.setRowHeaders(new DataRef[] {new VSDimensionRef(new AttributeRef(null, "REGION"))});
      xheaders.setColHeaders(new DataRef[] {new VSDimensionRef(new AttributeRef(null, "PRODUCT"))});
      VSAggregateRef sum = new VSAggregateRef();
      sum.setDataRef(new AttributeRef(null, "AMOUNT"));
      sum.setFormulaValue("Sum");
      xheaders.setAggregates(new DataRef[] {sum});
      xinfo.setVSCrosstabInfo(xheaders);
      vs.addAssembly(crosstab);

      // The gauge shows one value, the sum of AMOUNT over SALES: 42 before any selection.
      GaugeVSAssembly gauge = new GaugeVSAssembly(vs, "Gauge1");
      ScalarBindingInfo binding = new ScalarBindingInfo();
      binding.setTableName("SALES");
      VSAggregateRef total = new VSAggregateRef();
      total.setDataRef(new AttributeRef(null, "AMOUNT"));
      total.setFormulaValue("Sum");
      binding.setColumn(total);
      ((OutputVSAssemblyInfo) gauge.getInfo()).setScalarBindingInfo(binding);
      vs.addAssembly(gauge);

      SelectionListVSAssembly list = new SelectionListVSAssembly(vs, "List1");
      SelectionListVSAssemblyInfo linfo = (SelectionListVSAssemblyInfo) list.getInfo();
      linfo.setTableName("SALES");
      // The list offers the REGION values that the selection below picks from.
      linfo.setDataRef(new AttributeRef(null, "REGION"));
      vs.addAssembly(list);

      // Before selection there are three bars: East 15, West 20 and North 7.
      assertEquals(3, box.getVGraphPair("Chart1").getVGraph().getVisualCount());

      // The list sent holds only East, marked selected, and the event names the list assembly it
      // applies to.
      SelectionList slist = new SelectionList();
      SelectionValue east = new SelectionValue("East", "East");
      east.setSelected(true);
      slist.addSelectionValue(east);
      ApplySelectionListEvent event = new ApplySelectionListEvent();
      event.setID(id);
      event.put("objectId", "List1");
      event.put("sList", slist);
      AssetCommand cmd = engine.process(event, null);

      String gaugeXML = null;

      // Each command is checked: messages must be empty, and each refresh command is written to
      // XML to find the gauge's one.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof MessageCommand) {
            String msg = ((MessageCommand) cmd.getCommand(i)).getMessage();
            assertTrue(msg == null || msg.length() == 0, msg);
         }
         else if(cmd.getCommand(i) instanceof RefreshVSObjectCommand) {
            StringWriter buf = new StringWriter();
            PrintWriter writer = new PrintWriter(buf);
            cmd.getCommand(i).writeXML(writer);
            writer.flush();

            // A refresh command counts as the gauge's when its XML names Gauge1.
            if(buf.toString().contains("Gauge1")) {
               gaugeXML = buf.toString();
            }
         }
      }

      // the gauge is sent with East's total
      assertNotNull(gaugeXML, () -> cmd.toString());
      // East's 10 for pen plus 5 for ink gives 15, written as a double.
      assertTrue(gaugeXML.contains("<value><![CDATA[15.0]]></value>"), gaugeXML);

      // one bar: East's 15
      assertEquals(1, box.getVGraphPair("Chart1").getVGraph().getVisualCount());
      // East by ink and pen, with the totals
      TableLens xtab = (TableLens) box.getData("Crosstab1");
      // Loads every row before they are counted and read.
      xtab.moreRows(Integer.MAX_VALUE);
      assertEquals("East", xtab.getObject(1, 0));
      // The last column holds East's row total, 10 plus 5.
      assertEquals(15.0, ((Number) xtab.getObject(1, xtab.getColCount() - 1)).doubleValue());
      assertEquals(3, xtab.getRowCount());
   }
}
