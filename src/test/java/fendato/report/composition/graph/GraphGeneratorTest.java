package fendato.report.composition.graph;

import static org.junit.jupiter.api.Assertions.*;

import fendato.graph.VGraph;
import fendato.graph.visual.BarVO;
import fendato.report.composition.execution.ViewsheetSandbox;
import fendato.uql.ColumnSelection;
import fendato.uql.asset.ColumnRef;
import fendato.uql.asset.EmbeddedTableAssembly;
import fendato.uql.asset.SourceInfo;
import fendato.uql.asset.Worksheet;
import fendato.uql.erm.AttributeRef;
import fendato.uql.util.XEmbeddedTable;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A viewsheet chart bound to a worksheet table draws a bar per region of
 * the sum of its quantities.
 */
class GraphGeneratorTest {
   @Test
   void chartOfWorksheetTableDrawsSummedBars() throws Exception {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Sales");
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"},
         new Object[][] {{"Region", "Qty"}, {"East", 5}, {"West", 1}, {"East", 3}}));
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Region")));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, "Qty")));
      table.setColumnSelection(cols);
      ws.addAssembly(table);

      Viewsheet vs = new Viewsheet();
      vs.setBaseWorksheet(ws);
      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getInfo();
      SourceInfo source = new SourceInfo();
      source.setSource("Sales");
      info.setSourceInfo(source);
      info.setSize(new Dimension(6, 12));
      VSChartInfo cinfo = chart.getVSChartInfo();
      VSChartDimensionRef region = new VSChartDimensionRef();
      region.setGroupColumnValue("Region");
      cinfo.addXField(region);
      VSChartAggregateRef qty = new VSChartAggregateRef();
      qty.setColumnValue("Qty");
      qty.setFormulaValue("Sum");
      cinfo.addYField(qty);
      vs.addAssembly(chart);

      ViewsheetSandbox box = new ViewsheetSandbox(vs, 2, null);
      box.getAssetQuerySandbox().refreshColumnSelection("Sales", true);
      VGraphPair pair = box.getVGraphPair("Chart1");
      VGraph graph = pair.getVGraph();

      assertFalse(pair.isEmpty());
      assertEquals(2, graph.getVisualCount());
      BarVO east = (BarVO) graph.getVisual(0);
      BarVO west = (BarVO) graph.getVisual(1);
      // East sums to 8, West to 1, on a scale from 0 to 8
      assertEquals("Sum(Qty)", east.getMeasureName());
      assertEquals(8, east.getBounds().getHeight() / west.getBounds().getHeight(), 0.01);
      assertTrue(east.getBounds().getMaxX() < west.getBounds().getMinX());

      BufferedImage plot = pair.getPlotImage(0, 0);
      int painted = 0;

      for(int x = 0; x < plot.getWidth(); x++) {
         for(int y = 0; y < plot.getHeight(); y++) {
            painted += plot.getRGB(x, y) >>> 24 != 0 ? 1 : 0;
         }
      }

      assertTrue(painted > plot.getWidth() * plot.getHeight() / 10);
      assertNotNull(pair.getBottomXImage(0, 0));
   }
}
