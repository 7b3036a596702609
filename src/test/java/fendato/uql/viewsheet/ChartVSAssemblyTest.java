package fendato.uql.viewsheet;

import static org.junit.jupiter.api.Assertions.*;

import fendato.uql.ColumnSelection;
import fendato.uql.erm.AttributeRef;
import fendato.uql.viewsheet.graph.ChartDescriptor;
import fendato.uql.viewsheet.graph.GraphTypes;
import fendato.uql.viewsheet.graph.VSAestheticRef;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSSelection;
import fendato.uql.viewsheet.graph.aesthetic.StaticColorFrameWrapper;
import fendato.util.Tool;

import java.awt.Color;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A viewsheet with a chart is stored as XML: the chart's binding, its
 * colors and its brushed points read back, and the binding resolves to the
 * columns of the chart's data with the chart type derived from them.
 */
class ChartVSAssemblyTest {
   @Test
   void viewsheetWithChartRoundTripsAndResolvesFields() throws Exception {
      Viewsheet vs = new Viewsheet();
      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      vs.addAssembly(chart);
      VSChartInfo cinfo = chart.getVSChartInfo();
      VSChartDimensionRef dim = new VSChartDimensionRef();
      dim.setGroupColumnValue("state");
      VSChartAggregateRef agg = new VSChartAggregateRef();
      agg.setColumnValue("sales");
      agg.getColorFrameWrapper().setColor(Color.red);
      cinfo.addXField(dim);
      cinfo.addYField(agg);
      VSChartDimensionRef region = new VSChartDimensionRef();
      region.setGroupColumnValue("region");
      cinfo.setColorField(new VSAestheticRef(region, new StaticColorFrameWrapper()));
      VSSelection brush = new VSSelection();
      Map point = new HashMap();
      point.put("state", "NJ");
      brush.addPoint(point);
      assertEquals(VSAssembly.OUTPUT_DATA_CHANGED, chart.setBrushSelection(brush));
      assertEquals(VSAssembly.NONE_CHANGED, chart.setBrushSelection((VSSelection) brush.clone()));
      chart.getChartDescriptor().getPlotDescriptor().setShowValue(true);

      StringWriter buf = new StringWriter();
      vs.writeXML(new PrintWriter(buf, true));
      Viewsheet vs2 = new Viewsheet();
      vs2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());

      ChartVSAssembly chart2 = (ChartVSAssembly) vs2.getAssembly("Chart1");
      assertSame(vs2, chart2.getViewsheet());
      VSChartInfo cinfo2 = chart2.getVSChartInfo();
      assertTrue(cinfo.equalsContent(cinfo2));
      assertEquals(brush, chart2.getBrushSelection());
      assertTrue(chart2.getChartDescriptor().getPlotDescriptor().isShowValue());

      // the fields resolve to the columns of the data; a dimension on x and a measure on y
      // make a bar chart, a dimension on the color field a stacked one
      ColumnSelection cols = new ColumnSelection();
      cols.addAttribute(new AttributeRef(null, "state"));
      cols.addAttribute(new AttributeRef(null, "region"));
      cols.addAttribute(new AttributeRef(null, "sales"));
      cinfo2.update(vs2, cols, true, null);
      assertEquals("state", cinfo2.getRTXFields()[0].getName());
      assertEquals("region", cinfo2.getRTColorField().getName());
      assertEquals(GraphTypes.CHART_STACK_BAR, cinfo2.getRTChartType());
      assertTrue(cinfo2.isColorChanged());

      // a field bound to a column the data lacks is reported
      cols.removeAttribute(2);
      assertThrows(ColumnNotFoundException.class,
                   () -> ((VSChartAggregateRef) cinfo2.getYField(0)).update(vs2, cols));
   }

   @Test
   void axisTitlesAreReadBack() throws Exception {
      ChartDescriptor desc = new ChartDescriptor();
      desc.getTitlesDescriptor().getXTitleDescriptor().setTitle("State & Region");
      desc.getTitlesDescriptor().getYTitleDescriptor().setTitle("Sales");

      StringWriter buf = new StringWriter();
      desc.writeXML(new PrintWriter(buf, true));
      ChartDescriptor desc2 = new ChartDescriptor();
      desc2.parseXML(Tool.parseXML(new StringReader(buf.toString())).getDocumentElement());
      assertEquals("State & Region", desc2.getTitlesDescriptor().getXTitleDescriptor().getTitle());
      assertEquals("Sales", desc2.getTitlesDescriptor().getYTitleDescriptor().getTitle());
   }
}
