package fendato.report.composition.graph;

import fendato.graph.EGraph;
import fendato.graph.VGraph;
import fendato.graph.aesthetic.StaticColorFrame;
import fendato.graph.aesthetic.VisualModel;
import fendato.graph.coord.Coordinate;
import fendato.graph.coord.FacetCoord;
import fendato.graph.coord.PolarCoord;
import fendato.graph.coord.RectCoord;
import fendato.graph.data.DataSet;
import fendato.graph.data.DefaultDataSet;
import fendato.graph.element.AreaElement;
import fendato.graph.element.GraphElement;
import fendato.graph.element.IntervalElement;
import fendato.graph.element.LineElement;
import fendato.graph.element.PointElement;
import fendato.graph.element.SchemaElement;
import fendato.graph.scale.CategoricalScale;
import fendato.graph.scale.LinearScale;
import fendato.graph.scale.LogScale;
import fendato.graph.scale.Scale;
import fendato.graph.scale.TimeScale;
import fendato.graph.schema.CandlePainter;
import fendato.graph.schema.StockPainter;
import fendato.report.TableLens;
import fendato.report.filter.Formula;
import fendato.report.internal.Util;
import fendato.uql.ColumnSelection;
import fendato.uql.VariableTable;
import fendato.uql.asset.ColumnRef;
import fendato.uql.erm.AttributeRef;
import fendato.uql.viewsheet.ChartVSAssembly;
import fendato.uql.viewsheet.VSAggregateRef;
import fendato.uql.viewsheet.VSDataRef;
import fendato.uql.viewsheet.VSDimensionRef;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.graph.AxisDescriptor;
import fendato.uql.viewsheet.graph.GraphTypes;
import fendato.uql.viewsheet.graph.MergedVSChartInfo;
import fendato.uql.viewsheet.graph.StockVSChartInfo;
import fendato.uql.viewsheet.graph.TextFormat;
import fendato.uql.viewsheet.graph.VSChartAggregateRef;
import fendato.uql.viewsheet.graph.VSChartDimensionRef;
import fendato.uql.viewsheet.graph.VSChartInfo;
import fendato.uql.viewsheet.graph.VSChartRef;
import fendato.uql.viewsheet.internal.ChartVSAssemblyInfo;
import fendato.util.Tool;

import java.awt.Dimension;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * GraphGenerator builds the graph definition (EGraph) of a viewsheet chart
 * from its binding and its data: a scale per dimension and a shared scale
 * for the measures, an element per measure of the type the binding gives
 * it, in a rectangular coordinate of the last dimension and the measures,
 * faceted by the dimensions before it. Measures on y make a graph of
 * standing objects; measures on x only, an inverted one.
 */
public class GraphGenerator {
   /**
    * Get the generator of a chart: a stock generator for a stock binding, a
    * merged generator for other merged bindings, else a generator of an
    * element per measure.
    * @param info the chart assembly info.
    * @param pdata the data to plot.
    * @param adata all the data (when the plotted data is brushed), or null.
    * @param vars the variables.
    * @param vmodel the visual model to paint in, or null.
    */
   public static GraphGenerator getGenerator(ChartVSAssemblyInfo info, DataSet pdata,
                                             DataSet adata, VariableTable vars,
                                             VisualModel vmodel)
   {
      VSChartInfo cinfo = info.getVSChartInfo();

      if(cinfo instanceof StockVSChartInfo) {
         return new StockGraphGenerator(info, pdata, adata, vars, vmodel);
      }
      else if(cinfo instanceof MergedVSChartInfo) {
         return new MergedGraphGenerator(info, pdata, adata, vars, vmodel);
      }

      return new GraphGenerator(info, pdata, adata, vars, vmodel);
   }

