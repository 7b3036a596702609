/*
 * Draws viewsheet charts over an embedded worksheet table and checks the visual objects of the
 * graph. createViewsheet builds the table Sales from rows whose first row is the header.
 * createChart adds Chart1 with Sales as its source, a size of 6 by 12 and one dimension on x.
 * createMeasure makes an aggregate from a column and a formula name. getVGraphPair builds a new
 * ViewsheetSandbox and refreshes the Sales columns before drawing, so no test reuses another's
 * data.
 */
package fendato.report.composition.graph;

import static org.junit.jupiter.api.Assertions.*;

import fendato.graph.VGraph;
import fendato.graph.visual.BarVO;
import fendato.graph.visual.Pie3DVO;
import fendato.graph.visual.SchemaVO;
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
import fendato.uql.viewsheet.graph.CandleVSChartInfo;
import fendato.uql.viewsheet.graph.DefaultVSChartInfo;
import fendato.uql.viewsheet.graph.GraphTypes;
import fendato.uql.viewsheet.graph.StockVSChartInfo;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;

import java.awt.Dimension;
import java.awt.geom.Arc2D;
import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/**
 * A viewsheet chart bound to a worksheet table draws a bar per region of
 * the sum of its quantities.
 */
class GraphGeneratorTest {
   @Test
   void chartOfWorksheetTableDrawsSummedBars() throws Exception {
      Viewsheet vs = createViewsheet(new Object[][] {
         {"Region", "Qty"}, {"East", 5}, {"West", 1}, {"East", 3}});
      ChartVSAssembly chart = createChart(vs, new DefaultVSChartInfo(), "Region");
      chart.getVSChartInfo().addYField(createMeasure("Qty", "Sum"));
      VGraphPair pair = getVGraphPair(vs);
      VGraph graph = pair.getVGraph();

      assertFalse(pair.isEmpty());
      // Two regions give two bars: East sums to 5+3=8 and West to 1.
      assertEquals(2, graph.getVisualCount());
      BarVO east = (BarVO) graph.getVisual(0);
      BarVO west = (BarVO) graph.getVisual(1);
      // East sums to 8, West to 1, on a scale from 0 to 8
      assertEquals("Sum(Qty)", east.getMeasureName());
      assertEquals(8, east.getBounds().getHeight() / west.getBounds().getHeight(), 0.01);
      // East's bar ends before West's begins.
      assertTrue(east.getBounds().getMaxX() < west.getBounds().getMinX());

      // Counts pixels whose alpha byte (bits 24-31) is not zero. For example, a 200x100 plot needs
      // more than 2000 painted pixels.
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

   /**
    * A stock chart with only its high bound draws a gray placeholder stock
    * per day, its close and low made up as 0.8 and 0.6 of the average high.
    */
   @Test
   void stockWithOnlyHighDrawsFakeCloseAndLow() throws Exception {
      Viewsheet vs = createViewsheet(new Object[][] {
         {"Day", "Qty"}, {"Mon", 10}, {"Tue", 30}});
      StockVSChartInfo sinfo = new StockVSChartInfo();
      createChart(vs, sinfo, "Day");
      sinfo.setHighField(createMeasure("Qty", "Max"));
      VGraph graph = getVGraphPair(vs).getVGraph();

      assertEquals(2, graph.getVisualCount());
      // Visual 1 is Tue. The highs are 10 and 30, so their average is 20, which gives close
      // 0.8*20=16 and low 0.6*20=12 on every day, whatever the day's own high.
      SchemaVO vo = (SchemaVO) graph.getVisual(1);
      assertEquals("true", vo.getHint("_fake_"));
      assertEquals(16.0, graph.getCoordinate().getDataSet().getData("Close", 1));
      assertEquals(12.0, graph.getCoordinate().getDataSet().getData("Low", 0));
   }

   /**
    * A pie chart draws a pie of a slice per region, clockwise from the top,
    * each as wide as its share of the sum.
    */
   @Test
   void pieChartDrawsSlicesOfTheShares() throws Exception {
      Viewsheet vs = createViewsheet(new Object[][] {
         {"Region", "Qty"}, {"East", 3}, {"West", 1}});
      ChartVSAssembly chart = createChart(vs, new DefaultVSChartInfo(), "Region");
      chart.getVSChartInfo().setChartType(GraphTypes.CHART_PIE);
      chart.getVSChartInfo().addYField(createMeasure("Qty", "Sum"));
      VGraph graph = getVGraphPair(vs).getVGraph();

      // East has 3 of 4, or 270 degrees, and West has 1 of 4, or 90 degrees; negative extents run
      // clockwise. East starts at 90 and ends at 90-270=-180, which is where West starts.
      assertEquals(1, graph.getVisualCount());
      Pie3DVO pie = (Pie3DVO) graph.getVisual(0);
      assertEquals(-270, ((Arc2D) pie.getSlice(0)).getAngleExtent(), 0.01);
      assertEquals(-90, ((Arc2D) pie.getSlice(1)).getAngleExtent(), 0.01);
      assertEquals(-180, ((Arc2D) pie.getSlice(1)).getAngleStart(), 0.01);
   }

   /**
    * A candle chart draws a candle per day: a line from its high to its low
    * through a box from its open to its close.
    */
   @Test
   void candleChartDrawsLineAndBox() throws Exception {
      Viewsheet vs = createViewsheet(new Object[][] {
         {"Day", "Qty"}, {"Mon", 10}, {"Mon", 30}, {"Tue", 20}});
      CandleVSChartInfo cinfo = new CandleVSChartInfo();
      createChart(vs, cinfo, "Day");
      cinfo.setHighField(createMeasure("Qty", "Max"));
      cinfo.setCloseField(createMeasure("Qty", "Average"));
      cinfo.setLowField(createMeasure("Qty", "Min"));
      cinfo.setOpenField(createMeasure("Qty", "Count"));
      VGraph graph = getVGraphPair(vs).getVGraph();

      // Mon has max 30, min 10 and count 2; Tue has max 20, min 20 and count 1. Because the counts
      // fall below the lows, the open is the bottom of each candle.
      assertEquals(2, graph.getVisualCount());
      // Mon spans from its high 30 to its open 2, Tue from 20 to 1
      double mon = ((SchemaVO) graph.getVisual(0)).getBounds().getHeight();
      double tue = ((SchemaVO) graph.getVisual(1)).getBounds().getHeight();
      assertEquals(28.0 / 19, mon / tue, 0.01);
   }

   private static Viewsheet createViewsheet(Object[][] rows) {
      Worksheet ws = new Worksheet();
      EmbeddedTableAssembly table = new EmbeddedTableAssembly(ws, "Sales");
      table.setEmbeddedData(new XEmbeddedTable(new String[] {"string", "integer"}, rows));
      ColumnSelection cols = new ColumnSelection("private");
      cols.addAttribute(new ColumnRef(new AttributeRef(null, (String) rows[0][0])));
      cols.addAttribute(new ColumnRef(new AttributeRef(null, (String) rows[0][1])));
      table.setColumnSelection(cols);
      ws.addAssembly(table);

      Viewsheet vs = new Viewsheet();
      vs.setBaseWorksheet(ws);
      return vs;
   }

   private static ChartVSAssembly createChart(Viewsheet vs, VSChartInfo cinfo, String dim) {
      ChartVSAssembly chart = new ChartVSAssembly(vs, "Chart1");
      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getInfo();
      SourceInfo source = new SourceInfo();
      source.setSource("Sales");
      info.setSourceInfo(source);
      // All charts share this size, so the bar heights and candle spans compare on the same plot.
      info.setSize(new Dimension(6, 12));
      VSChartDimensionRef ref = new VSChartDimensionRef();
      ref.setGroupColumnValue(dim);
      cinfo.addXField(ref);
      chart.setVSChartInfo(cinfo);
      vs.addAssembly(chart);
      return chart;
   }

   private static VSChartAggregateRef createMeasure(String col, String formula) {
      VSChartAggregateRef ref = new VSChartAggregateRef();
      ref.setColumnValue(col);
      ref.setFormulaValue(formula);
      return ref;
   }

   /**
    * The chart events (chart area, brush, zoom) read a chart's data as the
    * data set its graph is drawn from.
    */
   @Test
   void chartDataIsADataSetOfItsTable() throws Exception {
      Viewsheet vs = createViewsheet(new Object[][] {{"Region", "Qty"}, {"East", 5}});
      createChart(vs, new DefaultVSChartInfo(), "Region");
      ViewsheetSandbox box = new ViewsheetSandbox(vs, 2, null);
      box.getAssetQuerySandbox().refreshColumnSelection("Sales", true);

      // Row 0 of the data set's table is the header, so the first region is at row 1.
      VSDataSet data = (VSDataSet) box.getData("Chart1", false, true);
      assertEquals("East", data.getTable().getObject(1, 0));
   }

   private static VGraphPair getVGraphPair(Viewsheet vs) throws Exception {
      ViewsheetSandbox box = new ViewsheetSandbox(vs, 2, null);
      box.getAssetQuerySandbox().refreshColumnSelection("Sales", true);
      return box.getVGraphPair("Chart1");
   }
}
