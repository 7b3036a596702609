package fendato.sree.composer.info;

import fendato.report.chart.ChartDescriptor;
import fendato.report.ChartLens;
import fendato.report.ReportElement;
import fendato.report.internal.ChartXElement;
import fendato.report.internal.binding.AbstractSummaryAttr;
import fendato.report.internal.binding.ChartOptionInfo;
import fendato.report.internal.binding.ChartSummaryAttr;
import fendato.report.internal.binding.ChartSummaryInfo;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.lens.AttributeChartLens;

import java.awt.Font;
import java.text.Format;

/**
 * ChartInfo contains the chart related composing information,
 * such as titles, fonts, grid styles, colors, styles, label rotations,
 * scaling and formats of the axes, and the legend settings. It also keeps
 * the chart summary information.
 */
public class ChartInfo extends TableGroupableInfo {
	/**
	 * Constructor
	 */
	public ChartInfo() {
		super();
	}

	/**
	 * Copies the composing settings from a chart element. elem must be a ChartXElement and its
	 * chart must be an AttributeChartLens, or the casts fail. The chart summary fields are read
	 * only when both the summary info and its option info are present; otherwise they stay null
	 * and rowMajor stays false.
	 */
	public ChartInfo(ReportElement elem) {
		super(elem);

		ChartXElement chartX = (ChartXElement) elem;
		ChartDescriptor desc = chartX.getChartDescriptor();
		this.chartDescriptor = desc;
		setValueFormat(desc.getPlotDescriptor().getValueFormat());
		setLegendBorder(desc.getLegendBorder());
		setLegendPosition(chartX.getLegendPosition());
		// This sets the single chart style, not one of the per-index styles filled below.
		setStyle(chartX.getStyle());
		setHorizontalGridStyle(chartX.getGridStyle());
		setVerticalGridStyle(desc.getPlotDescriptor().getVerticalGridStyle());

		setShowValue(chartX.isShowValue());
		setShowPercentage(chartX.isShowPercentage());
		setXTitle(chartX.getXTitle());
		setTitleFont(chartX.getFont());
		// no x label rotation set (automatic) reads as 0
		Number xrot = desc.getCoordDescriptor().getXLabelRotation();
		setXLabelRotation(xrot == null ? 0 : xrot.doubleValue());
		setYTitle(chartX.getYTitle());
		setYLabelRotation(desc.getCoordDescriptor().getYLabelRotation());
		setYTitleRotation(desc.getYTitleRotation());
		setYAxisFormat(desc.getCoordDescriptor().getYAxisFormat());

		setMinimum(chartX.getMinimum());
		setMaximum(chartX.getMaximum());
		setIncrement(chartX.getIncrement());
		setMinorIncrement(chartX.getMinorIncrement());
		setLogarithmicYScale(desc.getCoordDescriptor().isLogarithmicYScale());

		setSecondaryYTitle(desc.getSecondaryYTitle());
		setFirstDatasetOfSecondaryAxis(desc.getCoordDescriptor().getFirstDatasetOfSecondaryAxis());
		setSecondaryYAxisFormat(desc.getCoordDescriptor().getSecondaryYAxisFormat());
		setSecondaryMinimum(desc.getCoordDescriptor().getSecondaryMinimum());
		setSecondaryMaximum(desc.getCoordDescriptor().getSecondaryMaximum());
		setSecondaryIncrement(desc.getCoordDescriptor().getSecondaryIncrement());
		setSecondaryMinorIncrement(desc.getCoordDescriptor().getSecondaryMinorIncrement());
		setSecondaryLogarithmicYScale(desc.getCoordDescriptor().isSecondaryLogarithmicYScale());

		this.chart = chartX.getChart();

		// All 6 per-index style slots are filled.
		for (int i = 0; i < 6; i++)
			setStyle(i, ((AttributeChartLens) chart).getStyle(i));

		// Only the first 10 of the 12 color slots are copied, so slots 10 and 11 stay null unless
		// they are set later.
		for (int i = 0; i < 10; i++)
			setColor(i, ((AttributeChartLens) chart).getColor(i));

		SummaryInfo holder = chartX.getSummaryInfo();

		if (holder != null) {
			ChartOptionInfo optionInfo = (ChartOptionInfo) holder
					.getOptionInfo();

			if (optionInfo != null) {
				this.labelCol = optionInfo.getLabelColumn();
				this.datasetLabelCol = optionInfo.getDatasetLabelColumn();
				this.summaryCol = optionInfo.getSummaryColumn();
				setLabelDateFormat(optionInfo.getLabelDateFormat());
				setDatasetLabelDateFormat(optionInfo.getDatasetLabelDateFormat());
				setRowMajor(optionInfo.isRowMajor());
			}
		}
	}