   /**
    * Build the graph of a chart assembly over the data of the table it is
    * bound to, laid out in the pixel size of the assembly. The fields of the
    * chart are resolved in the columns of the table, and the rows are
    * grouped by the dimensions with a column per aggregated measure (named
    * as GraphUtil names it).
    * @param chart the chart assembly.
    * @param table the data of the chart, a table lens or the VSDataSet of
    * one (or null).
    * @param vars the variables.
    * @param vmodel the visual model to paint in, or null.
    * @return the pair, an empty pair when there is no data or no field.
    */
   public static VGraphPair createVGraphPair(ChartVSAssembly chart, Object table,
                                             VariableTable vars, VisualModel vmodel)
      throws Exception
   {
      if(table instanceof VSDataSet) {
         table = ((VSDataSet) table).getTable();
      }

      if(!(table instanceof TableLens)) {
         return new VGraphPair(null, null, vmodel, null);
      }

      ChartVSAssemblyInfo info = (ChartVSAssemblyInfo) chart.getVSAssemblyInfo();
      VSChartInfo cinfo = info.getVSChartInfo();
      TableLens lens = (TableLens) table;
      VSDataSet tdata = new VSDataSet(lens);
      ColumnSelection cols = new ColumnSelection();

      for(int i = 0; i < tdata.getColCount(); i++) {
         AttributeRef col = new AttributeRef(null, tdata.getHeader(i));
         col.setDataType(Tool.getDataType(lens.getColType(i)));
         cols.addAttribute(new ColumnRef(col));
      }

      Viewsheet vs = chart.getViewsheet();
      info.update(vs, cols);

      if(cinfo.getRTFields().length == 0) {
         return new VGraphPair(null, null, vmodel, null);
      }

      GraphGenerator gen = getGenerator(info, aggregate(tdata, cinfo), null, vars, vmodel);
      EGraph egraph = gen.createEGraph();
      Dimension size = vs == null || info.getSize() == null ? null :
         vs.getPixelSize(info.getPosition(), info.getSize());
      Rectangle2D bounds = new Rectangle2D.Double(0, 0, size == null ? 400 : size.width,
                                                  size == null ? 300 : size.height);
      VGraph vgraph = egraph.createVGraph(gen.getData(), bounds);
      VisualModel cmodel = vmodel != null ? vmodel : new VisualModel(gen.getData(),
         cinfo.getColorFrame(), cinfo.getSizeFrame(), cinfo.getShapeFrame(),
         cinfo.getTextureFrame(), cinfo.getLineFrame());

      return new VGraphPair(vgraph, null, cmodel, null);
   }

   /**
    * Group the rows of the data by the runtime dimensions of a chart, with a
    * column of the result of each aggregated measure.
    * @return the data as it is if no measure is aggregated.
    */
   private static DataSet aggregate(DataSet data, VSChartInfo cinfo) {
      List<String> dims = new ArrayList<>();
      List<String> names = new ArrayList<>();
      List<VSAggregateRef> aggs = new ArrayList<>();
      VSDataRef[] refs = cinfo.getRTFields();

      for(int i = 0; i < refs.length; i++) {
         String name = GraphUtil.getName(refs[i]);

         if(refs[i] instanceof VSDimensionRef && !dims.contains(name)) {
            dims.add(name);
         }
         else if(refs[i] instanceof VSAggregateRef &&
                 ((VSAggregateRef) refs[i]).isAggregated() && !names.contains(name))
         {
            names.add(name);
            aggs.add((VSAggregateRef) refs[i]);
         }
      }

      if(aggs.isEmpty()) {
         return data;
      }

      Map<List, Formula[]> groups = new LinkedHashMap<>();

      for(int r = 0; r < data.getRowCount(); r++) {
         List key = new ArrayList();

         for(String dim : dims) {
            key.add(data.getData(dim, r));
         }

         Formula[] formulas = groups.get(key);

         if(formulas == null) {
            formulas = new Formula[aggs.size()];

            for(int i = 0; i < formulas.length; i++) {
               formulas[i] = Util.createFormula(null, aggs.get(i).getFormula().getName());
            }

            groups.put(key, formulas);
         }

         for(int i = 0; i < formulas.length; i++) {
            if(formulas[i] != null) {
               formulas[i].addValue(data.getData(aggs.get(i).getName(), r));
            }
         }
      }

      Object[][] rows = new Object[groups.size() + 1][dims.size() + aggs.size()];
      int r = 1;

      for(int i = 0; i < dims.size(); i++) {
         rows[0][i] = dims.get(i);
      }

      for(int i = 0; i < aggs.size(); i++) {
         rows[0][dims.size() + i] = names.get(i);
      }

      for(Map.Entry<List, Formula[]> entry : groups.entrySet()) {
         for(int i = 0; i < dims.size(); i++) {
            rows[r][i] = entry.getKey().get(i);
         }

         for(int i = 0; i < aggs.size(); i++) {
            Formula formula = entry.getValue()[i];
            rows[r][dims.size() + i] = formula == null ? null : formula.getResult();
         }

         r++;
      }

      return new DefaultDataSet(rows);
   }

