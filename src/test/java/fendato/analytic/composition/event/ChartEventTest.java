/*
 * Tests two chart events that the viewsheet engine applies to a temporary viewsheet holding one
 * chart. A swap event, built from a cloned assembly info with an X title set, must exchange the X
 * and Y fields and move that title to Y. A convert event, naming the chart and the Region column,
 * must drop Region as a group and as an X field and add a count aggregate. Both tests require a
 * RefreshChartDataCommand among the returned commands, so the client is told to reload the chart's
 * data.
 */
package fendato.analytic.composition.event;

import static org.junit.jupiter.api.Assertions.*;

import fendato.analytic.composition.ViewsheetEngine;
import fendato.analytic.composition.command.RefreshChartDataCommand;
import fendato.report.composition.AssetCommand;
import fendato.uql.asset.AggregateFormula;
import fendato.uql.asset.AggregateInfo;
import fendato.uql.asset.AggregateRef;
import fendato.uql.asset.GroupRef;
import fendato.uql.erm.AttributeRef;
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
      // The fields are added to the chart's own info object, so the chart's binding is changed
      // without any event.
      VSChartInfo cinfo = chart.getVSChartInfo();
      VSChartDimensionRef state = new VSChartDimensionRef();
      state.setGroupColumnValue("state");
      VSChartAggregateRef sales = new VSChartAggregateRef();
      sales.setColumnValue("sales");
      cinfo.addXField(state);
      cinfo.addYField(sales);
      // The event carries a clone, so setting the X title changes only the copy. The chart keeps
      // no title until the engine applies the event's info.
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getVSAssemblyInfo().clone();
      info.getChartDescriptor().getTitlesDescriptor().getXTitleDescriptor().setTitle("State");

      SwapXYBindingEvent event = new SwapXYBindingEvent(info);
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);

      // Read again after processing, because the checks must see the chart's binding as the engine
      // left it.
      cinfo = chart.getVSChartInfo();
      assertEquals(1, cinfo.getXFieldCount());
      assertTrue(cinfo.getXField(0) instanceof VSChartAggregateRef);
      assertTrue(cinfo.getYField(0) instanceof VSChartDimensionRef);
      ChartVSAssemblyInfo ninfo = (ChartVSAssemblyInfo) chart.getVSAssemblyInfo();
      // The title set on X in the clone must now be the Y title, and X must have no title, so
      // titles travel with their fields.
      assertEquals("State",
         ninfo.getChartDescriptor().getTitlesDescriptor().getYTitleDescriptor().getTitle());
      assertNull(ninfo.getChartDescriptor().getTitlesDescriptor().getXTitleDescriptor().getTitle());
      boolean data = false;

      // OR-assignment keeps data true once any command is a RefreshChartDataCommand, whatever its
      // position.
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         data |= cmd.getCommand(i) instanceof RefreshChartDataCommand;
      }

      assertTrue(data);
   }

   @Test
   void convertEventTurnsADimensionIntoACountedMeasure() throws Exception {
      ViewsheetEngine engine = new ViewsheetEngine(null);
      String id = engine.openTemporaryViewsheet(null, null, null);
      Viewsheet vs = engine.getViewsheet(id, null).getViewsheet();
      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      vs.addAssembly(chart);
      VSChartInfo cinfo = chart.getVSChartInfo();
      VSChartDimensionRef region = new VSChartDimensionRef();
      region.setGroupColumnValue("Region");
      cinfo.addXField(region);
      // Before the event there is one group, Region, and one aggregate, the sum of Qty.
      AggregateInfo ainfo = new AggregateInfo();
      ainfo.addGroup(new GroupRef(new AttributeRef(null, "Region")));
      ainfo.addAggregate(new AggregateRef(new AttributeRef(null, "Qty"), AggregateFormula.SUM));
      cinfo.setAggregateInfo(ainfo);

      ConvertChartRefEvent event = new ConvertChartRefEvent(
         "Chart1", "Region", ConvertChartRefEvent.CONVERT_TO_MEASURE);
      event.setID(id);
      AssetCommand cmd = engine.process(event, null);

      // After conversion there are no groups and two aggregates: the sum of Qty stays at index 0,
      // and Region's count, COUNT_ALL, is appended at index 1. The X axis loses Region.
      ainfo = chart.getVSChartInfo().getAggregateInfo();
      assertEquals(0, ainfo.getGroupCount());
      assertEquals(2, ainfo.getAggregateCount());
      assertEquals(AggregateFormula.COUNT_ALL, ainfo.getAggregate(1).getFormula());
      assertEquals(0, chart.getVSChartInfo().getXFieldCount());
      assertTrue(hasDataRefresh(cmd));
   }

   /**
    * Returns true at the first RefreshChartDataCommand and false for a result with none.
    */
   private static boolean hasDataRefresh(AssetCommand cmd) {
      for(int i = 0; i < cmd.getCommandCount(); i++) {
         if(cmd.getCommand(i) instanceof RefreshChartDataCommand) {
            return true;
         }
      }

      return false;
   }
}
