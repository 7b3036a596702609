/*
 * Exposes a chart element's settings to scripts as named properties. The constructor registers the
 * few that act on the element through ChartElement and ReportElement accessors. setElement hands
 * the element to the base class, makes sure it has a ChartDescriptor, and registers the rest.
 * Those target that descriptor, its coordinate descriptor or its plot descriptor, using the
 * objects present at that call. Per-dataset properties use AbsDatasetArray subclasses. Each reads
 * either the element's current ChartLens or a given owner, and works out its length from the lens
 * whenever getLength is called.
 */
package fendato.report.script;

import fendato.report.ChartElement;
import fendato.report.ChartLens;
import fendato.report.ReportElement;
import fendato.report.TableLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.internal.ChartElementDef;
import fendato.report.internal.Common;
import fendato.report.script.binding.ChartBindingInfo;

import java.awt.Color;
import java.awt.Font;
import java.awt.Image;
import java.text.Format;

/**
 * Scriptable for a chart element.
 */
public class ChartScriptable extends PainterScriptable {
   public ChartScriptable() {
      // These need no descriptor, so they are registered at construction and exist before any
      // element is set; each names its getter, setter, value type and the class declaring them.
      addProperty("chart", "getChart", "setChart", ChartLens.class,
         ChartElement.class);
      addProperty("chartDescriptor", "getChartDescriptor",
         "setChartDescriptor", ChartDescriptor.class, ChartElement.class);
      // Uses the generic getProperty/setProperty pair with "query" as the extra argument, so
      // scripts reach that one element property under its own name instead of through a dedicated
      // accessor.
      addProperty("query", "getProperty", "setProperty", String.class,
         ReportElement.class, new Object[] {"query"});
      addProperty("adhocEnabled", "isAdhocEnabled", "setAdhocEnabled", boolean.class,
         ChartElement.class);
   }