   /**
    * Create a generator.
    * @param info the chart assembly info.
    * @param pdata the data to plot.
    * @param adata all the data (when the plotted data is brushed), or null.
    * @param vars the variables.
    * @param vmodel the visual model to paint in, or null.
    */
   public GraphGenerator(ChartVSAssemblyInfo info, DataSet pdata, DataSet adata,
                         VariableTable vars, VisualModel vmodel)
   {
      this.ainfo = info;
      this.info = info.getVSChartInfo();
      this.data = pdata;
      this.adata = adata;
      this.vars = vars;
      this.vmodel = vmodel;
   }

   /**
    * Get the data the graph is plotted over (a generator may add columns).
    */
   public DataSet getData() {
      return data;
   }

   /**
    * Create the graph definition.
    */
   public EGraph createEGraph() {
      graph = new EGraph();
      createEGraph0();
      return graph;
   }

   /**
    * Fill the graph definition: an element per measure, all measures on
    * one scale, bars of one position side by side.
    */
   protected void createEGraph0() {
      addXDFields();
      addYDFields();
      checkValidity();

      boolean inverted = ymeasures.isEmpty() && !xmeasures.isEmpty();
      List<String> measures = inverted ? xmeasures : ymeasures;
      String[] mfields = measures.toArray(new String[0]);
      LinearScale mscale = mfields.length == 0 ? null :
         isLogScale(mfields[0]) ? new LogScale(mfields) : new LinearScale(mfields);
      int[] types = new int[mfields.length];
      int bars = 0;
      int ctype = GraphTypes.CHART_BAR;

      for(int i = 0; i < mfields.length; i++) {
         VSChartRef ref = getVSChartRef(mfields[i]);
         VSChartAggregateRef agg = ref instanceof VSChartAggregateRef ?
            (VSChartAggregateRef) ref : null;
         // the type of the measure, set or worked out, else that of the chart
         int rtype = agg == null ? GraphTypes.CHART_AUTO : agg.getRTChartType() != GraphTypes.CHART_AUTO ? agg.getRTChartType() :
            agg.getChartType();

         types[i] = rtype != GraphTypes.CHART_AUTO ? rtype : info.getRTChartType() != GraphTypes.CHART_AUTO ?
            info.getRTChartType() : GraphTypes.CHART_BAR;
         bars += createElementType(types[i]) == 1 && !GraphTypes.isStack(types[i]) ? 1 : 0;
         ctype = types[i];
      }

      for(int i = 0, bar = 0; i < mfields.length; i++) {
         VSChartRef ref = getVSChartRef(mfields[i]);
         GraphElement elem = createElement(types[i], new String[] {mfields[i]},
            ref instanceof VSChartAggregateRef ? (VSChartAggregateRef) ref : null);

         if(elem instanceof IntervalElement && !elem.isStack()) {
            ((IntervalElement) elem).setDodge(bar++, bars);
         }

         // measures of unchanged colors take the colors of the palette in turn
         if(mfields.length > 1 && !(ref instanceof VSChartAggregateRef &&
            ((VSChartAggregateRef) ref).isColorChanged()))
         {
            elem.setColorFrame(new StaticColorFrame(Tool.getColor(i)));
         }

         scales.put(mfields[i], mscale);
         fixMScale(mfields[i], types[i]);
      }

      List<String> dims = inverted ? ydims : xdims;
      Scale dscale = null;

      if(dims.size() > 0) {
         String name = dims.get(dims.size() - 1);
         VSChartRef ref = getVSChartRef(name);
         boolean time = ref instanceof VSChartDimensionRef &&
            ((VSChartDimensionRef) ref).isDateTime() &&
            ((VSChartDimensionRef) ref).isTimeSeries();

         fixDScale(name, time, ctype);
         dscale = scales.get(name);
      }

      Scale xscale = inverted ? mscale : dscale;
      Scale yscale = inverted ? dscale : mscale;
      RectCoord coord = GraphTypes.isPie(ctype) ? new PolarCoord(xscale, yscale) :
         new RectCoord(xscale, yscale);
      fixCoordProperties(coord);
      graph.setCoordinate(createCoord(coord, ctype));
   }

   /**
    * Check the combination of fields: any combination is drawn.
    * @return true if valid; a subclass throws a MessageException if not.
    */
   protected boolean checkValidity() {
      return true;
   }

