/*
 * Tests a chart's zoom and brush selections made through engine events. Before each test, open
 * builds a worksheet whose embedded Sales table has four data rows and opens a temporary viewsheet
 * on it. The sheet holds a chart of Sum of Qty by Region and a table, both bound to Sales. Each
 * test sends a ZoomEvent or BrushEvent through process, which fails on any non-empty message. It
 * then checks the chart's selection and the sandbox output: the chart's visual count for a zoom,
 * and the rows of Table1 for a brush.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.event.AssetEventUtil;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.TableVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.DefaultVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;

import java.awt.Dimension;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Points picked on a chart: a zoom keeps the chart to them, a brush keeps
 * the other assemblies of the chart's table to them.
 */
class BrushZoomEventTest {
   @BeforeEach
   void open() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      // The first array gives the column types, and the first data row holds the headers. The rows
      // are East 5, West 1, East 3, North 2, so East appears twice.
      sales.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}, {"East", 3}, {"North", 2}}));
      AssetEventUtil.initColumnSelection(null, sales);
      ws.addAssembly(sales);

      engine = new ViewsheetEngine(null);
      id = engine.openTemporaryViewsheet(null, null, null);
      rvs = engine.getViewsheet(id, null);
      Viewsheet vs = rvs.getViewsheet();
      vs.setBaseWorksheet(ws);
      chart = new ChartVSAssembly(vs, "Chart1");
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getInfo();
      // The chart and the table name the same Sales table, and that shared source is why a brush
      // on the chart reaches Table1.
      info.setSourceInfo(new SourceInfo(0, null, "Sales"));
      info.setSize(new Dimension(6, 12));
      DefaultVSChartInfo cinfo = new DefaultVSChartInfo();
      VSChartDimensionRef region = new VSChartDimensionRef();
      region.setGroupColumnValue("Region");
      cinfo.addXField(region);
      VSChartAggregateRef qty = new VSChartAggregateRef();
      qty.setColumnValue("Qty");
      qty.setFormulaValue("Sum");
      cinfo.addYField(qty);
      chart.setVSChartInfo(cinfo);
      vs.addAssembly(chart);
      TableVSAssembly table = new TableVSAssembly(vs, "Table1");
      table.setSourceInfo(new SourceInfo(0, null, "Sales"));
      vs.addAssembly(table);
      box = rvs.getViewsheetSandbox();
      // Three visuals, one per distinct region (East, West, North): East's two rows, 5 and 3, make
      // a single bar of 8.
      assertEquals(3, box.getVGraphPair("Chart1").getVGraph().getVisualCount());
   }

   @Test
   void zoomKeepsTheChartToThePickedPoints() throws Exception {
      // rows 0 and 3 of the chart's data: East and North
      process(new ZoomEvent("Chart1", "0,3"));

      // Two picked points stay in the zoom selection, and the first of them is East.
      assertEquals(2, chart.getZoomSelection().getPointCount());
      assertEquals("East", chart.getZoomSelection().getPoint(0).get("Region"));
      // The zoom leaves only two of the three bars drawn.
      assertEquals(2, box.getVGraphPair("Chart1").getVGraph().getVisualCount());
   }

   @Test
   void brushKeepsTheTableOfTheChartToTheBrushedPoints() throws Exception {
      // Index 1 picks the chart's second point, which the next line requires to be West.
      process(new BrushEvent("Chart1", "1"));

      assertEquals("West", chart.getBrushSelection().getPoint(0).get("Region"));
      // With the last flag true, the table's data is kept to the brush: the header row plus West's
      // single row, so 2 rows with West in row 1.
      TableLens rows = (TableLens) box.getData("Table1", false, true, true);
      // moreRows with Integer.MAX_VALUE loads every row, so getRowCount counts them all and not
      // just those read so far.
      rows.moreRows(Integer.MAX_VALUE);
      assertEquals(2, rows.getRowCount());
      assertEquals("West", rows.getObject(1, 0));
      // With the last flag false, the brush is not applied: the header row plus all four data rows
      // gives 5.
      rows = (TableLens) box.getData("Table1", false, true, false);
      rows.moreRows(Integer.MAX_VALUE);
      assertEquals(5, rows.getRowCount());
   }

   /**
    * Stamps the sheet's ID on the event so the engine acts on the sheet opened in open.
    */
   private void process(AssetEvent event) {
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof MessageCommand) {
            String msg = ((MessageCommand) cmd.getCommand(i)).getMessage();
            // A null or empty message passes. Any other message fails the test and becomes its
            // failure text.
            assertTrue(msg == null || msg.length() == 0, msg);
         }
      }
   }

   /**
    * These fields are reset by open before every test, so no state carries over from one test to
    * the next.
    */
   private ViewsheetEngine engine;
   private String id;
   private RuntimeViewsheet rvs;
   private ChartVSAssembly chart;
   private ViewsheetSandbox box;
}