   @Override
   public void setElement(ReportElement elem) {
      // The base class takes the element before anything here reads it, and validate runs once
      // that is done.
      super.setElement(elem);
      validate();

      // The cast throws ClassCastException for any element that isn't a ChartElement, so this
      // scriptable only fits chart elements.
      ChartElement chart = (ChartElement) elem;

      // Every descriptor-backed property below needs a target object, so a missing descriptor is
      // replaced by a default one before desc is read; an existing descriptor is kept as it is.
      if(chart.getChartDescriptor() == null) {
         chart.setChartDescriptor(new ChartDescriptor());
      }

      // desc is read once here; every property registered below targets it or an object taken from
      // it during this call.
      ChartDescriptor desc = chart.getChartDescriptor();

      // table and data both go through ChartElementDef setters and differ only in the accessor
      // name and the final TableArray flag; both arrays are built with this scriptable.
      addProperty("table", "setTopTable", TableLens.class,
         ChartElementDef.class,
         new TableArray(this, "Object", Object.class, false));
      addProperty("data", "setTable", TableLens.class,
         ChartElementDef.class,
         new TableArray(this, "Data", Object.class, true));
      // dataset shares the setChart setter with the chart property from the constructor but is
      // reached through a ChartArray built on this scriptable.
      addProperty("dataset", "setChart", ChartLens.class,
         ChartElement.class, new ChartArray(this));
      // A null owner makes the array read the element's current ChartLens; label has one entry per
      // point (dataset size), datasetLabel one per dataset (dataset count), so 3 datasets of 12
      // points give 12 labels and 3 dataset labels.
      addProperty("label",
         new DatasetSizeArray(null, chart, "Label", String.class));
      addProperty("datasetLabel",
         new DatasetCountArray(null, chart, "DatasetLabel", String.class));
      // Owned by the descriptor, so unless it is itself a ChartLens the LegendLabel values go to
      // the descriptor; the length follows DatasetSCArray, per point for flat dataset charts and
      // per dataset otherwise.
      addProperty("legendLabel",
         new DatasetSCArray(desc, chart, "LegendLabel", String.class));
      // style holds one ChartStyle value per dataset on the descriptor, sized by the lens's
      // dataset count.
      addProperty("style",
         new DatasetCountArray(desc, chart, "ChartStyle", int.class));
      // From here most properties name a getter, a setter and the object carrying them:
      // CoordDescriptor.class pairs with the coordinate descriptor, PlotDescriptor.class with the
      // plot descriptor and ChartDescriptor.class with desc, so reads and writes go to that object
      // and not to the element.
      addProperty("maximum", "getMaximum", "setMaximum", Number.class,
         CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("minimum", "getMinimum", "setMinimum", Number.class,
         CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("increment", "getIncrement", "setIncrement", Number.class,
         CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("minorIncrement", "getMinorIncrement",
         "setMinorIncrement", Number.class, CoordDescriptor.class,
         desc.getCoordDescriptor());
      addProperty("gap", "getGap", "setGap", int.class, PlotDescriptor.class,
         desc.getPlotDescriptor());
      addProperty("barAsOneDataset", "isBarAsOneDataset", "setBarAsOneDataset", boolean.class,
         PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("uniquePointStyles", "isUniquePointStyles", "setUniquePointStyles", boolean.class,
         PlotDescriptor.class, desc.getPlotDescriptor());
      // color and barImage size their arrays by the larger of dataset count and dataset size; 3
      // datasets of 12 points give 12 entries.
      addProperty("color",
         new DatasetArray(desc.getPlotDescriptor(), chart, "Color", Object.class));
      addProperty("barImage",
         new DatasetArray(desc.getPlotDescriptor(), chart, "BarImage", Image.class));
      addProperty("xTitle", "getXTitle", "setXTitle", String.class,
         ChartDescriptor.class, desc);
      addProperty("yTitle", "getYTitle", "setYTitle", String.class,
         ChartDescriptor.class, desc);
      addProperty("applyEffect", "isApplyEffect", "setApplyEffect", boolean.class,
         ChartDescriptor.class, desc);
      addProperty("titleFont", "getTitleFont", "setTitleFont", Font.class,
         ChartDescriptor.class, desc);
      addProperty("gridStyle", "getGridStyle","setGridStyle", int.class,
         PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("gridColor", "getGridColor", "setGridColor", Color.class,
         PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("borderStyle", "getBorderStyle", "setBorderStyle", int.class,
         ChartDescriptor.class, desc);
      addProperty("borderColor", "getBorderColor", "setBorderColor", Color.class,
         ChartDescriptor.class, desc);
      addProperty("showValue", "isShowValue", "setShowValue", boolean.class,
         PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("valueRotation", "getValueRotation", "setValueRotation",
         double.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("precision", "getPrecision", "setPrecision", int.class,
         CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("legendPosition", "getLegendPosition", "setLegendPosition",
         int.class, ChartDescriptor.class, desc);
      addProperty("valueFormat", "getValueFormat", "setValueFormat",
         Format.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("secondaryYAxisFormat", "getSecondaryYAxisFormat",
         "setSecondaryYAxisFormat", Format.class, CoordDescriptor.class,
         desc.getCoordDescriptor());
      addProperty("yAxisFormat", "getYAxisFormat", "setYAxisFormat",
         Format.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("pointSize", "getPointSize", "setPointSize",
         float.class, PlotDescriptor.class, desc.getPlotDescriptor());
      // pointStyle, lineWidth and lineStyle are plain ArrayProperty instances with 10 as the
      // fourth argument, where the dataset arrays pass 0 and compute their length in getLength;
      // their size is not tied to the lens.
      addProperty("pointStyle", new ArrayProperty(desc.getPlotDescriptor(),
         "PointStyle", int.class, 10));
      addProperty("lineWidth", new ArrayProperty(desc.getPlotDescriptor(),
         "LineWidth", float.class, 10));
      addProperty("lineStyle", new ArrayProperty(desc.getPlotDescriptor(),
         "LineStyle", int.class, 10));
      addProperty("xLabelRotation", "getXLabelRotation", "setXLabelRotation",
         Number.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("barBorder", "isBarBorder", "setBarBorder", boolean.class,
         PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("maxBarWidth", "getMaxBarWidth", "setMaxBarWidth", int.class,
         PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("firstDatasetOfSecondaryAxis", "getFirstDatasetOfSecondaryAxis",
         "setFirstDatasetOfSecondaryAxis", int.class, CoordDescriptor.class,
         desc.getCoordDescriptor());
      addProperty("verticalGridStyle", "getVerticalGridStyle",
         "setVerticalGridStyle", int.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("verticalGridColor", "getVerticalGridColor",
         "setVerticalGridColor", Color.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("axisLineStyle", "getAxisLineStyle",
                  "setAxisLineStyle", int.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("logarithmicYScale", "isLogarithmicYScale",
         "setLogarithmicYScale", boolean.class,
         CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("secondaryLogarithmicYScale", "isSecondaryLogarithmicYScale",
                  "setSecondaryLogarithmicYScale", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("secondaryMaximum", "getSecondaryMaximum",
                  "setSecondaryMaximum", Number.class, CoordDescriptor.class,
                  desc.getCoordDescriptor());
      addProperty("secondaryMinimum", "getSecondaryMinimum",
                  "setSecondaryMinimum", Number.class, CoordDescriptor.class,
                  desc.getCoordDescriptor());
      addProperty("secondaryIncrement", "getSecondaryIncrement",
                  "setSecondaryIncrement", Number.class, CoordDescriptor.class,
                  desc.getCoordDescriptor());
      addProperty("secondaryMinorIncrement", "getSecondaryMinorIncrement",
                  "setSecondaryMinorIncrement", Number.class, CoordDescriptor.class,
                  desc.getCoordDescriptor());
      addProperty("secondaryYTitle", "getSecondaryYTitle",
                  "setSecondaryYTitle", String.class, ChartDescriptor.class, desc);
      addProperty("xMaximum", "getXMaximum", "setXMaximum", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xMinimum", "getXMinimum", "setXMinimum", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xIncrement", "getXIncrement", "setXIncrement", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xMinorIncrement", "getXMinorIncrement",
                  "setXMinorIncrement", Number.class, CoordDescriptor.class,
                  desc.getCoordDescriptor());
      addProperty("logarithmicXScale", "isLogarithmicXScale",
                  "setLogarithmicXScale", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xAxisFormat", "getXAxisFormat", "setXAxisFormat", Format.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("zMaximum", "getZMaximum", "setZMaximum", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("zMinimum", "getZMinimum", "setZMinimum", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("zIncrement", "getZIncrement", "setZIncrement", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("zMinorIncrement", "getZMinorIncrement",
                  "setZMinorIncrement", Number.class, CoordDescriptor.class,
                  desc.getCoordDescriptor());
      addProperty("logarithmicZScale", "isLogarithmicZScale",
                  "setLogarithmicZScale", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("zAxisFormat", "getZAxisFormat", "setZAxisFormat", Format.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("zLabelRotation", "getZLabelRotation", "setZLabelRotation",
         double.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("backgroundImage", "getBackgroundImage",
                  "setBackgroundImage", Image.class, ChartDescriptor.class, desc);
      addProperty("legendBorder", "getLegendBorder", "setLegendBorder",
                  int.class, ChartDescriptor.class, desc);
      addProperty("xAxisAt", "getXAxisAt", "setXAxisAt", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xAxisLabelAt", "getXAxisLabelAt", "setXAxisLabelAt", Number.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("leaderLine", "isLeaderLine", "setLeaderLine", boolean.class,
                  PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("pieExploded", "getPieExploded", "setPieExploded", int.class,
                  PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("xAxisTick", "isXAxisTick", "setXAxisTick", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("yAxisTick", "isYAxisTick", "setYAxisTick", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("secondaryYAxisTick", "isSecondaryYAxisTick", "setSecondaryYAxisTick", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      // y2AxisTick is a second name for the same accessors as secondaryYAxisTick, so both names
      // read and write one setting.
      addProperty("y2AxisTick", "isSecondaryYAxisTick", "setSecondaryYAxisTick", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xTitleRotation", "getXTitleRotation", "setXTitleRotation",
                  double.class, ChartDescriptor.class, desc);
      addProperty("yLabelRotation", "getYLabelRotation", "setYLabelRotation",
         double.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("yTitleRotation", "getYTitleRotation", "setYTitleRotation",
                  double.class, ChartDescriptor.class, desc);
      addProperty("valueLabelOffset", "getValueLabelOffset", "setValueLabelOffset",
                  int.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("hideXLabels", "isHideXLabels", "setHideXLabels", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("hideOverlappedXLabels", "isHideOverlappedXLabels", "setHideOverlappedXLabels", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("hideYLabels", "isHideYLabels", "setHideYLabels", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("hideSecondaryYLabels", "isHideSecondaryYLabels",
                  "setHideSecondaryYLabels", boolean.class, CoordDescriptor.class,
                  desc.getCoordDescriptor());
      addProperty("showFullXLabels", "isShowFullXLabels",
                  "setShowFullXLabels", boolean.class,
                  CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("timeSeries", "isTimeSeries", "setTimeSeries", boolean.class,
                  ChartDescriptor.class, desc);
      addProperty("xAxisLeftGap", "getXAxisLeftGap", "setXAxisLeftGap",
                  float.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xAxisRightGap", "getXAxisRightGap", "setXAxisRightGap",
                  float.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("pieBorderLineStyle", "getPieBorderLineStyle",
                  "setPieBorderLineStyle", int.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("pieBorderColor", "getPieBorderColor", "setPieBorderColor",
                  Color.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("xAxisLabelBottom", "isXAxisLabelBottom", "setXAxisLabelBottom",
                  boolean.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("xAxisBottom", "isXAxisBottom", "setXAxisBottom",
                  boolean.class, CoordDescriptor.class, desc.getCoordDescriptor());
      addProperty("groupBarGap", "getGroupBarGap", "setGroupBarGap",
                  int.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("plotAreaBorder", "isPlotAreaBorder", "setPlotAreaBorder",
                  boolean.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("showPercentage", "isShowPercentage", "setShowPercentage",
                  boolean.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("blackWhite", "isBlackWhite", "setBlackWhite",
                  boolean.class, PlotDescriptor.class, desc.getPlotDescriptor());
      addProperty("datasetLabelFormat", "getDatasetLabelFormat",
                  "setDatasetLabelFormat", Format.class,
                  ChartDescriptor.class, desc);
      // bindingInfo is built on this scriptable rather than on a descriptor.
      addProperty("bindingInfo", new ChartBindingInfo(this));
   }

   @Override
   public String getClassName() {
      // Reports the element class name, not the scriptable's own name.
      return "ChartElement";
   }

   /**
    * Extend AbsDatasetArray to handle the length by number of xvalues
    * if the graph is a flat dataset graph.
    */
   private static class DatasetSCArray extends AbsDatasetArray {
      /**
       * Create a dataset array.
       * @param owner the object that owns this array.
       * @param elem the chart element used as the root to get data from.
       * @param method the name of the getter/setter method.
       * @param type type of the array elements.
       */
      public DatasetSCArray(Object owner, ChartElement elem, String method,
                            Class type) {
         super(owner, elem, method, type);
      }

      /**
       * Consults the descriptor to tell flat dataset charts apart.
       */
      @Override
      protected int getLength() {
         // Flat dataset charts get one entry per point, others one per dataset: with 3 datasets of
         // 12 points the length is 12 in the flat case and 3 otherwise. The lens is fetched fresh
         // on each call.
         ChartLens lens= chart.getChart();
         return Common.isFlatDatasetChart(lens, chart.getChartDescriptor()) ?
            lens.getDatasetSize() : lens.getDatasetCount();
      }
   }

   /**
    * Extend AbsDatasetArray to handle the length by dataset size.
    */
   private static class DatasetSizeArray extends AbsDatasetArray {
      /**
       * Create a dataset array.
       * @param owner the object that owns this array.
       * @param elem the chart element used as the root to get data from.
       * @param method the name of the getter/setter method.
       * @param type type of the array elements.
       */
      public DatasetSizeArray(Object owner, ChartElement elem, String method,
                              Class type) {
         super(owner, elem, method, type);
      }

      @Override
      protected int getLength() {
         // Read from the element's lens on each call, so the length tracks whatever data the chart
         // holds at that moment.
         return chart.getChart().getDatasetSize();
      }
   }

   /**
    * Extend AbsDatasetArray to handle the length by dataset count.
    */
   private static class DatasetCountArray extends AbsDatasetArray {
      /**
       * Create a dataset array.
       * @param owner the object that owns this array.
       * @param elem the chart element used as the root to get data from.
       * @param method the name of the getter/setter method.
       * @param type type of the array elements.
       */
      public DatasetCountArray(Object owner, ChartElement elem, String method,
                                Class type) {
         super(owner, elem, method, type);
      }

      @Override
      protected int getLength() {
         // One entry per dataset in the element's current lens.
         return chart.getChart().getDatasetCount();
      }
   }

   /**
    * Extend AbsDatasetArray to handle the length by max dataset count/size.
    */
   private static class DatasetArray extends AbsDatasetArray {
      /**
       * Create a dataset array.
       * @param owner the object that owns this array.
       * @param elem the chart element used as the root to get data from.
       * @param method the name of the getter/setter method.
       * @param type type of the array elements.
       */
      public DatasetArray(Object owner, ChartElement elem, String method,
                          Class type) {
         super(owner, elem, method, type);
      }

      @Override
      protected int getLength() {
         ChartLens lens = chart.getChart();
         // The larger of the two counts wins: count 3 with size 12 gives 12, count 5 with size 2
         // gives 5.
         return Math.max(lens.getDatasetCount(), lens.getDatasetSize());
      }
   }

   /**
    * Dataset Array.
    */
   private abstract static class AbsDatasetArray extends ArrayProperty {
      /**
       * Create a dataset array.
       * @param owner the object that owns this array.
       * @param elem the chart element used as the root to get data from.
       * @param method the name of the getter/setter method.
       * @param type type of the array elements.
       */
      public AbsDatasetArray(Object owner, ChartElement elem,
                             String method, Class type) {
         // Passes 0 as the length argument because each subclass supplies its length through
         // getLength.
         super(owner, method, type, 0);
         this.chart = elem;
         // Fixed at construction: a null owner, or one that is itself a ChartLens, makes values
         // come from the element's lens rather than from the owner.
         isLens = owner == null || owner instanceof ChartLens;
      }

      @Override
      protected Object getObject() {
         // The lens is looked up on every call, so a lens set on the element after this array was
         // built is still the one used; other owners go through the base getObject.
         return isLens ? chart.getChart() : super.getObject();
      }

      /**
       * Read by the subclasses to reach the lens and descriptor in getLength.
       */
      ChartElement chart;
      boolean isLens; // true if using ChartLens
   }
}