   /**
    * Add the runtime x fields: a dimension to the x dimensions with a
    * categorical scale, a measure to the x measures.
    */
   protected void addXDFields() {
      addFields(info.getRTXFields(), xdims, xmeasures);
   }

   /**
    * Add the runtime y fields: a dimension to the y dimensions with a
    * categorical scale, a measure to the y measures.
    */
   protected void addYDFields() {
      addFields(info.getRTYFields(), ydims, ymeasures);
   }

   private void addFields(VSChartRef[] refs, List<String> dims, List<String> measures) {
      for(int i = 0; i < refs.length; i++) {
         String name = GraphUtil.getName(refs[i]);

         if(refs[i] instanceof VSChartDimensionRef) {
            dims.add(name);
            scales.put(name, new CategoricalScale(name));
         }
         else if(refs[i] instanceof VSChartAggregateRef) {
            measures.add(name);
         }
      }
   }

   /**
    * Create an element of a chart type drawing variables, add it to the
    * graph with the dimensions of the axis the variables are not on.
    * @param type the chart type.
    * @param vars the measures drawn.
    * @param ref the measure whose color the element takes, null for the
    * color of the chart.
    */
   protected GraphElement createElement(int type, String[] vars, VSChartAggregateRef ref) {
      GraphElement elem;

      switch(createElementType(type)) {
      case 1:
         elem = new IntervalElement();
         break;
      case 2:
         elem = new LineElement();
         break;
      case 3:
         elem = new AreaElement();
         break;
      case 4:
         elem = new SchemaElement(type == GraphTypes.CHART_CANDLE ?
            new CandlePainter() : new StockPainter());
         break;
      default:
         elem = new PointElement();
      }

      List<String> dims = vars.length > 0 && xmeasures.contains(vars[0]) ? ydims : xdims;

      for(String dim : dims) {
         elem.addDim(dim);
      }

      for(int i = 0; i < vars.length; i++) {
         elem.addVar(vars[i]);
      }

      elem.setStack(GraphTypes.isStack(type));
      elem.setColorFrame(ref != null && ref.isColorChanged() ?
         (StaticColorFrame) ref.getColorFrameWrapper().getLegendFrame() : info.getColorFrame());
      elem.setSizeFrame(info.getSizeFrame());
      elem.setShapeFrame(info.getShapeFrame());
      elem.setTextureFrame(info.getTextureFrame());
      elem.setLineFrame(info.getLineFrame());
      graph.addElement(elem);

      return elem;
   }

   /**
    * Get the kind of element of a chart type: 1 bars (and pies, drawn by
    * the bar element in a polar coordinate), 2 lines (radars as lines), 3
    * areas, 4 stocks and candles, 0 points.
    */
   private static int createElementType(int type) {
      switch(type & ~GraphTypes.STACK) {
      case GraphTypes.CHART_BAR:
      case GraphTypes.CHART_3D_BAR:
      case GraphTypes.CHART_PIE:
      case GraphTypes.CHART_3D_PIE:
         return 1;
      case GraphTypes.CHART_LINE:
      case GraphTypes.CHART_RADAR:
         return 2;
      case GraphTypes.CHART_AREA:
      case GraphTypes.CHART_FILL_RADAR:
         return 3;
      case GraphTypes.CHART_STOCK:
      case GraphTypes.CHART_CANDLE:
         return 4;
      default:
         return 0;
      }
   }

   /**
    * Check if a measure is drawn on a logarithmic scale: no axis setting
    * asks for one, so a measure scale is linear.
    */
   protected boolean isLogScale(String name) {
      return false;
   }

   /**
    * Apply the axis settings of a measure to its scale.
    * @param name the measure.
    * @param type the chart type.
    */
   protected void fixMScale(String name, int type) {
      fixScale(scales.get(name), getAxisDescriptor(name));
   }

   /**
    * Set the scale of a dimension: a time scale of the intervals holding
    * dates for a time series, else the categorical scale; then apply its
    * axis settings.
    * @param name the dimension.
    * @param time true for a time series.
    * @param type the chart type.
    */
   protected void fixDScale(String name, boolean time, int type) {
      if(time) {
         TimeScale scale = new TimeScale(name);
         scale.setFill(false);
         scales.put(name, scale);
      }

      fixScale(scales.get(name), getAxisDescriptor(name));
   }