	public void setValueFormat(Format fmt) {
		this.valueFmt = fmt;
	}

	public Format getValueFormat() {
		return this.valueFmt;
	}

	public void setSecondaryYAxisFormat(Format fmt) {
		this.yFmt2 = fmt;
	}

	public Format getSecondaryYAxisFormat() {
		return this.yFmt2;
	}

	public void setYAxisFormat(Format fmt) {
		this.yFmt = fmt;
	}

	public Format getYAxisFormat() {
		return this.yFmt;
	}

	/**
	 * Indices of 12 or more return null rather than wrapping around. A negative index fails on the
	 * array access.
	 */
	public Object getColor(int idx) {
		return idx < colors.length ? colors[idx % colors.length] : null;
	}

	/**
	 * Indices of 12 or more are ignored.
	 */
	public void setColor(int idx, Object color) {
		if (idx < colors.length) {
			colors[idx] = color;
		}
	}

	/**
	 * Indices of 6 or more read as style 0.
	 */
	public int getStyle(int idx) {
		return idx < styles.length ? styles[idx % styles.length] : 0;
	}

	/**
	 * Indices of 6 or more are ignored.
	 */
	public void setStyle(int idx, int value) {
		if (idx < styles.length) {
			styles[idx] = value;
		}
	}

	/**
	 * Get the first dataset of the secondary axis.
	 */
	public int getFirstDatasetOfSecondaryAxis() {
		return secondary;
	}

	/**
	 * Set the first dataset of the secondary axis.
	 */
	public void setFirstDatasetOfSecondaryAxis(int secondary) {
		this.secondary = secondary;
	}

	public int getLegendBorder() {
		return legendBorder;
	}

	public void setLegendBorder(int legendBorder) {
		this.legendBorder = legendBorder;
	}

	public void setYLabelRotation(double angle) {
		this.yAngle = angle;
	}

	public double getYLabelRotation() {
		return this.yAngle;
	}

	public void setXLabelRotation(double angle) {
		this.xAngle = angle;
	}

	public double getXLabelRotation() {
		return this.xAngle;
	}

	/**
	 * This is the single chart style, kept apart from the per-index styles.
	 */
	public int getStyle() {
		return style;
	}

	public void setStyle(int style) {
		this.style = style;
	}

	/**
	 * Set the secondary logarithmic scaling is on or off.
	 */
	public void setSecondaryLogarithmicYScale(boolean logY2) {
		this.logY2 = logY2;
	}

	/**
	 * Get the secondary logarithmic scaling is on or off.
	 */
	public boolean isSecondaryLogarithmicYScale() {
		return logY2;
	}

	/**
	 * Get the maximum value of the secondary y axis.
	 */
	public Number getSecondaryMaximum() {
		return secondYMax;
	}

	/**
	 * Set the maximum value of the secondary y axis.
	 */
	public void setSecondaryMaximum(Number max) {
		this.secondYMax = max;
	}

	/**
	 * Get the minimum value of the secondary y axis.
	 */
	public Number getSecondaryMinimum() {
		return secondYMin;
	}

	/**
	 * Set the minimum value of the secondary y axis.
	 */
	public void setSecondaryMinimum(Number min) {
		this.secondYMin = min;
	}

	/**
	 * Get the tick marker interval of the secondary y axis.
	 */
	public Number getSecondaryIncrement() {
		return secondYincr;
	}

	/**
	 * Set the tick marker interval of the secondary y axis.
	 */
	public void setSecondaryIncrement(Number incr) {
		this.secondYincr = incr;
	}

