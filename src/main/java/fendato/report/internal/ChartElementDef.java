package fendato.report.internal;

import fendato.report.ChartElement;
import fendato.report.ChartLens;
import fendato.report.ChartPainter;
import fendato.report.CubeElement;
import fendato.report.Painter;
import fendato.report.ReportElement;
import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.Size;
import fendato.report.StylePage;
import fendato.report.TableLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.internal.FormatChartLens;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.chart50.ChartPainter50;
import fendato.report.internal.dataview.DataViewAttr;
import fendato.report.internal.info.ChartElementInfo;
import fendato.report.internal.info.ElementInfo;
import fendato.report.internal.info.GroupableInfo;
import fendato.report.lens.ChartTable;
import fendato.report.lens.DefaultChartLens;
import fendato.report.lens.TableChartLens;
import fendato.util.Catalog;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Image;
import java.lang.reflect.Constructor;
import java.text.Format;

// Bind "chart" data: chart data source as TableLens binded to chart elements.

/**
 * ChartElementDef, the chart element define.
 *
 */
public class ChartElementDef extends PainterElementDef
   implements ChartElement, Tabular, Groupable, BindableElement
{
   /**
    * Create a chart element.
    */
   public ChartElementDef() {
      super();
   }

   /**
    * Create a chart element.
    */
   public ChartElementDef(ReportSheet report, ChartLens chart) {
      // No painter is passed yet, because init creates it once the chart and descriptor are known.
      super(report, (Painter) null);

      init(report, chart);
   }

   /**
    * Create a chart element.
    */
   public ChartElementDef(ReportSheet report, ChartLens chart, double w, double h) {
      super(report, (Painter) null, w, h);

      init(report, chart);
   }

   /**
    * Create a chart element.
    */
   public ChartElementDef(ReportSheet report) {
      // Style code 5 is passed to setChartStyle unchanged.
      this(report, 5);
   }

   /**
    * Create a chart element.
    */
   public ChartElementDef(ReportSheet report, int type) {
      // The chart starts as a 1 x 6 default lens. The style is applied afterwards, because init
      // replaces the descriptor during construction.
      this(report, new DefaultChartLens(1, 6));
      getChartDescriptor().setChartStyle(type);
   }

   /**
    * Create element info, subclasses override this method to use specialized info.
    */
   protected ElementInfo createElementInfo() {
      // Every cast of einfo to ChartElementInfo in this class relies on this override.
      return new ChartElementInfo();
   }

   /**
    * Initialize the element.
    */
   private void init(ReportSheet report, ChartLens chart) {
      this.chart = chart;
      // The report's chartinfo, when present, acts as a template. It is cloned so later edits to
      // this chart do not change the report default.
      setChartDescriptor(report.chartinfo == null ?
         new ChartDescriptor() : 
         (ChartDescriptor) report.chartinfo.clone());
      // setChart also rebuilds the painter, which the superclass constructor left null.
      this.setChart(chart);
   }

   /**
    * Check if it is embedded.
    */
   public boolean isEmbedded() {
      return embed;
   }

   /**
    * Set if it is embedded.
    */
   public void setEmbedded(boolean embed) {
      this.embed = embed;
   }

   /**
    * Get the top table lens.
    */
   public TableLens getTopTable() {
      return toptable;
   }

   /**
    * Set the top table lens.
    */
   public void setTopTable(TableLens table) {
      // setTable ends in resetFilter, which clears toptable. The assignment below must therefore
      // come after it, or the given table would be dropped at once.
      setTable(table);

      this.toptable = table;
   }

   /**
    * Get the bound data table lens.
    */
   public TableLens getTable() {
      // toptable is built lazily and becomes null again after resetFilter. With no binding it is
      // just the base table.
      if(toptable == null) {
         toptable = applyFilters(table);
      }

      return toptable;
   }

   /**
    * Set the bound data table lens.
    */
   public void setTable(TableLens table) {
      setData(table);
   }

   /**
    * Get the data table lens before applying the filters specified in binding
    * info.
    */
   public TableLens getBaseTable() {
      return table;
   }

   /**
    * Set the source of chart data.
    */
   public void setData(TableLens table) {
      this.table = table;
      // A chart lens and a table are never both kept. Nulling the chart makes getChart derive its
      // lens from the table.
      this.chart = null;
      // The caches must be cleared before createPainter calls getChart, or the painter would get
      // the lens cached from the previous data.
      resetFilter();
      this.setPainter(createPainter(getChart(), this, getChartDescriptor()));
   }

   /**
    * Set the source of chart data.
    */
   public void setChart(ChartLens chart) {
      this.chart = chart;
      // This mirrors setData: a direct chart lens replaces any bound table and its filtered
      // caches.
      this.table = null;
      resetFilter();
      this.setPainter(createPainter(chart, this, getChartDescriptor()));
   }

   /**
    * Get the chart lens for the bound data.
    */
   public ChartLens getChart() {
      // The order of precedence is a cached lens, then an explicit chart lens, then a lens built
      // from the filtered table.
      if(this.topchart != null) {
         return topchart;
      }

      if(this.chart != null) {
         topchart = chart;
      }
      else if(table != null || toptable != null) {
         if(toptable == null) {
            toptable = applyFilters(table);
         }

         boolean timeseries = getChartDescriptor().isTimeSeries();
         // The time-series flag is read only when the lens is built. A later change to it takes
         // effect only after resetFilter.
         topchart = new TableChartLens(toptable, true, timeseries);
      }
      else {
         // With no data bound, an empty lens is returned but not cached, so every call yields a
         // new instance.
         return new DefaultChartLens();
      }

      return topchart;
   }

   /**
    * Evaluate the expression.
    */
   public void evaluate() {
      super.evaluate();

      ChartLens chart = getChart();

      if(chart instanceof FormatChartLens) {
         // Formats can only be pushed into lenses that accept them. Other lens types are left as
         // they are.
         applyFormats((FormatChartLens) chart);
      }
   }

   private void applyFormats(FormatChartLens chart) {
      ChartDescriptor info = getChartDescriptor();

      // A null format is skipped, so a format already on the lens is kept rather than cleared.
      if(info.getCoordDescriptor().getXAxisFormat() != null) {
         chart.setLabelFormat(info.getCoordDescriptor().getXAxisFormat());
      }

      if(info.getDatasetLabelFormat() != null) {
         chart.setDatasetLabelFormat(info.getDatasetLabelFormat());
      }

      ReportSheet report = getReport();

      // Report-level formats go only to lenses built from a table.
      if(report != null && chart instanceof TableChartLens) {
         ((TableChartLens) chart).setFormats(report.getFormats());
      }
   }

   /**
    * Set the element info.
    */
   @Override
   public void setElementInfo(ElementInfo einfo) {
      super.setElementInfo(einfo);
      // default resizable
      Size size = ((ChartElementInfo) einfo).getSize();
      setSize(size);
      // An info with no fixed size makes the element grow with its content. A stored size turns
      // growth off.
      setProperty("grow", (size == null) ? "true" : "false");

      // The descriptor is set again from the new info so the painter is rebuilt with it. einfo
      // must be a ChartElementInfo here, or the casts throw ClassCastException.
      this.setChartDescriptor(((ChartElementInfo) this.einfo).getChartDescriptor());
   }

   /**
    * Chart Descriptor of the chart.
    */
   public ChartDescriptor getChartDescriptor() {
      return ((ChartElementInfo) einfo).getChartDescriptor();
   }

   /**
    * Chart Descriptor of the chart.
    */
   public void setChartDescriptor(ChartDescriptor desc) {
      // The chart is fetched while the old descriptor is still installed. If no lens is cached
      // yet, a TableChartLens built here takes its time-series flag from the old descriptor.
      ChartLens chart = getChart();
      ((ChartElementInfo) einfo).setChartDescriptor(desc);
      this.setPainter(createPainter(chart, this, getChartDescriptor()));
   }

   /**
    * Convert to string.
    * @return element description.
    */
   public String toString() {
      // The ID may come from a CubeElement parent, and the type name is localized through Catalog.
      return getID() + " [" + Catalog.getCatalog().getString(getType()) + "]";
   }

   /**
    * Get the type of this element.
    */
   public String getType() {
      return "Chart";
   }

   /**
    * Clone this object.
    */
   public Object clone() {
      try {
         ChartElementDef def = (ChartElementDef) super.clone();

         // A clone with no explicit chart lens gets one built from this element's data. That is
         // either a TableChartLens over the filtered table or a fresh empty DefaultChartLens.
         // setChart also clears the clone's table and filter caches.
         if(def.chart == null) {
            def.setChart(getChart());
         }

         // The chart lens is cloned so the copy and the original do not share one lens.
         if(def.chart != null) {
            def.chart = (ChartLens) def.chart.clone();
         }

         def.topchart = null;

         // follow the same rule of constructor of resetting painter after set chart
         def.setPainter(
               createPainter(def.chart, def, def.getChartDescriptor()));
         // !!!IMPORTANT!!! following must be done after setPainter() because
         // we want to share the same chart data among all shared element
         def.table = table;

         return def;
      } catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * set bindings for chart elements.
    */
   public void setBindingAttr(BindingAttr info) {
      ((ChartElementInfo) einfo).setBindingAttr(info);
      // Changing the binding invalidates every filtered cache.
      resetFilter();

      // if the BindingAttr changes, the table info must be also changed,
      // so reset the table to reapply the filters
      if(table != null) {
         // Only table-bound data is re-filtered and gets a new painter. A chart bound through a
         // chart lens keeps its current painter.
         setData(table);
      }
   }

   /**
    * Get the filters for binding the table.
    */
   public BindingAttr getBindingAttr() {
      return ((ChartElementInfo) einfo).getBindingAttr();
   }

   /**
    * Set the data view.
    */
   public void setDataViewAttr(DataViewAttr info) {
      ((ChartElementInfo) einfo).setDataViewAttr(info);
   }

   /**
    * Get the data view.
    */
   public DataViewAttr getDataViewAttr() {
      return ((ChartElementInfo) einfo).getDataViewAttr();
   }

   /**
    * Get if adhoc filter is enabeld on the element.
    */
   public boolean isAdhocEnabled() {
      // The info must also be a GroupableInfo for this cast to succeed.
      return ((GroupableInfo) einfo).isAdhocEnabled();
   }

   /**
    * Set if adhoc filter is enabeld on the element.
    */
   public void setAdhocEnabled(boolean enabled) {
      ((GroupableInfo) einfo).setAdhocEnabled(enabled);
   }

   /**
    * Apply filters in the binding info to the table lens.
    * @param table table lens to be filtered.
    */
   private TableLens applyFilters(TableLens table) {
      if(getBindingAttr() != null && table != null) {
         TableLens orig = table;
         // This call and getFilterBaseTable pass different mode arguments to createFilter, 7 here
         // and 1 there, and their results are cached separately.
         table = getBindingAttr().createFilter(table, getReport(), 7);

         // At design time an empty filter result over a ChartTable is discarded, and the
         // unfiltered table is kept instead.
         if(table.getRowCount() == 0 && orig instanceof ChartTable && getReport().isDesignTime()) {
            table = orig;
         }
      }

      return table;
   }

   /**
    * Get table lens with BindingInfo applied, without summaries applied.
    * Used to refresh filter panel.
    */
   public TableLens getFilterBaseTable() {
      if(filterbase != null) {
         return filterbase;
      }

      if(getBindingAttr() != null && table != null) {
         // The result is cached until resetFilter. It stays null, and is recomputed on each call,
         // while there is no binding or no table.
         filterbase = getBindingAttr().createFilter(table, getReport(), 1);
      }

      return filterbase;
   }

   /**
    * Get the summary info.
    */
   public SummaryAttr getSummaryAttr() {
      // This is null when no binding has been set.
      return (getBindingAttr() == null) ? null : getBindingAttr().getSummaryAttr();
   }

   /**
    * Get if the source is blank. If no source is binded, the source is blank.
    */
   public boolean isSourceBlank() {
      SourceAttr src = getSourceAttr();
      // With no binding or no source, the source counts as blank.
      return src == null || src.isBlank();
   }

   /**
    * Get the source info.
    */
   public SourceAttr getSourceAttr() {
      // This is null when no binding has been set.
      return (getBindingAttr() == null) ? null : getBindingAttr().getSourceAttr();
   }

   /**
    * Set the element ID.
    */
   @Override
   public void setID(String id) {
      super.setID(id);

      Object parent = getParent();

      // The ID is kept on a CubeElement parent as well, so getID returns the same value either
      // way.
      if(parent instanceof CubeElement) {
         ((CubeElement) parent).setID(id);
      }
   }

   /**
    * Get the element ID.
    */
   @Override
   public String getID() {
      Object parent = getParent();

      // Inside a CubeElement the parent's ID takes precedence over the one stored here.
      if(parent instanceof CubeElement) {
         return ((CubeElement) parent).getID();
      }

      return super.getID();
   }

   /**
    * Set background image location.
    */
   public void setBackgroundImageLocation(ImageLocation bgImage) {
      this.bgImage = bgImage;

      ChartDescriptor info = getChartDescriptor();

      // A null location removes the image but keeps the descriptor.
      if(this.bgImage == null) {
         if(info != null) {
            info.setBackgroundImage(null);
         }
      }
      else {
         // A location cannot be applied without a descriptor, so one is created and installed,
         // which also rebuilds the painter.
         if(info == null) {
            info = new ChartDescriptor();
            setChartDescriptor(info);
         }

         // clear the current image before loading the new one
         info.setBackgroundImage(null);

         // A load failure is logged, and the background image stays cleared.
         try {
            if(bgImage.isImageExisting() || info.getBackgroundImage() == null) {
               info.setBackgroundImage(bgImage.getImage());
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.ERROR);
         }
      }
   }

   /**
    * Get background image location point.
    */
   public ImageLocation getBackgroundImageLocation() {
      return bgImage;
   }

   /**
    * Reset the cached filter.
    */
   public void resetFilter() {
      // These three caches are derived from table, chart and binding. Each is rebuilt on its next
      // read.
      topchart = null;
      toptable = null;
      filterbase = null;
   }

   /**
    * Get default style.
    */
   public int getStyle() {
      return getChartDescriptor().getChartStyle();
   }

   /**
    * Set default style.
    */
   public void setStyle(int chartStyle) {
      getChartDescriptor().setChartStyle(chartStyle);
   }

   /**
    * Get maximum of the Y axis.
    */
   public Number getMaximum() {
      return getChartDescriptor().getCoordDescriptor().getMaximum();
   }

   /**
    * Set maximum of the Y axis.
    */
   public void setMaximum(Number max) {
      getChartDescriptor().getCoordDescriptor().setMaximum(max);
   }

   /**
    * Get minimum of the Y axis.
    */
   public Number getMinimum() {
      return getChartDescriptor().getCoordDescriptor().getMinimum();
   }

   /**
    * Set minimum of the Y axis.
    */
   public void setMinimum(Number min) {
      getChartDescriptor().getCoordDescriptor().setMinimum(min);
   }

   /**
    * Get increment of the Y axis.
    */
   public Number getIncrement() {
      return getChartDescriptor().getCoordDescriptor().getIncrement();
   }

   /**
    * Set increment of the Y axis.
    *
    * this is the spacing between tick marks. for example, if the
    * increment value is 5. the spacing of the tick marks is 5.
    */
   public void setIncrement(Number incr) {
      getChartDescriptor().getCoordDescriptor().setIncrement(incr);
   }

   /**
    * Get minor increment of the Y axis.
    */
   public Number getMinorIncrement() {
      return getChartDescriptor().getCoordDescriptor().getMinorIncrement();
   }

   /**
    * Set minor increment of the Y axis.
    *
    * this is the spacing between minor(short) tick marks. for example,
    * if the minor increment value is 1. the spacing of the short ticks is 1.
    */
   public void setMinorIncrement(Number incr) {
      getChartDescriptor().getCoordDescriptor().setMinorIncrement(incr);
   }

   /**
    * Get the chart gap style.
    */
   public int getGap() {
      return getChartDescriptor().getPlotDescriptor().getGap();
   }

   /**
    * Set the chart gap style.
    */
   public void setGap(int gap) {
      getChartDescriptor().getPlotDescriptor().setGap(gap);
   }

   /**
    * Get x axis title.
    */
   public String getXTitle() {
      return getChartDescriptor().getXTitle();
   }

   /**
    * Set x axis title.
    */
   public void setXTitle(String title) {
      getChartDescriptor().setXTitle(title);
   }

   /**
    * Check if apply effects.
    */
   public boolean isApplyEffect() {
      return getChartDescriptor().isApplyEffect();
   }

   /**
    * Set apply effects.
    */
   public void setApplyEffect(boolean flag) {
      getChartDescriptor().setApplyEffect(flag);
   }

   /**
    * Get y axis title.
    */
   public String getYTitle() {
      return getChartDescriptor().getYTitle();
   }

   /**
    * Set y axis title.
    */
   public void setYTitle(String title) {
      getChartDescriptor().setYTitle(title);
   }

   /**
    * Get font of title.
    */
   public Font getTitleFont() {
      return getChartDescriptor().getTitleFont();
   }

   /**
    * Set font of title.
    */
   public void setTitleFont(Font font) {
      getChartDescriptor().setTitleFont(font);
   }

   /**
    * Get grid line style.
    */
   public int getGridStyle() {
      return getChartDescriptor().getPlotDescriptor().getGridStyle();
   }

   /**
    * Set grid line style.
    */
   public void setGridStyle(int gridStyle) {
      getChartDescriptor().getPlotDescriptor().setGridStyle(gridStyle);
   }

   /**
    * Get grid line color.
    */
   public Color getGridColor() {
      return getChartDescriptor().getPlotDescriptor().getGridColor();
   }

   /**
    * Set grid line color.
    */
   public void setGridColor(Color color) {
      getChartDescriptor().getPlotDescriptor().setGridColor(color);
   }

   /**
    * Get border visible style.
    */
   public int getBorderStyle() {
      return getChartDescriptor().getBorderStyle();
   }

   /**
    * Set chart border visible.
    */
   public void setBorderStyle(int border) {
      getChartDescriptor().setBorderStyle(border);
   }

   /**
    * Get border color of chart.
    */
   public Color getBorderColor() {
      return getChartDescriptor().getBorderColor();
   }

   /**
    * Set border color of chart.
    */
   public void setBorderColor(Color color) {
      getChartDescriptor().setBorderColor(color);
   }

   /**
    * Get the value show flag.
    */
   public boolean isShowValue() {
      return getChartDescriptor().getPlotDescriptor().isShowValue();
   }

   /**
    * Set the value show flag.
    */
   public void setShowValue(boolean show) {
      getChartDescriptor().getPlotDescriptor().setShowValue(show);
   }

   /**
    * Get the value display precision.
    */
   public int getPrecision() {
      return getChartDescriptor().getCoordDescriptor().getPrecision();
   }

   /**
    * Set the value display Precision.
    */
   public void setPrecision(int precision) {
      getChartDescriptor().getCoordDescriptor().setPrecision(precision);
   }

   /**
    * Get the legend position.
    */
   public int getLegendPosition() {
      return getChartDescriptor().getLegendPosition();
   }

   /**
    * Set the legend position.
    */
   public void setLegendPosition(int position) {
      getChartDescriptor().setLegendPosition(position);
   }

   /**
    * Set the tip value format.
    */
   public void setValueFormat(Format format) {
      getChartDescriptor().getPlotDescriptor().setValueFormat(format);
   }

   /**
    * Get the tip value format.
    */
   public Format getValueFormat() {
      return getChartDescriptor().getPlotDescriptor().getValueFormat();
   }

   /**
    * Set the secondary y axis format.
    */
   public void setSecondaryYAxisFormat(Format format) {
      getChartDescriptor().getCoordDescriptor().setSecondaryYAxisFormat(format);
   }

   /**
    * Get the secondary y axis format.
    */
   public Format getSecondaryYAxisFormat() {
      return getChartDescriptor().getCoordDescriptor().getSecondaryYAxisFormat();
   }

   /**
    * Set the primary y axis format.
    */
   public void setYAxisFormat(Format format) {
      getChartDescriptor().getCoordDescriptor().setYAxisFormat(format);
   }

   /**
    * Get the primary y axis format.
    */
   public Format getYAxisFormat() {
      return getChartDescriptor().getCoordDescriptor().getYAxisFormat();
   }

   /**
    * Set line width in line diagram or combo chart.
    */
   public void setLineWidth(float width) {
      // Every entry up to getSize() gets the same width. When the size is 0, nothing is set.
      for (int i = 0; i < getChartDescriptor().getSize(); i++) {
         getChartDescriptor().getPlotDescriptor().setLineWidth(i, width);
      }
   }

   /**
    * Get line width.
    */
   public float getLineWidth() {
      // Only entry 0 is reported, so differing per-entry widths read back as the first one.
      return getChartDescriptor().getPlotDescriptor().getLineWidth(0);
   }

   /**
    * Set border line point size.
    */
   public void setPointSize(float size) {
      getChartDescriptor().getPlotDescriptor().setPointSize(size);
   }

   /**
    * Get the border line point size.
    */
   public float getPointSize() {
      return getChartDescriptor().getPlotDescriptor().getPointSize();
   }

   /**
    * Set the X axis label rotation angle.
    */
   public void setXLabelRotation(Number angle) {
      getChartDescriptor().getCoordDescriptor().setXLabelRotation(angle);
   }

   /**
    * Get the X axis label rotation angle.
    */
   public Number getXLabelRotation() {
      return getChartDescriptor().getCoordDescriptor().getXLabelRotation();
   }

   /**
    * Set the Y axis label rotation angle.
    */
   public void setYLabelRotation(double angle) {
      getChartDescriptor().getCoordDescriptor().setYLabelRotation(angle);
   }

   /**
    * Get the Y axis label rotation angle.
    */
   public double getYLabelRotation() {
      return getChartDescriptor().getCoordDescriptor().getYLabelRotation();
   }

   /**
    * Set the bar border flag.
    */
   public void setBarBorder(boolean bar) {
      getChartDescriptor().getPlotDescriptor().setBarBorder(bar);
   }

   /**
    * Get the bar border flag.
    */
   public boolean isBarBorder() {
      return getChartDescriptor().getPlotDescriptor().isBarBorder();
   }

   /**
    * Set max width of the bar.
    */
   public void setMaxBarWidth(int width) {
      getChartDescriptor().getPlotDescriptor().setMaxBarWidth(width);
   }

   /**
    * Get max width of bar.
    */
   public int getMaxBarWidth() {
      return getChartDescriptor().getPlotDescriptor().getMaxBarWidth();
   }

   /**
    * Set first dataset of secondary axis.
    */
   public void setFirstDatasetOfSecondaryAxis(int num) {
      getChartDescriptor().getCoordDescriptor().setFirstDatasetOfSecondaryAxis(num);
   }

   /**
    * Get first dataset of secondary axis.
    */
   public int getFirstDatasetOfSecondaryAxis() {
      return getChartDescriptor().getCoordDescriptor().getFirstDatasetOfSecondaryAxis();
   }

   /**
    * Get vertical grid line style.
    */
   public int getVerticalGridStyle() {
      return getChartDescriptor().getPlotDescriptor().getVerticalGridStyle();
   }

   /**
    * Set vertical grid line style.
    */
   public void setVerticalGridStyle(int gridStyle) {
      getChartDescriptor().getPlotDescriptor().setVerticalGridStyle(gridStyle);
   }

   /**
    * Get vertical grid line color.
    */
   public Color getVerticalGridColor() {
      return getChartDescriptor().getPlotDescriptor().getVerticalGridColor();
   }

   /**
    * Set vertical grid line color.
    */
   public void setVerticalGridColor(Color color) {
      getChartDescriptor().getPlotDescriptor().setVerticalGridColor(color);
   }

   /**
    * Get axis line style.
    */
   public int getAxisLineStyle() {
      return getChartDescriptor().getCoordDescriptor().getAxisLineStyle();
   }

   /**
    * Set axis line style.
    */
   public void setAxisLineStyle(int axisLineStyle) {
      getChartDescriptor().getCoordDescriptor().setAxisLineStyle(axisLineStyle);
   }

   /**
    * Get Logarithmic Y scale flag.
    */
   public boolean isLogarithmicYScale() {
      return getChartDescriptor().getCoordDescriptor().isLogarithmicYScale();
   }

   /**
    * Set Logarithmic Y scale flag.
    */
   public void setLogarithmicYScale(boolean logY) {
      // The flag is ignored while the chart style is 23. The same rule holds for the secondary
      // axis.
      if(getChartDescriptor().getChartStyle() != 23) {
         getChartDescriptor().getCoordDescriptor().setLogarithmicYScale(logY);
      }
   }

   /**
    * Get Secondary Logarithmic Y scale flag.
    */
   public boolean isSecondaryLogarithmicYScale() {
      return getChartDescriptor().getCoordDescriptor()
         .isSecondaryLogarithmicYScale();
   }

   /**
    * Set Secondary Logarithmic Y scale flag.
    */
   public void setSecondaryLogarithmicYScale(boolean logY2) {
      if(getChartDescriptor().getChartStyle() != 23) {
         getChartDescriptor().getCoordDescriptor()
            .setSecondaryLogarithmicYScale(logY2);
      }
   }

   /**
    * Get Logarithmic Z scale flag.
    */
   public boolean isLogarithmicZScale() {
      return getChartDescriptor().getCoordDescriptor().isLogarithmicZScale();
   }

   /**
    * Set Logarithmic Z scale flag.
    */
   public void setLogarithmicZScale(boolean logarithmic) {
      getChartDescriptor().getCoordDescriptor().setLogarithmicZScale(logarithmic);
   }

   /**
    * Get secondary maximum of the Y axis.
    */
   public Number getSecondaryMaximum() {
      return getChartDescriptor().getCoordDescriptor().getSecondaryMaximum();
   }

   /**
    * Set secondary maximum of the Y axis.
    */
   public void setSecondaryMaximum(Number max) {
      getChartDescriptor().getCoordDescriptor().setSecondaryMaximum(max);
   }

   /**
    * Get secondary minimum of the Y axis.
    */
   public Number getSecondaryMinimum() {
      return getChartDescriptor().getCoordDescriptor().getSecondaryMinimum();
   }

   /**
    * Set secondary minimum of the Y axis.
    */
   public void setSecondaryMinimum(Number min) {
      getChartDescriptor().getCoordDescriptor().setSecondaryMinimum(min);
   }

   /**
    * Get secondary increment of the Y axis.
    */
   public Number getSecondaryIncrement() {
      return getChartDescriptor().getCoordDescriptor().getSecondaryIncrement();
   }

   /**
    * Set secondary increment of the Y axis.
    *
    * this is the spacing between tick marks. for example, if the
    * increment value is 5. the spacing of the tick marks is 5.
    */
   public void setSecondaryIncrement(Number incr) {
      getChartDescriptor().getCoordDescriptor().setSecondaryIncrement(incr);
   }

   /**
    * Get secondary minor increment of the Y axis.
    */
   public Number getSecondaryMinorIncrement() {
      return getChartDescriptor().getCoordDescriptor().getSecondaryMinorIncrement();
   }

   /**
    * Set secondary minor increment of the Y axis.
    *
    * this is the spacing between minor(short) tick marks. for example,
    * if the minor increment value is 1. the spacing of the short ticks is 1.
    */
   public void setSecondaryMinorIncrement(Number incr) {
      getChartDescriptor().getCoordDescriptor().setSecondaryMinorIncrement(incr);
   }

   /**
    * Get secondary y axis title.
    */
   public String getSecondaryYTitle() {
      return getChartDescriptor().getSecondaryYTitle();
   }

   /**
    * Set secondary y axis title.
    */
   public void setSecondaryYTitle(String title) {
      getChartDescriptor().setSecondaryYTitle(title);
   }

   /**
    * Get maximum of the X axis.
    */
   public Number getXMaximum() {
      return getChartDescriptor().getCoordDescriptor().getXMaximum();
   }

   /**
    * Set maximum of the X axis.
    */
   public void setXMaximum(Number max) {
      getChartDescriptor().getCoordDescriptor().setXMaximum(max);
   }

   /**
    * Get minimum of the X axis.
    */
   public Number getXMinimum() {
      return getChartDescriptor().getCoordDescriptor().getXMinimum();
   }

   /**
    * Set minimum of the X axis.
    */
   public void setXMinimum(Number min) {
      getChartDescriptor().getCoordDescriptor().setXMinimum(min);
   }

   /**
    * Get increment of the X axis.
    */
   public Number getXIncrement() {
      return getChartDescriptor().getCoordDescriptor().getXIncrement();
   }

   /**
    * Set increment of the X axis.
    */
   public void setXIncrement(Number incr) {
      getChartDescriptor().getCoordDescriptor().setXIncrement(incr);
   }

   /**
    * Get minor increment of the X axis.
    */
   public Number getXMinorIncrement() {
      return getChartDescriptor().getCoordDescriptor().getXMinorIncrement();
   }

   /**
    * Set minor increment of the X axis.
    */
   public void setXMinorIncrement(Number incr) {
      getChartDescriptor().getCoordDescriptor().setXMinorIncrement(incr);
   }

   /**
    * Get Logarithmic X scale flag.
    */
   public boolean isLogarithmicXScale() {
      return getChartDescriptor().getCoordDescriptor().isLogarithmicXScale();
   }

   /**
    * Set Logarithmic X scale flag.
    */
   public void setLogarithmicXScale(boolean logX) {
      getChartDescriptor().getCoordDescriptor().setLogarithmicXScale(logX);
   }

   /**
    * Set the X axis value format.
    */
   public void setXAxisFormat(Format format) {
      getChartDescriptor().getCoordDescriptor().setXAxisFormat(format);
   }

   /**
    * Get the X axis value format.
    */
   public Format getXAxisFormat() {
      return getChartDescriptor().getCoordDescriptor().getXAxisFormat();
   }

   /**
    * Set whether to show full x labels.
    */
   public void setShowFullXLabels(boolean show) {
      getChartDescriptor().getCoordDescriptor().setShowFullXLabels(show);
   }

   /**
    * Get whether to show full x labels.
    */
   public boolean isShowFullXLabels() {
      return getChartDescriptor().getCoordDescriptor().isShowFullXLabels();
   }

   /**
    * Get the time series flag.
    */
   public boolean isTimeSeries() {
      return getChartDescriptor().isTimeSeries();
   }

   /**
    * Set the time series flag.
    * NOTE: set this flag to true to specify the X data is time series.
    */
   public void setTimeSeries(boolean timeSeries) {
      getChartDescriptor().setTimeSeries(timeSeries);
   }

   /**
    * Get the bar as one dataset flag.
    */
   public boolean isBarAsOneDataset() {
      return getChartDescriptor().getPlotDescriptor().isBarAsOneDataset();
   }

   /**
    * Set the bar as one dataset flag.
    */
   public void setBarAsOneDataset(boolean barAsOneDataset) {
      getChartDescriptor().getPlotDescriptor().setBarAsOneDataset(barAsOneDataset);
   }

   /**
    * Set background image.
    */
   public void setBackgroundImage(Image image) {
      getChartDescriptor().setBackgroundImage(image);
   }

   /**
    * Get background image.
    */
   public Image getBackgroundImage() {
      return getChartDescriptor().getBackgroundImage();
   }

   /**
    * Get the legend border.
    */
   public int getLegendBorder() {
      return getChartDescriptor().getLegendBorder();
   }

   /**
    * Set the legend border.
    */
   public void setLegendBorder(int legendBorder) {
      getChartDescriptor().setLegendBorder(legendBorder);
   }

   /**
    * Set the leader line flag.
    */
   public void setLeaderLine(boolean leaderLine) {
      getChartDescriptor().getPlotDescriptor().setLeaderLine(leaderLine);
   }

   /**
    * Check if the leader line is visible.
    */
   public boolean isLeaderLine() {
      return getChartDescriptor().getPlotDescriptor().isLeaderLine();
   }

   /**
    * Set the pie exploded.
    */
   public void setPieExploded(int pieExploded) {
      getChartDescriptor().getPlotDescriptor().setPieExploded(pieExploded);
   }

   /**
    * Get the pie exploded.
    */
   public int getPieExploded() {
      return getChartDescriptor().getPlotDescriptor().getPieExploded();
   }

   /**
    * Set the x axis tick flag.
    */
   public void setXAxisTick(boolean xTick) {
      getChartDescriptor().getCoordDescriptor().setXAxisTick(xTick);
   }

   /**
    * Check if the x axis tick.
    */
   public boolean isXAxisTick() {
      return getChartDescriptor().getCoordDescriptor().isXAxisTick();
   }

   /**
    * Set the y axis tick flag.
    */
   public void setYAxisTick(boolean yTick) {
      getChartDescriptor().getCoordDescriptor().setYAxisTick(yTick);
   }

   /**
    * Check if the y axis tick.
    */
   public boolean isYAxisTick() {
      return getChartDescriptor().getCoordDescriptor().isYAxisTick();
   }

   /**
    * Set the y2 axis tick flag.
    */
   public void setY2AxisTick(boolean y2Tick) {
      getChartDescriptor().getCoordDescriptor().setSecondaryYAxisTick(y2Tick);
   }

   /**
    * Check if the y2 axis tick.
    */
   public boolean isY2AxisTick() {
      return getChartDescriptor().getCoordDescriptor().isSecondaryYAxisTick();
   }

   /**
    * Set the datum of x axis label.
    */
   public void setXAxisLabelAt(Number datum) {
      getChartDescriptor().getCoordDescriptor().setXAxisLabelAt(datum);
   }

   /**
    * Get the datum of x axis label.
    */
   public Number getXAxisLabelAt() {
      return getChartDescriptor().getCoordDescriptor().getXAxisLabelAt();
   }

   /**
    * Set the dataset label format.
    */
   public void setDatasetLabelFormat(Format format) {
      getChartDescriptor().setDatasetLabelFormat(format);
   }

   /**
    * Get the dataset label format.
    */
   public Format getDatasetLabelFormat() {
      return getChartDescriptor().getDatasetLabelFormat();
   }

   /**
    * Set the datum of y axis label. Not supported, ignored.
    */
   public void setYAxisLabelAt(Number datum) {
   }

   /**
    * Get the datum of y axis label. Not supported, always null.
    */
   public Number getYAxisLabelAt() {
      return null;
   }

   /**
    * Set the value label offset.
    */
   public void setValueLabelOffset(int offset) {
      getChartDescriptor().getPlotDescriptor().setValueLabelOffset(offset);
   }

   /**
    * Get the value label offset.
    */
   public int getValueLabelOffset() {
      return getChartDescriptor().getPlotDescriptor().getValueLabelOffset();
   }

   /**
    * Set the Y axis title rotation.
    */
   public void setYTitleRotation(double rotation) {
      getChartDescriptor().setYTitleRotation(rotation);
   }

   /**
    * Get the Y axis title rotation.
    */
   public double getYTitleRotation() {
      return getChartDescriptor().getYTitleRotation();
   }

   /**
    * Set the X axis title rotation.
    */
   public void setXTitleRotation(double rotation) {
      getChartDescriptor().setXTitleRotation(rotation);
   }

   /**
    * Get the X axis title rotation.
    */
   public double getXTitleRotation() {
      return getChartDescriptor().getXTitleRotation();
   }

   /**
    * Set the X datum.
    */
   public void setXAxisAt(Number datum) {
      getChartDescriptor().getCoordDescriptor().setXAxisAt(datum);
   }

   /**
    * Get the X datum.
    */
   public Number getXAxisAt() {
      return getChartDescriptor().getCoordDescriptor().getXAxisAt();
   }

   /**
    * Set x axis tick at the bottom of the plot area.
    */
   public void setXAxisBottom(boolean bottom) {
      getChartDescriptor().getCoordDescriptor().setXAxisBottom(bottom);
   }

   /**
    * Check if x axis tick at the bottom of the plot area.
    */
   public boolean isXAxisBottom() {
      return getChartDescriptor().getCoordDescriptor().isXAxisBottom();
   }

   /**
    * Set the x axis left offset.
    */
   public void setXAxisLeftGap(float gap) {
      getChartDescriptor().getCoordDescriptor().setXAxisLeftGap(gap);
   }

   /**
    * Get the x axis left offset.
    */
   public float getXAxisLeftGap() {
      return getChartDescriptor().getCoordDescriptor().getXAxisLeftGap();
   }

   /**
    * Set the x axis right offset.
    */
   public void setXAxisRightGap(float gap) {
      getChartDescriptor().getCoordDescriptor().setXAxisRightGap(gap);
   }

   /**
    * Get the x axis right offset.
    */
   public float getXAxisRightGap() {
      return getChartDescriptor().getCoordDescriptor().getXAxisRightGap();
   }

   /**
    * Get the pie border line style.
    */
   public int getPieBorderLineStyle() {
      return getChartDescriptor().getPlotDescriptor().getPieBorderLineStyle();
   }

   /**
    * Set the pie border line style.
    */
   public void setPieBorderLineStyle(int style) {
      getChartDescriptor().getPlotDescriptor().setPieBorderLineStyle(style);
   }

   /**
    * Set the pie border color.
    */
   public void setPieBorderColor(Color color) {
      getChartDescriptor().getPlotDescriptor().setPieBorderColor(color);
   }

   /**
    * Get the pie border color.
    */
   public Color getPieBorderColor() {
      return getChartDescriptor().getPlotDescriptor().getPieBorderColor();
   }

   /**
    * Set the label at the bottom of the X axis. This is valid only when
    * the axis is at the top (using setXAxisBottom).
    */
   public void setXAxisLabelBottom(boolean marker) {
      getChartDescriptor().getCoordDescriptor().setXAxisLabelBottom(marker);
   }

   /**
    * Check if the label at the bottom of the X axis.
    */
   public boolean isXAxisLabelBottom() {
      return getChartDescriptor().getCoordDescriptor().isXAxisLabelBottom();
   }

   /**
    * Set the gap between each distributed bar in a group.
    */
   public void setGroupBarGap(int gap) {
      getChartDescriptor().getPlotDescriptor().setGroupBarGap(gap);
   }

   /**
    * Get the gap between each distributed bar in a group.
    */
   public int getGroupBarGap() {
      return getChartDescriptor().getPlotDescriptor().getGroupBarGap();
   }

   /**
    * Set plot area border.
    */
   public void setPlotAreaBorder(boolean border) {
      getChartDescriptor().getPlotDescriptor().setPlotAreaBorder(border);
   }

   /**
    * Get plot area border.
    */
   public boolean isPlotAreaBorder() {
      return getChartDescriptor().getPlotDescriptor().isPlotAreaBorder();
   }

   /**
    * Set to show percentage.
    */
   public void setShowPercentage(boolean showPercentage) {
      getChartDescriptor().getPlotDescriptor().setShowPercentage(showPercentage);
   }

   /**
    * Get to show percentage.
    */
   public boolean isShowPercentage() {
      return getChartDescriptor().getPlotDescriptor().isShowPercentage();
   }

   /**
    * Set the secondary y label rotation.
    */
   public void setSecondaryYLabelRotation(double angle) {
      getChartDescriptor().getCoordDescriptor().setSecondaryYLabelRotation(angle);
   }

   /**
    * Get the secondary y label rotation.
    */
   public double getSecondaryYLabelRotation() {
      return getChartDescriptor().getCoordDescriptor().getSecondaryYLabelRotation();
   }

   /**
    * Set the secondary y title rotation.
    */
   public void setSecondaryYTitleRotation(double angle) {
      getChartDescriptor().setSecondaryYTitleRotation(angle);
   }

   /**
    * Get the secondary y title rotation.
    */
   public double getSecondaryYTitleRotation() {
      return getChartDescriptor().getSecondaryYTitleRotation();
   }

   /**
    * Get the key of the text(title, labels, etc).
    */
   public String getTextID(int idx) {
      // Valid indexes run from 0 to 2. One at or past the array length is logged and yields null.
      if(idx >= textID.length) {
         ReportLog.print("Error: title type does not exist", ReportLog.WARNING);
         return null;
      }

      return textID[idx];
   }

   /**
    * Set the key of the text(title, labels, etc).
    */
   public void setTextID(int idx, String id) {
      // An index at or past the array length is logged and ignored, leaving the keys unchanged.
      if(idx >= textID.length) {
         ReportLog.print("Error: title type does not exist", ReportLog.WARNING);
         return;
      }

      textID[idx] = id;
   }

   /**
    * Get the key of all text(title, labels, etc).
    */
   public String[] getTextIDs() {
      // The element's own array is returned, so writes through it change this element's keys.
      return textID;
   }

   /**
    * Set the key of all text(title, labels, etc).
    */
   public void setTextIDs(String[] ids) {
      // Entries beyond the third are each logged and skipped.
      for(int i = 0; i < ids.length; i++) {
         setTextID(i, ids[i]);
      }
   }

   /**
    * Create painter for the chart.
    * @param chart the chart lens
    * @param elem the chart element
    * @param info the chart info
    * @return chart painter
    */
   public ChartPainter createPainter(ChartLens chart, ReportElement elem,
                                     ChartDescriptor info) {
      // support customized chart painter
      String painter = ReportEnv.getProperty("stylereport.chart.painter");

      // A class named in this property replaces the built-in painter. It needs a public
      // constructor taking (ChartLens, ReportElement, ChartDescriptor). Any failure is logged, and
      // the built-in painters below are used.
      if(painter != null) {
         try {
            Constructor ctr = Class.forName(painter)
               .getConstructor(new Class[] {ChartLens.class, ReportElement.class, ChartDescriptor.class});

            if(ctr != null) {
               return (ChartPainter) ctr
                  .newInstance(new Object[] {chart, elem, info});
            }
            else {
               ReportLog.print("ChartPainter must have a constructor with following parameters: ChartLens, ReportElement, ChartDescriptor", ReportLog.WARNING);
            }
         }
         catch(Exception ex) {
            ReportLog.print(ex, ReportLog.WARNING);
         }
      }

      // Only the exact value "true" selects the older painter.
      if(ReportEnv.getProperty("chart.painter.old", "false").equals("true")) {
         return new ChartPainter50(chart, elem, info);
      }

      // elem must be a ChartElement here, or the cast throws ClassCastException.
      return new ChartPainter(chart, (ChartElement) elem, info);
   }

   /**
    * Print the element on the page on (x, y).
    */
   @Override
   public boolean print(StylePage current, ReportSheet report) {
      // The painter is rebuilt on every print, so the output uses the current chart lens and
      // descriptor.
      this.setPainter(createPainter(getChart(), this, getChartDescriptor()));
      return super.print(current, report);
   }

   /**
    * Create a paintable object. Subclass can customize the paintable.
    */
   @Override
   protected PainterPaintable createPaintable(float x, float y, float xs, float ys,
                                      Dimension size, int vsize,
                                      int hsize, ReportElement elem,
                                      Painter p, int page_num,
                                      int page_dimension, int alignment)
   {
      // Chart elements are laid out through a chart-specific paintable.
      return new ChartPainterPaintable(x, y, xs, ys, size, vsize, hsize, elem, p,
         page_num, page_dimension, alignment);
   }

   /**
    * Three text keys are kept. Indexes beyond 2 are rejected by the accessors.
    */
   private String[] textID = new String[3];// chart text
   protected ChartLens chart;
   /**
    * Transient fields are skipped by Java serialization. After deserialization they are null until
    * data is bound again.
    */
   private transient TableLens table;    // unbinded, unfiltered table
   private transient TableLens toptable; // filtered table
   private transient ChartLens topchart; // secondary chart, filtered
   private transient TableLens filterbase; // table with BindingInfo applied
   /**
    * New charts are embedded unless setEmbedded(false) is called.
    */
   private boolean embed = true; // embedded chart (fixed element)
   // location of the background image
   private ImageLocation bgImage = null;
}
