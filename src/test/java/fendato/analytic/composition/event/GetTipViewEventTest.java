/*
 * Builds two embedded tables in one worksheet: Sales holds quantities per region and Orders holds
 * items per region. A chart bound to Sales plots the sum of Qty per Region, and its tip option
 * names Table1, a hidden table bound to Orders. A tip-view event for one chart point at a pixel
 * position is then processed. The test checks that no message with text comes back, that Table1
 * holds only the Orders rows of that point's region, and that the refresh command shows the tip in
 * a visible place.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.RefreshVSObjectCommand;
import fendato.report.TableLens;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.event.AssetEventUtil;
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
import java.awt.Point;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.jupiter.api.Test;

/**
 * The tip view of a chart point: the table named as the chart's tip view
 * shows the rows of the point, at the point.
 */
class GetTipViewEventTest {
   @Test
   void tipViewShowsTheRowsOfThePoint() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly sales = new EmbeddedTableAssembly(ws, "Sales");
      sales.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}, {"North", 2}}));
      // Fills the column selection of Sales through the event utility instead of building it
      // column by column.
      AssetEventUtil.initColumnSelection(null, sales);
      ws.addAssembly(sales);
      EmbeddedTableAssembly orders = new EmbeddedTableAssembly(ws, "Orders");
      // West has two orders, ink and pad, so the tip for the West point should list two rows below
      // the header.
      orders.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "string"},
         new Object[][] {{"Region", "Item"}, {"East", "pen"}, {"West", "ink"},
                         {"West", "pad"}, {"North", "cap"}}));
      AssetEventUtil.initColumnSelection(null, orders);
      ws.addAssembly(orders);

      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      RuntimeViewsheet rvs = engine.getViewsheet(id, null);
      Viewsheet vs = rvs.getViewsheet();
      vs.setBaseWorksheet(ws);
      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getInfo();
      info.setSourceInfo(new SourceInfo(0, null, "Sales"));
      info.setSize(new Dimension(6, 12));
      // Picks a view as the chart's tip; setTipView names the assembly to show, Table1, which is
      // added below.
      info.setTipOption(ChartVSAssemblyInfo.VIEW_TIP);
      info.setTipView("Table1");
      DefaultVSChartInfo cinfo = new DefaultVSChartInfo();
      VSChartDimensionRef region = new VSChartDimensionRef();
      region.setGroupColumnValue("Region");
      cinfo.addXField(region);
      VSChartAggregateRef qty = new VSChartAggregateRef();
      qty.setColumnValue("Qty");
      qty.setFormulaValue("Sum");
      cinfo.addYField(qty);
      // The x field groups by Region and the y field sums Qty, so three regions give the three
      // visual objects checked next.
      chart.setVSChartInfo(cinfo);
      vs.addAssembly(chart);
      TableVSAssembly table = new TableVSAssembly(vs, "Table1");
      table.setSourceInfo(new SourceInfo(0, null, "Orders"));
      // Table1 starts hidden; the XML check at the end expects it to be visible after the event.
      table.getVSAssemblyInfo().setVisible(false);
      vs.addAssembly(table);

      // the chart is drawn as the user sees it
      assertEquals(3, rvs.getViewsheetSandbox().getVGraphPair("Chart1").getVGraph()
         .getVisualCount());
      // the point of row 1 of the chart's data (West)
      GetTipViewEvent event = new GetTipViewEvent("Chart1", "1", new Point(700, 40));
      // w and h describe a client view of 800 by 600 pixels with no scrolling, and the tip's x
      // position is checked against this width.
      event.put("w", "800");
      event.put("h", "600");
      event.put("hscroll", "0");
      event.put("vscroll", "0");
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);
      RefreshVSObjectCommand refresh = null;

      // Any message command must have empty text, or the assertion reports the message; the last
      // refresh command found is kept for the XML check.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof MessageCommand) {
            String msg = ((MessageCommand) cmd.getCommand(i)).getMessage();
            assertTrue(msg == null || msg.length() == 0, msg);
         }
         else if(cmd.getCommand(i) instanceof RefreshVSObjectCommand) {
            refresh = (RefreshVSObjectCommand) cmd.getCommand(i);
         }
      }

      TableLens rows = (TableLens) rvs.getViewsheetSandbox().getData("Table1");
      // Asks the lens for all rows so that getRowCount counts the whole result.
      rows.moreRows(Integer.MAX_VALUE);
      // The header plus West's two orders make three rows, and pad lands in row 2, column 1
      // (Item).
      assertEquals(3, rows.getRowCount());
      assertEquals("West", rows.getObject(1, 0));
      assertEquals("pad", rows.getObject(2, 1));

      // the tip is shown, moved left to stay in the 800 pixels of the view
      StringWriter buf = new StringWriter();
      PrintWriter writer = new PrintWriter(buf);
      refresh.writeXML(writer);
      writer.flush();
      assertTrue(buf.toString().contains("visible=\"true\""), buf.toString());
      assertTrue(buf.toString().contains("pixelY=\"40\""), buf.toString());
      // The y position 40 is kept, while x is only required to differ from 700; the new x value
      // itself is not checked.
      assertFalse(buf.toString().contains("pixelX=\"700\""), buf.toString());
   }
}