	/**
	 * Get the interval of grid lines on the secondary y axis.
	 */
	public Number getSecondaryMinorIncrement() {
		return secondYMincr;
	}

	/**
	 * Set the interval of grid lines on the secondary y axis.
	 */
	public void setSecondaryMinorIncrement(Number minc) {
		this.secondYMincr = minc;
	}

	/**
	 * Get the title of secondary Y axis.
	 * 
	 * @return the specified Y axis title.
	 */
	public String getSecondaryYTitle() {
		return this.secondYTitle;
	}

	/**
	 * Set the title of secondary Y axis.
	 * 
	 * @param title
	 *            the specified Y axis title.
	 */
	public void setSecondaryYTitle(String title) {
		this.secondYTitle = title;
	}

	public Number getXMaximum() {
		return xmax;
	}

	public void setXMaximum(Number max) {
		this.xmax = max;
	}

	public Number getXMinimum() {
		return xmin;
	}

	public void setXMinimum(Number min) {
		this.xmin = min;
	}

	public Number getXIncrement() {
		return xincr;
	}

	public void setXIncrement(Number incr) {
		this.xincr = incr;
	}

	public String getXTitle() {
		return xTitle;
	}

	public void setXTitle(String xTitle) {
		this.xTitle = xTitle;
	}

	public Font getTitleFont() {
		return tFont;
	}

	public void setTitleFont(Font font) {
		this.tFont = font;
	}

	public Number getXMinorIncrement() {
		return xmincr;
	}

	public void setXMinorIncrement(Number mincr) {
		this.xmincr = mincr;
	}

	public void setYTitleRotation(double angle) {
		this.yTitleRotation = angle;
	}

	public double getYTitleRotation() {
		return this.yTitleRotation;
	}

	public String getYTitle() {
		return yTitle;
	}

	public void setYTitle(String yTitle) {
		this.yTitle = yTitle;
	}

	public Number getMaximum() {
		return max;
	}

	public void setMaximum(Number max) {
		this.max = max;
	}

	public Number getMinimum() {
		return min;
	}

	public void setMinimum(Number min) {
		this.min = min;
	}

	public Number getIncrement() {
		return incr;
	}

	public void setIncrement(Number incr) {
		this.incr = incr;
	}

	public Number getMinorIncrement() {
		return mincr;
	}

	public void setMinorIncrement(Number mincr) {
		this.mincr = mincr;
	}

	public boolean isLogarithmicYScale() {
		return logY;
	}

	public void setLogarithmicYScale(boolean y) {
		logY = y;
	}

	public boolean isShowValue() {
		return this.isShowValue;
	}

	public void setShowValue(boolean show) {
		this.isShowValue = show;
	}

	public boolean isShowPercentage() {
		return this.isShowPercentage;
	}

	public void setShowPercentage(boolean show) {
		this.isShowPercentage = show;
	}

	/**
	 * Get the position of legend.
	 * 
	 * @return the legend position.
	 */
	public int getLegendPosition() {
		return this.lpos;
	}

	/**
	 * Set the position of legend.
	 * 
	 * @param pos
	 *            the specified position of legend.
	 */
	public void setLegendPosition(int pos) {
		this.lpos = pos;
	}

	public int getVerticalGridStyle() {
		return this.vgrid;
	}

	public void setVerticalGridStyle(int grid) {
		this.vgrid = grid;
	}

	public int getHorizontalGridStyle() {
		return this.hgrid;
	}

	public void setHorizontalGridStyle(int grid) {
		this.hgrid = grid;
	}
	
	public ChartLens getChart() {
		return this.chart;
	}

	public void setChart(ChartLens chart) {
		this.chart = chart;
	}

	public ChartDescriptor getChartDescriptor() {
		return chartDescriptor;
	}

	public void setChartDescriptor(ChartDescriptor desc) {
		this.chartDescriptor = desc;
	}

	/**
	 * Get the label column name.
	 */
	public String getLabelColumn() {
		return labelCol;
	}

	/**
	 * Get the dataset label column name.
	 */
	public String getDatasetLabelColumn() {
		return datasetLabelCol;
	}