   private void fixScale(Scale scale, AxisDescriptor desc) {
      TextFormat fmt = desc == null ? null : desc.getAxisLabelTextFormat();

      if(scale == null || fmt == null) {
         return;
      }

      if(fmt.getColor() != null) {
         scale.getAxisSpec().getLabelSpec().setColor(fmt.getColor());
      }

      if(fmt.getFont() != null) {
         scale.getAxisSpec().getLabelSpec().setFont(fmt.getFont());
      }

      if(fmt.getRotation() != null) {
         scale.getAxisSpec().getLabelSpec().setRotation(fmt.getRotation().doubleValue());
      }
   }

   /**
    * Show the labels of the x (0) and y (1) axes of a coordinate as the
    * axis settings of their fields say.
    */
   protected void fixCoordProperties(RectCoord coord) {
      Scale[] scales = {coord.getXScale(), coord.getYScale()};

      for(int i = 0; i < scales.length; i++) {
         String[] fields = scales[i] == null ? new String[0] : scales[i].getFields();
         AxisDescriptor desc = fields.length == 0 ? null : getAxisDescriptor(fields[0]);
         coord.setAxisLabelVisible(i, desc == null || desc.isLabelVisible());
      }
   }

   /**
    * Create the coordinate of the graph: the rectangular coordinate, in a
    * facet of the last dimension not consumed by it on each axis if any.
    * @param coord the coordinate of the elements.
    * @param type the chart type.
    */
   protected Coordinate createCoord(RectCoord coord, int type) {
      int nx = xdims.size() - (xdims.size() > 0 && isXConsumed(xdims.size() - 1) ? 1 : 0);
      int ny = ydims.size() - (ydims.size() > 0 && isYConsumed(ydims.size() - 1) ? 1 : 0);

      if(nx <= 0 && ny <= 0) {
         return coord;
      }

      Scale ox = nx <= 0 ? null : scales.get(xdims.get(nx - 1));
      Scale oy = ny <= 0 ? null : scales.get(ydims.get(ny - 1));

      return new FacetCoord(new RectCoord(ox, oy), coord);
   }

   /**
    * Check if the x dimension of a level is plotted by the elements (the
    * last one, when the measures are on y), not by a facet.
    * @param level dimension level.
    */
   protected boolean isXConsumed(int level) {
      return level == xdims.size() - 1 && (xmeasures.isEmpty() || !ymeasures.isEmpty());
   }

   /**
    * Check if the y dimension of a level is plotted by the elements (the
    * last one, when the measures are on x only).
    * @param level dimension level.
    */
   protected boolean isYConsumed(int level) {
      return level == ydims.size() - 1 && ymeasures.isEmpty() && !xmeasures.isEmpty();
   }

   /**
    * Get the axis settings of a field: those of its runtime field, the
    * settings of the chart for an unknown name.
    */
   protected AxisDescriptor getAxisDescriptor(String name) {
      VSChartRef ref = getVSChartRef(name);
      return ref == null ? info.getAxisDescriptor() : ref.getAxisDescriptor();
   }

   /**
    * Find the runtime field of the chart whose data column has a name.
    */
   protected VSChartRef getVSChartRef(String name) {
      return getVSChartRef(name, true);
   }

   /**
    * Find a runtime field of the chart.
    * @param name the name.
    * @param existing true to match the name of its data column (GraphUtil),
    * false to match the name of the field.
    * @return the field, null if none.
    */
   protected VSChartRef getVSChartRef(String name, boolean existing) {
      VSDataRef[] refs = info.getRTFields();

      for(int i = 0; i < refs.length; i++) {
         if(refs[i] instanceof VSChartRef &&
            (existing ? GraphUtil.equalsName(refs[i], name) : name.equals(refs[i].getName())))
         {
            return (VSChartRef) refs[i];
         }
      }

      return null;
   }

   protected ChartVSAssemblyInfo ainfo;
   protected VSChartInfo info;
   protected DataSet data;
   protected DataSet adata;
   protected VariableTable vars;
   protected VisualModel vmodel;
   protected EGraph graph;
   protected List<String> xdims = new ArrayList<>();
   protected List<String> ydims = new ArrayList<>();
   protected List<String> xmeasures = new ArrayList<>();
   protected List<String> ymeasures = new ArrayList<>();
   protected Map<String, Scale> scales = new HashMap<>();
}
