package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.RefreshChartDataCommand;
import fendato.report.composition.AssetCommand;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;

import org.junit.jupiter.api.Test;

/**
 * A chart event processed through the viewsheet engine changes the chart's
 * binding and tells the client its data changed.
 */
class ChartEventTest {
   @Test
   void swapEventExchangesTheAxesAndTheirTitles() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      vs.addAssembly(chart);
      VSChartInfo cinfo = chart.getVSChartInfo();
      VSChartDimensionRef state = new VSChartDimensionRef();
      state.setGroupColumnValue("state");
      VSChartAggregateRef sales = new VSChartAggregateRef();
      sales.setColumnValue("sales");
      cinfo.addXField(state);
      cinfo.addYField(sales);
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getVSAssemblyInfo().clone();
      info.getChartDescriptor().getTitlesDescriptor().getXTitleDescriptor().setTitle("State");

      SwapXYBindingEvent event = new SwapXYBindingEvent(info);
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);

      cinfo = chart.getVSChartInfo();
      assertEquals(1, cinfo.getXFieldCount());
      assertTrue(cinfo.getXField(0) instanceof VSChartAggregateRef);
      assertTrue(cinfo.getYField(0) instanceof VSChartDimensionRef);
      ChartVSAssemblyInfo ninfo = (ChartVSAssemblyInfo) chart.getVSAssemblyInfo();
      assertEquals("State",
         ninfo.getChartDescriptor().getTitlesDescriptor().getYTitleDescriptor().getTitle());
      assertNull(ninfo.getChartDescriptor().getTitlesDescriptor().getXTitleDescriptor().getTitle());
      boolean data = false;

      for(int i = 0; i < cmd.getCommandCount(); i++) {
         data |= cmd.getCommand(i) instanceof RefreshChartDataCommand;
      }

      assertTrue(data);
   }
}