	/**
	 * Get the summary column header.
	 */
	public String getSummaryColumn() {
		return summaryCol;
	}

	/**
	 * Writes the column names into the chart option info of the filter attr holder, not into this
	 * object's fields. getLabelColumn and the related getters therefore keep returning the values
	 * read at construction. Nothing is written when the summary info is not a ChartSummaryInfo,
	 * although the lookup may still add a ChartSummaryAttr to the holder.
	 */
	public void setDatasetColumns(String labelCol, String datasetLabelCol, String summaryCol) {
		SummaryInfo holder = getSummaryInfo();

		if (holder instanceof ChartSummaryInfo) {
			ChartOptionInfo optionInfo = (ChartOptionInfo) ((ChartSummaryInfo) holder).getOptionInfo();
			optionInfo.setLabelColumn(labelCol);
			optionInfo.setDatasetLabelColumn(datasetLabelCol);
			optionInfo.setSummaryColumn(summaryCol);
		}
	}

	/**
	 * Get the date format of label column.
	 */
	public String getLabelDateFormat() {
		return labelDateFormat;
	}

	/**
	 * Set the label column date format style.
	 */
	public void setLabelDateFormat(String labelDateFormat) {
		this.labelDateFormat = labelDateFormat;
	}

	/**
	 * Get the date format of dataset label column.
	 */
	public String getDatasetLabelDateFormat() {
		return datasetLabelDateFormat;
	}

	/**
	 * Set the dataset label column date format style.
	 */
	public void setDatasetLabelDateFormat(String datasetLabelDateFormat) {
		this.datasetLabelDateFormat = datasetLabelDateFormat;
	}

	/**
	 * Check whether use row major for the data.
	 */
	public boolean isRowMajor() {
		return rowMajor;
	}

	/**
	 * Set whether use row major for the data.
	 */
	public void setRowMajor(boolean rowMajor) {
		this.rowMajor = rowMajor;
	}

	public void setOptions() {

	}

	/**
	 * Get the chart summary info, adding a chart summary attr to the
	 * filter attr holder if there is none yet.
	 */
	protected SummaryInfo getSummaryInfo() {
		// The attr is looked up by ChartSummaryAttr.name(), and whatever is found must be a
		// ChartSummaryAttr.
		AbstractSummaryAttr attr = (ChartSummaryAttr) getFilterAttrHolder().getFilterAttr(ChartSummaryAttr.name());

		if (attr == null) {
			// It is added to the holder, so later calls find the same attr and its summary info.
			attr = new ChartSummaryAttr();
			getFilterAttrHolder().add(attr);
		}

		return attr.getSummaryInfo();
	}

	protected ChartLens chart;
	protected ChartDescriptor chartDescriptor;
	/**
	 * There are 12 color slots and 6 style slots. The indexed accessors check bounds against these
	 * lengths.
	 */
	protected Object[] colors = new Object[12];
	protected int[] styles = new int[6];
	protected int style = 0;
	protected int legendBorder = 0;
	protected double yAngle = 0;
	protected double xAngle = 0;
	protected int secondary;
	protected Number secondYMax, secondYMin, secondYincr, secondYMincr;
	/**
	 * The constructor fills max, min, incr and mincr. The x-axis values stay null until their
	 * setters are called.
	 */
	protected Number max, min, incr, mincr, xmax, xmin, xincr, xmincr;
	protected double yTitleRotation;
	protected String secondYTitle = null;
	protected String yTitle = null;
	protected String xTitle = null;
	protected Font tFont = null;
	protected Format yFmt2, valueFmt,yFmt;
	protected boolean isShowValue = false;
	protected boolean isShowPercentage = false;
	protected boolean logY = false;
	protected boolean logY2 = false;
	protected int lpos, vgrid, hgrid;

	// for chart summary infromation
	private String labelCol; // label column name
	/**
	 * These fields are set only by the constructor, from the chart option info; setDatasetColumns
	 * does not update them.
	 */
	private String datasetLabelCol; // dataset label column name
	private String summaryCol; // summary column header
	private String labelDateFormat; // label column date format
	private String datasetLabelDateFormat; // dataset label column date format
	private boolean rowMajor; // whether the data is row major
}
