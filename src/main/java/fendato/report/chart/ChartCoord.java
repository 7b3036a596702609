package fendato.report.chart;

import fendato.report.ChartLens;
import fendato.report.ChartPainter;
import fendato.report.ReportLog;
import fendato.report.chart.coord.ScalarCoord;
import fendato.report.chart.internal.ChartBase;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.ScalarCoordRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;
import fendato.report.internal.StyleCore;
import fendato.uql.util.XUtil;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.lang.reflect.Array;
import java.text.DateFormat;
import java.text.Format;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Base class for chart coordinates.
 *
 * @hidden
 */
public abstract class ChartCoord extends ChartBase
{
	/**
	 * Initialize object.
	 */
	public void init() {
		// Renderers are built once, on the first call with a lens; a later setChartLens does not
		// rebuild them.
		ChartLens lens = getChartLens();

		if (renderers == null && lens != null) {
			renderers = new ChartRenderer[lens.getDatasetCount()];

			ChartRenderer renderer;

			// Neighbouring datasets with the same style share one renderer instance, which lets
			// that renderer draw them together as one run.
			for (int idx = 0; idx < renderers.length; idx++) {
				// if two contiguous datasets have the same style, reuse the
				// previous renderer
				renderer = (idx == 0 || descriptor == null ||
					descriptor.getChartStyle(idx) != descriptor.getChartStyle(idx-1)) ?
					ChartFactory.createChartRenderer(lens, getChartPainter(), descriptor, idx) :
					renderers[idx-1];

				if (renderer instanceof ScalarCoordRenderer) {
					((ScalarCoordRenderer) renderer).setVisibleDatapoints(
						getVisibleDatapoints());
				}

				renderers[idx] = renderer;
			}
		}
	}

	/**
	 * Get the <tt>ChartLens</tt> this coordinator is associated with.
	 */
	public ChartLens getChartLens() {
		return lens;
	}

	/**
	 * Set the <tt>ChartLens</tt> to use.
	 */
	public void setChartLens(ChartLens lens) {
		this.lens = lens;
	}

	/**
	 * Get the descriptor.
	 */
	public final ChartDescriptor getChartDescriptor() {
		return descriptor;
	}

	/**
	 * Set the descriptor.
	 */
	public final void setChartDescriptor(ChartDescriptor descriptor) {
		this.descriptor = descriptor;
	}

	/**
	 * Get the coordinate descriptor.
	 */
	public final CoordDescriptor getCoordDescriptor() {
		return descriptor.getCoordDescriptor();
	}

	/**
	 * Get the plot descriptor.
	 */
	public final PlotDescriptor getPlotDescriptor() {
		return descriptor.getPlotDescriptor();
	}

	/**
	 * Get the bounds of this coordinator area.
	 */
	public final Rectangle getBounds() {
		return bounds;
	}

	/**
	 * Set the bounds.
	 */
	public final void setBounds(Rectangle bounds) {
		this.bounds = bounds;
	}

	/**
	 * Paint into the specified <tt>Graphics</tt> object.
	 */
	public void paint(Graphics g) {
		layout();

		// render axes before plot so that plot is over axes
		paintAxes(g, true);

		ChartLens lens = getChartLens();

		// A negative dataset count paints only the over-plot axes and draws no datasets.
		if (lens.getDatasetCount() < 0) {
			paintAxes(g, false);

			return;
		}

		// keep track of which datasets are rendered
		boolean[] rendered = new boolean[lens.getDatasetCount()];

		// keep track of which plotarea chart styles are rendered
		HashSet rendered_styles = new HashSet();

		// render these styles first so the other chart types are drawn on top of them
		if (ChartConfig.areStylesCompatible(descriptor.getChartStyle(), 15))
		{
			// Each pass advances by the index renderPlotArea returns, so one renderer can consume
			// a run of datasets; a renderer whose paint returns its start index would keep this
			// loop from ever ending.
			for (int i = 0; i < lens.getDatasetCount(); )
			{
				int style = descriptor.getChartStyle(i);
				if ((style == 15 || style == 16) && !rendered[i])
				{
					checkStyle(rendered_styles, style, i);
					i = renderPlotArea(g, i, rendered);
				}
				else {
					i++;
				}
			}

			for (int i = 0; i < lens.getDatasetCount(); )
			{
				int style = descriptor.getChartStyle(i);
				if ((style == 1 ||
					style == 5 ||
					style == 3 ||
					style == 7 ||
					style == 6) && !rendered[i])
				{
					checkStyle(rendered_styles, style, i);
					i = renderPlotArea(g, i, rendered);
				}
				else {
					i++;
				}
			}
		}

		if (ChartConfig.areStylesCompatible(descriptor.getChartStyle(), 2))
		{
			for (int i = 0; i < lens.getDatasetCount(); )
			{
				int style = descriptor.getChartStyle(i);
				if ((style == 2 || style == 4) && !rendered[i])
				{
					checkStyle(rendered_styles, style, i);
					i = renderPlotArea(g, i, rendered);
				}
				else {
					i++;
				}
			}
		}

		// render the remaining chart styles
		for (int i = 0; i < lens.getDatasetCount(); ) {
			if (rendered[i]) {
				i++;
				continue;
			}

			int style = descriptor.getChartStyle(i);

			if (ChartConfig.areStylesCompatible(descriptor.getChartStyle(),
												style))
			{
				checkStyle(rendered_styles, style, i);
				i = renderPlotArea(g, i, rendered);
			}
			else
			{
				// Styles incompatible with the chart's main style are logged and skipped, and
				// their datasets stay unrendered.
				ReportLog.print(ChartConfig.getDisplayName(descriptor.getChartStyle()) +
					" and " + ChartConfig.getDisplayName(descriptor.getChartStyle(i)) +
					" charts cannot be rendered together.", ReportLog.ERROR);
				i++;
			}
		}

		// render x and y axis after other chart types to make sure they
		// are over the other chart types
		paintAxes(g, false);
	}

	/**
	 * Perform some checkings.
	 */
	private void checkStyle(HashSet rendered_styles, int style, int idx) {
		ChartLens lens = getChartLens();

		if (!rendered_styles.add(new Integer(style))) {
			ReportLog.print(ChartConfig.getDisplayName(style) + " " +
				"datasets should be contiguous; chart may be rendered incorrectly",
				ReportLog.ERROR);
		}

		// chart style supports secondary axis?
		int y2st = getCoordDescriptor().getFirstDatasetOfSecondaryAxis();
		int ds_count = ChartUtil.getDatasetCount(idx, lens, descriptor);

		if (style == 27 ||
			style == 28 ||
			style == 29 ||
			ChartConfig.isStack(style))
		{
			// executed if the dataset for this chart style uses the secondary axis
			if (y2st >= 0 && idx >= y2st) {
				ReportLog.print("\"" +
					ChartConfig.getDisplayName(style) + "\"" +
					" charts cannot make use of a secondary axis - " +
					"chart may be rendered incorrectly.", ReportLog.ERROR);
			}
		}

		// Warns when the secondary axis starts inside this run at a point that is not a whole
		// number of three-dataset groups from the run start. Example: run start 2, six datasets,
		// secondary start 5 gives 3 % 3 == 0 and no warning, while start 4 gives 2 and warns.
		if (style == 17 && y2st > idx &&
			y2st <= idx + ds_count - 1 && ((y2st - idx) % 3) != 0)
		{
			ReportLog.print("Warning: Stock chart requires a series of three datasets " +
				"(low price, high price, close price); series cannot be split " +
				"between primary and secondary axes - chart may be rendered incorrectly.",
				ReportLog.ERROR);
		}

		if ((ChartConfig.isStack(style) || style == 29 ||
			style == 30) && (getCoordDescriptor().getXAxisAt() != null &&
			getCoordDescriptor().getXAxisAt().doubleValue() != 0))
		{
			ReportLog.print("X Axis must be set to zero for \"" +
				ChartConfig.getDisplayName(style) + "\" dataset - chart " +
				"may be rendered incorrectly.", ReportLog.ERROR);
		}
	}

	/**
	 * Renders plot area for specified index, and marks the rendered[] array
	 * so all the datasets that fall within a certain range are marked as
	 * rendered.
	 *
	 * @return the index following the last dataset that was just rendered
	 */
	private int renderPlotArea(Graphics g, int idx, boolean[] rendered) {
		int first = idx; // store first dataset of this series

		// Copied because the origin is zeroed below, which must not alter the rectangle
		// getClientBounds returns.
		Rectangle r = new Rectangle(getClientBounds());
		ChartRenderer renderer = renderers[idx];

		renderer.setShapeContainer(getShapeContainer());
		renderer.setCoordTranslator(getCoordTranslator());

		if (renderer instanceof ScalarCoordRenderer) {
			((ScalarCoordRenderer) renderer).setVisibleDatapoints(
				getVisibleDatapoints());
		}

		// Works on a child Graphics so the translate and clip stay local to this dataset run and
		// are dropped by dispose.
		g = g.create();
		g.translate(r.x, r.y);
		int wx = r.x;
		int wy = r.y;

		int depth = 0;
		// The shape container is moved to the same origin as the graphics and must be moved back
		// by the same amount after painting, or every later run's shapes would be offset.
		getShapeContainer().translate(wx, wy);	// starting pos

		r.x = 0;
		r.y = 0;

		renderer.setBounds(r);
		renderer.setYOrigin(getYOrigin());

		if (this instanceof ScalarCoord) {
			depth = (getCoordTranslator().getDepth() >= 0) ?
				getCoordTranslator().getDepth() : 0;
		}

		// The clip reaches up by the depth of ScalarCoord charts and 100 pixels past the right
		// edge. r.y is zero here, so the height is r.height plus depth.
		g.clipRect(0, 0 - depth, r.width + 100,
				   r.y + r.height + depth);

		// The returned index is one past the last dataset this renderer drew.
		idx = renderer.paint(g, idx);
		getShapeContainer().translate(-1*wx, -1*wy);	// reset position
		g.dispose();

		// mark rendered datasets as rendered
		for (int i = first; i < idx; i++) {
			rendered[i] = true;
		}

		return idx;
	}

	/**
	 * For scalar coords, there can be a range of datasets visible.
	 * Get the number of datasets that should be shown for this
	 * aggregate coordinate.
	 */
	protected int getVisibleDatapoints() {
		return getChartLens().getDatasetCount();
	}

	/**
	 * Set the <tt>ShapeContainer</tt> for collecting shapes.
	 */
	public final void setShapeContainer(ShapeContainer shapes) {
		this.shapes = shapes;
	}

	/**
	 * Get the <tt>ShapeContainer</tt>.
	 */
	public final ShapeContainer getShapeContainer() {
		return shapes;
	}

	/**
	 * Layout components. This method is invoked before paint is called.
	 */
	protected abstract void layout();

	/**
	 * Paint axis lines and labels.
	 */
	protected abstract void paintAxes(Graphics g);

	/**
	 * Get the <tt>CoordTranslator</tt> from this chart coordinate.
	 */
	protected abstract CoordTranslator getCoordTranslator() throws IllegalStateException;

	/**
	 * Check if the renderer is supported by this chart coordinate.
	 */
	protected abstract boolean isRendererSupported(ChartRenderer renderer);

	/**
	 * Get the client bounds area.
	 */
	protected abstract Rectangle getClientBounds();

	/**
	 * Check if this chart coordinate is valid.
	 */
	public abstract boolean isValid();

	/**
	 * Get the maximum X value.
	 */
	protected final double getXMax() {
		return xMax;
	}

	/**
	 * Set the maximum X value.
	 */
	protected final void setXMax(double xMax) {
		this.xMax = xMax;
	}

	/**
	 * Get the minimum X value.
	 */
	protected final double getXMin() {
		return xMin;
	}

	/**
	 * Set the minimum X value.
	 */
	protected final void setXMin(double xMin) {
		this.xMin = xMin;
	}

	/**
	 * Get the maximum Y value.
	 */
	protected final double getYMax() {
		return yMax;
	}

	/**
	 * Set the maximum Y value.
	 */
	protected final void setYMax(double yMax) {
		this.yMax = yMax;
	}

	/**
	 * Get the minimum Y value.
	 */
	protected final double getYMin() {
		return yMin;
	}

	/**
	 * Set the minimum Y value.
	 */
	protected final void setYMin(double yMin) {
		this.yMin = yMin;
	}

	/**
	 * Get the maximum secondary Y value.
	 */
	protected final double getSecondaryYMax() {
		return secondaryYMax;
	}

	/**
	 * Set the maximum secondary Y value.
	 */
	protected final void setSecondaryYMax(double secondaryYMax) {
		this.secondaryYMax = secondaryYMax;
	}

	/**
	 * Get the minimum secondary Y value.
	 */
	protected final double getSecondaryYMin() {
		return secondaryYMin;
	}

	/**
	 * Set the minimum secondary Y value.
	 */
	protected final void setSecondaryYMin(double secondaryYMin) {
		this.secondaryYMin = secondaryYMin;
	}

	/**
	 * Returns the index of the last dataset on the primary axis, or -1 when there is none. With 5
	 * datasets: secondary start 3 gives 2, start -1 or 9 gives 4, start 0 gives -1.
	 */
	protected int getLastPrimaryDataset() {
		ChartLens lens = getChartLens();

		// we need to adjust indices to always be the index of the last dataset,
		// not the number of the last dataset + 1
		int lastAxisIndex = getCoordDescriptor().getFirstDatasetOfSecondaryAxis();

		if (lastAxisIndex >= 0) {
			lastAxisIndex = Math.min(lens.getDatasetCount(), lastAxisIndex) - 1;
		}
		else {
			lastAxisIndex = lens.getDatasetCount() - 1;
		}

		return lastAxisIndex;
	}

	/**
	 * Calculate the xMax,xMin,xLogMin and xLogMax data for the current chart
	 * dataset.
	 */
	protected void calculateXRange() {
		CoordDescriptor coord = getCoordDescriptor();

		int lastAxisIndex = getLastPrimaryDataset();

		// no primary axis?
		if (lastAxisIndex < 0) {
			xMax = 1;
			xMin = 0;
			return;
		}
		else {
			xMax = calculateXMax();
			xMin = calculateXMin();
		}

		// if xaxis min and xaxis max are specified, use them
		if (coord.getXMaximum() != null) {
			xMax = coord.getXMaximum().doubleValue();
		}

		if (coord.getXMinimum() != null) {
			xMin = coord.getXMinimum().doubleValue();
		}

		if (coord.isLogarithmicXScale()) {
			if (xMin <= 0) {
				ReportLog.print("Negative values cannot be plotted correctly " +
					"on an axis with a logarithmic scale", ReportLog.WARNING);
			}

			// On a log scale the ends snap outward to powers of ten; a negative minimum becomes
			// minus the next power of ten at or above its magnitude, e.g. -250 gives -1000.
			xMax = getLogValue(xMax, true);

			if (xMin >= 0) {
				xMin = getLogValue(xMin, false);
			}
			else {
				xMin = (int) (-1 * Math.pow(10, Math.ceil(Math.log(Math.abs(xMin)) / Math.log(10))));
			}

			// A log range spans at least 10 units, e.g. 1..5 becomes 1..11.
			if (xMax - xMin < 10) {
				xMax = xMin + 10;
			}

			xLogMax = log(xMax);
			xLogMin = log(xMin);
		}

		// This guard runs whether or not the scale is logarithmic.
		if (xLogMin == xLogMax) {
			xLogMax = xLogMin + 1;
		}

		xMax = (xMax == 0.0) ? 1.0 : xMax;

		// 1% headroom is added only to a calculated maximum.
		if (coord.getXMaximum() == null && xMin != xMax) {
			xMax = xMax * 1.01;
		}
	}

	/**
	 * Initially calculates yMax and yMin based on suggested or computed values.
	 * (Do not rely on getYMin() or get getYMax() to retrieve this data because
	 * it may need to be modified.)
	 */
	protected void calculateBasePrimaryYRange() {
		// calcYMax keeps the unadjusted data maximum for the zero-maximum check in
		// calculatePrimaryYRange.
		yMax = (calcYMax = calculatePrimaryMax());
		yMin = calculatePrimaryMin();

		ChartPainter painter = getChartPainter();

		// The painter remembers the last maximum so the scale stays steady between paints: a
		// smaller maximum is ignored unless it drops below a twentieth of the last one. With a
		// last maximum of 1000, a new 80 keeps 1000 while a new 40 resets it to 40.
		if (painter.getLastYMax() == null ||
			yMax > painter.getLastYMax().doubleValue() ||
			yMax < painter.getLastYMax().doubleValue() / 20)
		{
			painter.setLastYMax(new Double(yMax));
		}
		else {
			yMax = painter.getLastYMax().doubleValue();
		}

		// The remembered minimum only ever moves lower.
		if (painter.getLastYMin() == null ||
			yMin < painter.getLastYMin().doubleValue()) {
			painter.setLastYMin(new Double(yMin));
		}
		else {
			yMin = painter.getLastYMin().doubleValue();
		}

		// when the x axis is at a point other than 0, the max and min
		// need to be modified to fit that point so that they aren't allowed to be
		// less than the x axis value
		CoordDescriptor coord = getCoordDescriptor();

		if (coord.getXAxisAt() != null) {
			double axisat = coord.getXAxisAt().doubleValue();
			yMax = Math.max(yMax, axisat);
			yMin = Math.min(yMin, axisat);
		}

		if (coord.getMaximum() != null) {
			yMax = coord.getMaximum().doubleValue();
		}

		if (coord.getMinimum() != null) {
			// A user minimum above the computed maximum raises the maximum to that minimum.
			yMax = Math.max(coord.getMinimum().doubleValue(), yMax);
		}

		// min/max should always override calculated/suggested values
		if (getCoordDescriptor().getMinimum() != null) {
			yMin = coord.getMinimum().doubleValue();
		}
		else {
			if (coord.isLogarithmicYScale()) {
				// With no user minimum, a log scale over non-negative data starts at 1.
				yMin = (yMin >= 0) ? 1 : Math.min(yMin, yMax / 2);
			}
			else {
				// Padding is an eighth of the span. A positive minimum moves down by it but not
				// below 0, e.g. 500..900 gives a padding of 50 and a minimum of 450; a negative
				// minimum is kept.
				double range = (yMax - yMin == 0 ? 1 : (yMax - yMin) / 8);

				if ((coord.getXAxisAt() == null || yMin != coord.getXAxisAt()
					.doubleValue())) {
					yMin = yMin < 0 ? yMin : Math.max(0, yMin - range);
				}

				if (coord.getXAxisAt() == null || yMax != coord.getXAxisAt()
					.doubleValue()) {
					// A non-positive maximum moves up by the padding but not above 0. Ends equal
					// to the x axis position are left as they are.
					yMax = yMax > 0 ? yMax : Math.min(0, yMax + range);
				}
			}
		}
	}

	/**
	 * Finalizes yMax and yMin and calculates other values based on ranges, such
	 * as yLogMin and yLogMax.
	 */
	protected void calculatePrimaryYRange() {
		CoordDescriptor coord = getCoordDescriptor();
		ChartLens lens = getChartLens();

		int lastAxisIndex = getLastPrimaryDataset();

		// no primary axis?
		if (lastAxisIndex < 0) {
			yMax = 1;
			yMin = 0;
			return;
		}
		else {
			calculateBasePrimaryYRange();
		}

		// calculate logarithmic yMin and yMax
		if (coord.isLogarithmicYScale()) {
			// The 5% log padding is taken from the linear span before rounding. Example: 1..500
			// adds 24.95 to 1000, giving 1024.95.
			double ylogadj = (yMax - yMin) * 0.05;
			yMax = getLogValue(yMax, true) + ylogadj;

			if (yMin >= 0) {
				yMin = getLogValue(yMin, false);
			}
			else {
				// for negative values
				yMin = (int) (-1 * Math.pow(10, Math.ceil(Math.log(Math.abs(yMin)) / Math.log(10))));
			}

			if (yMax - yMin < 10) {
				yMax = yMin + 10;
			}

			yLogMax = log(yMax);
			yLogMin = log(yMin);

			if (yLogMin == yLogMax) yLogMax = yLogMin + 1;
		}

		// avoid an empty range when the maximum is zero
		if (yMax == 0 && (calcYMax > 0 || yMin >= 0)) {
			if (yMax == yMin) {
				yMax = 1;
			}
			else if (yMin < 0) {
				yMax = Math.abs(yMin);
			}
		}

		if (coord.getMaximum() == null) {
			yMax *= 1.01;
		}

		int ds_beg = coord.getFirstDatasetOfSecondaryAxis();
		// A secondary start of 0 or below lets every dataset's renderer widen the primary range.
		int ds_end = (ds_beg <= 0) ? lens.getDatasetCount() : ds_beg;

		// check renderer for specific y min/max bounds
		if (coord.getMaximum() == null) {
			for (int i = 0; (i < ds_end) && (i < renderers.length); i++) {
				yMax = Math.max(yMax, renderers[i].getRequiredYMax(i, yMax));
			}
		}

		if (coord.getMinimum() == null) {
			for (int i = 0; (i < ds_end) && (i < renderers.length); i++) {
				yMin = Math.min(yMin, renderers[i].getRequiredYMin(i, yMin));
			}
		}

		// If a renderer or user bound leaves the minimum at or above the maximum, the minimum
		// drops to 0.
		if (yMin >= yMax) yMin = 0;
	}

	/**
	 * Finalizes secondYMax and secondYMin and calculates other values based
	 * on ranges, such as secondYLogMin and secondYLogMax.
	 */
	protected void calculateSecondaryYRange() {
		CoordDescriptor coord = getCoordDescriptor();
		ChartLens lens = getChartLens();

		if (lens.getDatasetCount() <= 0) {
			secondaryYMax =
				(coord.getSecondaryMaximum() == null) ? 1 :
				coord.getSecondaryMaximum().doubleValue();
			secondaryYMin = 0;
			return;
		}

		// With the secondary axis starting past the last dataset, the secondary range copies the
		// primary one, so the primary range must be computed first.
		if (coord.getFirstDatasetOfSecondaryAxis() < 0 ||
			coord.getFirstDatasetOfSecondaryAxis() >= lens.getDatasetCount()) {
			// no secondYMax/secondYMin
			secondaryYMax = yMax;
			secondaryYMin = yMin;
			return;
		}

		// calculate min and max value
		secondaryYMax = calculateSecondaryMax();
		secondaryYMin = calculateSecondaryMin();

		// memorize previous range for consistency and modify current range
		// to fit previous range when possible
		ChartPainter painter = getChartPainter();

		// Unlike the primary axis, the remembered secondary maximum never shrinks and the
		// remembered minimum never grows.
		if (painter.getLastSecondaryYMax() == null ||
			secondaryYMax > painter.getLastSecondaryYMax().doubleValue()) {
			painter.setLastSecondaryYMax(new Double(secondaryYMax));
		}
		else {
			secondaryYMax = painter.getLastSecondaryYMax().doubleValue();
		}

		if (painter.getLastSecondaryYMin() == null ||
			secondaryYMin < painter.getLastSecondaryYMin().doubleValue()) {
			painter.setLastSecondaryYMin(new Double(secondaryYMin));
		}
		else {
			secondaryYMin = painter.getLastSecondaryYMin().doubleValue();
		}

		if (coord.getSecondaryMaximum() != null) {
			secondaryYMax = coord.getSecondaryMaximum().doubleValue();
		}

		if (coord.getSecondaryMinimum() != null &&
			coord.getSecondaryMinimum().doubleValue() > secondaryYMax) {
			// A user secondary minimum above the maximum pushes the maximum to one unit past it.
			secondaryYMax = coord.getSecondaryMinimum().doubleValue() + 1;
		}

		if (getCoordDescriptor().getSecondaryMinimum() != null) {
			secondaryYMin = coord.getSecondaryMinimum().doubleValue();
		}
		else {
			// Without a user minimum the secondary axis starts no higher than half the maximum,
			// truncated: 60..90 gives 45.
			secondaryYMin = (coord.isSecondaryLogarithmicYScale() &&
				secondaryYMin >= 0) ? 1 :
				Math.min(secondaryYMin,(int)(secondaryYMax/2));
		}

		if (coord.isSecondaryLogarithmicYScale()) {
			double ylogadj = (secondaryYMax - secondaryYMin) * 0.05;
			secondaryYMax = getLogValue(secondaryYMax, true) + ylogadj;

			if (secondaryYMin >= 0) {
				secondaryYMin = getLogValue(secondaryYMin, false);
			}
			else {
				secondaryYMin = (int) (-1 * Math.pow(10, Math.ceil(Math.log(Math.abs(secondaryYMin)) / Math.log(10))));
			}

			if (secondaryYMax - secondaryYMin < 10) {
				secondaryYMax = secondaryYMin + 10;
			}

			secondaryYLogMax = log(secondaryYMax);
			secondaryYLogMin = log(secondaryYMin);

			if (secondaryYLogMin == secondaryYLogMax) {
				secondaryYLogMax = secondaryYLogMin + 1;
			}
		}

		// This condition ensures that the scales on the y axes of both charts will be
		// exactly the same, as long as the max values are within 120 % of one another
		// (so that the scales on the axes will look good)
		if (coord.getMaximum() == null && coord.getSecondaryMaximum() == null &&
			((Math.abs(yMax/secondaryYMax) <= 1.2 && Math.abs(secondaryYMax/yMax) <= 1.2) ||
			 (Math.abs(yMax - secondaryYMax) /
			  Math.min(yMax - yMin, secondaryYMax - secondaryYMin) < 0.1)))
		{
			yMax = secondaryYMax =
				Math.max(yMax, secondaryYMax);
		}

		// align the minimums when they have the same sign and are close
		if (coord.getMinimum() == null && coord.getSecondaryMinimum() == null &&
			yMin * secondaryYMin > 0 &&
			((Math.abs(yMin/secondaryYMin) <= 1.2 && Math.abs(secondaryYMin/yMin) <= 1.2) ||
			 (Math.abs(yMin - secondaryYMin) /
			  Math.min(yMax - yMin, secondaryYMax - secondaryYMin) < 0.1)))
		{
			yMin = secondaryYMin =
				Math.min(yMin, secondaryYMin);
		}

		if (secondaryYMax == 0 && (calculateSecondaryMax() > 0 || secondaryYMin >= 0)) {
			if (secondaryYMax == secondaryYMin) {
				secondaryYMax = 1;
			}
			else if (secondaryYMin < 0) {
				secondaryYMax = Math.abs(secondaryYMin);
			}
		}

		// round max up to a multiple of the increment
		if (coord.getSecondaryMaximum() == null) {
			// Rounded after alignment, so the secondary maximum can end above the shared one.
			// Example: an increment of 20 turns 115 into 120.
			double increment = getSecondaryYIncrement();
			secondaryYMax = increment * Math.ceil(secondaryYMax / increment);
		}

		int ds_beg = coord.getFirstDatasetOfSecondaryAxis();
		int ds_end = (ds_beg <= 0) ? lens.getDatasetCount() : ds_beg;

		// check renderer for specific y min/max bounds
		if (coord.getSecondaryMaximum() == null) {
			for (int i = ds_end; i < lens.getDatasetCount(); i++) {
				secondaryYMax = Math.max(secondaryYMax, renderers[i].getRequiredYMax(i, secondaryYMax));
			}
		}

		if (coord.getSecondaryMinimum() == null) {
			for (int i = ds_end; i < lens.getDatasetCount(); i++) {
				secondaryYMin = Math.min(secondaryYMin, renderers[i].getRequiredYMin(i, secondaryYMin));
			}
		}
	}

	/**
	 * Calculate the maximum X value. Subclasses may override this
	 * method to provide different algorithms.
	 */
	protected double calculateXMax() {
		return getMaximum(0, 0);
	}

	/**
	 * Calculate the minimum X value. Subclasses may override this
	 * method to provide different algorithms.
	 */
	protected double calculateXMin() {
		return getMinimum(0, 0);
	}

	/**
	 * Calculate the maximum primary data range. Subclasses may override this
	 * method to provide different algorithms.
	 */
	protected double calculatePrimaryMax() {
		double max = getMaximum(0, getLastPrimaryDataset());
		double[] targets = new double[getChartDescriptor().getPlotDescriptor().getTargetCount()];

		if (targets.length > 0 && supportsTarget()) {
			for (int i = 0; i < getChartDescriptor().getPlotDescriptor().getTargetCount(); i++) {
				targets[i] = getChartDescriptor().getPlotDescriptor().getTargetAt(i).getValue().doubleValue();
			}

			Arrays.sort(targets);

			// Targets widen the range to whole numbers: targets 3.2 and 7.5 raise a smaller
			// maximum to 8.
			int tmax = (int) Math.ceil(targets[targets.length - 1]);

			if (max < tmax) {
				max = tmax;
			}
		}

		return max;
	}

	/**
	 * Calculate the minimum primary data range. Subclasses may override this
	 * method to provide different algorithms.
	 */
	protected double calculatePrimaryMin() {
		double min = getMinimum(0, getLastPrimaryDataset());
		double[] targets = new double[getChartDescriptor().getPlotDescriptor().getTargetCount()];

		if (targets.length > 0 && supportsTarget()) {
			for (int i = 0; i < getChartDescriptor().getPlotDescriptor().getTargetCount(); i++) {
				targets[i] = getChartDescriptor().getPlotDescriptor().getTargetAt(i).getValue().doubleValue();
			}

			Arrays.sort(targets);

			// The smallest target, floored, lowers the minimum: 3.2 gives 3.
			int tmin = (int) Math.floor(targets[0]);

			if (min > tmin) {
				min = tmin;
			}
		}

		return min;
	}

	/**
	 * Calculate the maximum secondary data range. Subclasses may override this
	 * method to provide different algorithms.
	 */
	protected double calculateSecondaryMax() {
		ChartLens lens = getChartLens();
		return getMaximum(getCoordDescriptor().getFirstDatasetOfSecondaryAxis(),
						  lens.getDatasetCount() - 1);
	}

	/**
	 * Calculate the minimum secondary data range. Subclasses may override this
	 * method to provide different algorithms.
	 */
	protected double calculateSecondaryMin() {
		ChartLens lens = getChartLens();
		return getMinimum(getCoordDescriptor().getFirstDatasetOfSecondaryAxis(),
						  lens.getDatasetCount() - 1);
	}

	/**
	 * Get the bounding label width.
	 */
	protected int getMaxYLabelWidth() {
		if (getCoordDescriptor().isHideYLabels()) {
			return 0;
		}

		// The measured width is cached, and a result of 0 is measured again on each call.
		if (maxYLabelWidth > 0) {
			return maxYLabelWidth;
		}

		Format format = getCoordDescriptor().getYAxisFormat();
		double written_angle = getCoordDescriptor().getYLabelRotation();
		// The rotation is taken as radians and reduced to within one turn; the sign is kept
		// because Java's % keeps it.
		double angle = ((written_angle*180/Math.PI)%360)*Math.PI/180;
		FontMetrics fm = Common.getFontMetrics(getFont());
		Object val;
		double max = 0;
		double y;
		double delta = getYIncrement();
		boolean logarithmic = getCoordDescriptor().isLogarithmicYScale();

		if (delta < Integer.MIN_VALUE) {
			return 0;
		}

		// Measures every tick label the axis will draw, one step past yMax. A log axis steps by
		// factors of ten, with negative ticks shrinking toward -10, then 0, then 1.
		for (y = getYStart(delta); y <= yMax + delta; ) {
			// Float drift near zero is snapped to 0 so the label is formatted as 0.
			if (y > -0.000000001 && y < 0.000000001) {
				y = 0;
			}

			val = (format != null) ? format.format(new Double(y)) : toTickString(y, delta);
			val = shrinkLabel((String) val, fm.stringWidth((String) val));
			max = Math.max(max, fm.stringWidth((String) val));

			if (logarithmic) {
				if (y == 0) {
					y = 1;
				}

				if (y < 0) {
					if (y < -10) {
						y = y/10;
					}
					else {
						y = 0;
					}
				}
				else {
					y = y * 10;
				}
			}
			else {
				y = y + delta;
			}
		}

		// The rotated bounding width of the widest label; the text height plus one 'M' width
		// covers the vertical extent once it is turned.
		maxYLabelWidth = (int)(Math.abs(Math.cos(angle)*max) +
							   Math.abs(Math.sin(angle)*(fm.getHeight()+fm.charWidth('M'))));
		return maxYLabelWidth;
	}

	/**
	 * Get the bounding label height.
	 */
	protected int getMaxYLabelHeight() {
		if (getCoordDescriptor().isHideYLabels()) {
			return 0;
		}

		// -1 marks a height not yet measured; any measured value, including 0, is cached.
		if (maxYLabelHeight >= 0) {
			return maxYLabelHeight;
		}

		Format format = getCoordDescriptor().getYAxisFormat();
		Object vymax = (format != null) ? format.format(new Double(yMax)) :
			Tool.toString(new Double(yMax));
		Object vymin = (format != null) ? format.format(new Double(yMin)) :
			Tool.toString(new Double(yMin));
		double written_angle = getCoordDescriptor().getYLabelRotation();
		double angle = ((written_angle*180/Math.PI)%360)*Math.PI/180;
		FontMetrics fm = Common.getFontMetrics(getFont());

		maxYLabelHeight = (int)(Math.abs(Math.sin(angle)*Math.max(fm.stringWidth((String)vymax),
				fm.stringWidth((String)vymin))) + Math.abs(Math.cos(angle)*fm.getHeight()));

		return maxYLabelHeight;
	}

	/**
	 * Get the bounding secondary label width.
	 */
	protected int getMaxSecondaryYLabelWidth() {
		CoordDescriptor coord = getCoordDescriptor();

		if (coord.isHideSecondaryYLabels()) {
			return 0;
		}

		// Secondary labels take space only when the secondary axis starts after the first dataset
		// and before the last one ends.
		if (coord.getFirstDatasetOfSecondaryAxis() > 0 && coord.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount()) {
			FontMetrics fm = Common.getFontMetrics(getFont());
			int charsize = fm.charWidth('M');

			if (maxY2LabelWidth > 0) {
				return maxY2LabelWidth;
			}

			Format format = coord.getSecondaryYAxisFormat();
			double written_angle = coord.getSecondaryYLabelRotation();
			double angle = ((written_angle*180/Math.PI)%360)*Math.PI/180;
			Object val;
			double y;
			double max = 0;
			double delta = getSecondaryYIncrement();
			boolean logarithmic = coord.isSecondaryLogarithmicYScale();

			if (delta < Integer.MIN_VALUE) {
				return 0;
			}

			for (y = getSecondaryYStart(delta); y <= secondaryYMax + delta; ) {
				val = (format != null) ? format.format(new Double(y)) : toTickString(y, delta);
				val = shrinkLabel((String) val, fm.stringWidth((String) val));
				max = Math.max(max, fm.stringWidth((String) val));

				if (logarithmic) {
					if (y == 0) {
						y = 1;
					}

					if (y < 0) {
						if (y < -10) {
							y = y/10;
						}
						else {
							y = 0;
						}
					}
					else {
						y = y * 10;
					}
				}
				else {
					y = y + delta;
				}
			}

			maxY2LabelWidth = (int)(Math.abs(Math.cos(angle)*max) +
									Math.abs(Math.sin(angle)*fm.getHeight()) + charsize);
			return maxY2LabelWidth;
		}
		else {
			return 0;
		}
	}

	/**
	 * Get the bounding secondary label height.
	 */
	protected int getMaxSecondaryYLabelHeight() {
		CoordDescriptor coord = getCoordDescriptor();

		if (coord.isHideSecondaryYLabels()) {
			return 0;
		}

		if (coord.getFirstDatasetOfSecondaryAxis() > 0 && coord.getFirstDatasetOfSecondaryAxis() < getChartLens().getDatasetCount()) {
			if (maxY2LabelHeight >= 0) {
				return maxY2LabelHeight;
			}

			Format format = coord.getSecondaryYAxisFormat();
			Object vymax = (format != null) ? format.format(new Double(secondaryYMax)) :
				Tool.toString(new Double(secondaryYMax));
			Object vymin = (format != null) ? format.format(new Double(secondaryYMin)) :
				Tool.toString(new Double(secondaryYMin));
			double written_angle = coord.getSecondaryYLabelRotation();
			double angle = ((written_angle*180/Math.PI)%360)*Math.PI/180;
			FontMetrics fm = Common.getFontMetrics(getFont());
			int charsize = fm.charWidth('M');

			maxY2LabelHeight = (int)(Math.abs(Math.sin(angle)*Math.max(fm.stringWidth((String)vymax),
					fm.stringWidth((String)vymin))) + Math.abs(Math.cos(angle)*fm.getHeight()) + charsize);

			return maxY2LabelHeight;
		}
		else {
			return 0;
		}
	}

	/**
	 * Get the bounding x label width.
	 */
	protected int getMaxXLabelWidth() {
		if (getCoordDescriptor().isHideXLabels()) {
			return 0;
		}

		if (maxXLabelWidth >= 0) {
			return maxXLabelWidth;
		}

		ChartLens lens = getChartLens();

		String vmax, vmin;
		double max = 0;
		double tmax;
		double written_angle = getXLabelRotation();
		double angle = ((written_angle*180/Math.PI)%360)*Math.PI/180;
		FontMetrics fm = Common.getFontMetrics(getFont());
		Format format = getCoordDescriptor().getXAxisFormat();

		// A non-zero x range means a numeric axis, so only its two end labels are measured;
		// otherwise every category label is measured.
		if (xMax != 0.0 || xMin != 0.0) {
			vmax = format != null ? format.format(new Double(xMax)) :
				Tool.toString(new Double(xMax));
			vmin = format != null ? format.format(new Double(xMin)) :
				Tool.toString(new Double(xMin));
			max = Math.abs(Math.cos(angle)*Math.max(fm.stringWidth(vmax),
				   fm.stringWidth(vmin)))+Math.abs(Math.sin(angle)*fm.getHeight())+fm.charWidth('M');
		}
		else {
			for (int i = 0; i < lens.getDatasetSize(); i++) {
				String val = formatLabel(format,
					!ChartUtil.isMergedXLabel(getChartDescriptor()) ? lens.getLabelObject(i) : lens.getLabel(i),
					i, 0);

				if (val != null && val.length() != 0) {
					double valw = 0;

					if (!getCoordDescriptor().isShowFullXLabels()) {
						valw = Common.stringWidth(val, getFont(), fm);
					}
					else {
						// Full labels are wrapped at twice the chart width and a quarter of its
						// height before the widest line is taken.
						String[] valwrap = wrapLabel(val, fm, getBounds().width*2.0,
													 getBounds().height*1.0/4.0);
						valw = fm.stringWidth(valwrap[0]);

						for (int z = 1; z < valwrap.length; z++) {
							valw = valw < fm.stringWidth(valwrap[z]) ?
								fm.stringWidth(valwrap[z]) : valw;
						}
					}
					tmax = Math.abs(Math.cos(angle)*valw)+
						   Math.abs(Math.sin(angle)*fm.getHeight())+fm.charWidth('M');
					max = Math.max(max, tmax);
				}
			}
		}

		maxXLabelWidth = (int)max;
		return (int) max;
	}

	/**
	 * Get the bounds of the labels matrix handling cases when labels
	 * contain a number of sub-labels per one category label. If rotation
	 * angle > 0 and categories exist then labels take incrementally across
	 * Y more pixels to draw.
	 */
	protected int getMaxXLabelHeight() {
		CoordDescriptor coord = getCoordDescriptor();

		if (coord.isHideXLabels()) {
			return 0;
		}

		if (maxXLabelHeight >= 0) {
			return maxXLabelHeight;
		}

		ChartLens lens = getChartLens();

		double max = 0;
		double tmax = 0;
		double written_angle = getXLabelRotation();
		double angle = ((written_angle * 180 / Math.PI) % 360) * Math.PI / 180;
		FontMetrics fm = Common.getFontMetrics(getFont());
		String[] vals = null;
		Format format = coord.getXAxisFormat();

		if (xMax != 0.0 || xMin != 0.0) {
			Format format1 = coord.getXAxisFormat();
			String vmax = format1 != null ? format1.format(new Double(xMax)) :
				Tool.toString(new Double(xMax));
			String vmin = format1 != null ? format1.format(new Double(xMin)) :
				Tool.toString(new Double(xMin));
			max = Math.abs(Math.sin(angle)*Math.max(fm.stringWidth(vmax),
				   fm.stringWidth(vmin)))+Math.abs(Math.cos(angle)*fm.getHeight())+fm.charWidth('M');
		}
		else {
			for (int i = 0; i < lens.getDatasetSize(); i++) {
				Object labObj = !ChartUtil.isMergedXLabel(getChartDescriptor()) ?
					lens.getLabelObject(i) : lens.getLabel(i);

				int cnt = 1;
				tmax = 0;

				// A label made of several parts stacks them, so their heights add up rather than
				// taking the largest.
				if (labObj instanceof Object[]) {
					cnt = ((Object[])labObj).length;
				}

				for (int j = 0; j < cnt; j++) {
					if (!getCoordDescriptor().isShowFullXLabels()) {
						if (labObj instanceof Object[]) {
							vals = new String[] { formatLabel(format, ((Object[])labObj)[j], j, 0) };
						}
						else if (labObj != null) {
							vals = new String[] { formatLabel(format, labObj, j, 0) };
						}
						else {
							continue;
						}
					}
					else {
						String wrapstr = null;

						if (labObj instanceof Object[]) {
							wrapstr = formatLabel(format, ((Object[])labObj)[j], j, 0);
						}
						else if (labObj != null) {
							wrapstr = formatLabel(format,labObj, j, 0);
						}
						else {
							continue;
						}

						vals = wrapLabel(wrapstr, fm);
					}

					if (vals == null || vals.length == 0) {
						continue;
					}

					String longest = vals[0];

					for (int k = 1; k < vals.length; k++) {
						longest = fm.stringWidth(longest) < fm.stringWidth(vals[k]) ?
							vals[k] : longest;
					}

					if (angle == 0) {
						// Unrotated, each part needs one line height per wrapped line plus 3
						// pixels.
						tmax = tmax + fm.getHeight() * vals.length + 3;
					}
					else {
						double valw = 0;
						// Rotated labels wrap at the widest x label.
						double maxw = getMaxXLabelWidth();
						double maxh = bounds.height * 3.0 / 4.0;
						String[] valwrap;

						if (coord.isShowFullXLabels()) {
							valwrap = wrapLabel(longest, fm, maxw, maxh);
						}
						else {
							valwrap = new String[] { longest };
						}

						for (int z = 0; z < valwrap.length; z++) {
							valw = Math.max(valw, Common.stringWidth(valwrap[z],
									getFont(),fm));
						}

						tmax = tmax + (int) (Math.abs(Math.sin(angle)*valw)+
							   Math.abs(Math.cos(angle)*fm.getHeight())+fm.charWidth('M'));
					}
				}

				max = Math.max(max, tmax);
			}
		}

		maxXLabelHeight = (int)max;
		return (int) max;
	}

	/**
	 * Returns the maximum value in all the datasets and data items.
	 */
	protected double getMaximum(int start, int end) {
		double result = Double.NEGATIVE_INFINITY;
		ChartLens lens = getChartLens();

		for (int i = start; i <= end; i++) {
			for (int j = 0; j < lens.getDatasetSize(); j++) {
				// Double.MIN_VALUE is the smallest positive double, not the most negative one. An
				// empty range returns negative infinity through fixPrecision.
				result = Math.max(result, Tool.doubleValue(lens.getData(i, j),
						Double.MIN_VALUE));
			}
		}

		return ChartUtil.fixPrecision(result);
	}

	/**
	 * Returns the minimum value in all the datasets and data items,
	 * ignoring NaN values.
	 */
	protected double getMinimum(int start, int end) {
		double result = Double.MAX_VALUE;
		boolean allNull = true;

		ChartLens lens = getChartLens();

		for (int i = start; i <= end; i++) {
			for (int j = 0; j < lens.getDatasetSize(); j++) {
				Number data = lens.getData(i, j);

				// NaN values are skipped; nulls pass the filter but do not count as data, so a
				// range with no non-null value yields 0.
				if (data == null || !Double.isNaN(data.doubleValue())) {
					if (data != null) allNull = false;

					result = Math.min(result, Tool.doubleValue(data,
							Double.MAX_VALUE));
				}
			}
		}

		// all nulls, start at 0
		if (allNull) result = 0;

		return ChartUtil.fixPrecision(result);
	}

	/**
	 * Returns the minimum value greater that zero in all the datasets and data
	 * items.
	 */
	protected double getPositiveMinimum(int start, int end) {
		ChartLens lens = getChartLens();
		// end is exclusive and clamped to the dataset count; a negative end covers every dataset.
		// Returns Double.MAX_VALUE when no value is positive.
		end = end < 0 ? lens.getDatasetCount() : Math.min(end, lens.getDatasetCount());
		double result = Double.MAX_VALUE;

		for (int i = start; i < end; i++) {
			for (int j = 0; j < lens.getDatasetSize(); j++) {
				double value = Tool.doubleValue(lens.getData(i, j), Double.MAX_VALUE);

				if (value > 0) {
					if (value < result) {
						result = value;
					}
				}
			}
		}

		return result;
	}

	/**
	 * Shrink the label if bounding length too long.
	 */
	protected String shrinkLabel(String val, int strlen) {
		return shrinkLabel(val, strlen, getBounds().width / 4.0);
	}

	/**
	 * Shrink the label if bounding length too long.
	 */
	protected String shrinkLabel(String val, int strlen, double maxwidth) {
		if (strlen > maxwidth) {
			// Keeps the share of characters that fits, then swaps the last three for "...".
			// Example: 20 characters 200 pixels wide with room for 100 keeps 7 plus "...". An
			// estimate of 3 or fewer leaves the label unchanged.
			strlen = Math.round(val.length() * (float) (maxwidth / (double) strlen));

			if (strlen > 3) {
				val = val.substring(0, strlen - 3) + "...";
			}
		}

		return val;
	}

	/**
	 * Wrap the label text into multi lines if its length is too long.
	 */
	protected String[] wrapLabel(String string, FontMetrics fm) {
		Rectangle bounds = getBounds();
		return wrapLabel(string, fm, bounds.width / 4.0, bounds.height * 3.0 / 4.0);
	}

	/**
	 * Wrap the label text into multi lines if its length is too long.
	 */
	protected String[] wrapLabel(String string, FontMetrics fm,
								 double maxwidth, double maxheight) {
		// Explicit line breaks take precedence over width-based wrapping.
		if (string.indexOf('\n') != -1) {
			return Tool.split(string, '\n');
		}

		if (fm.stringWidth(string) < maxwidth) {
			return new String[] { string };
		}

		Vector v = new Vector();
		StringTokenizer tok = new StringTokenizer(string, " ");
		Vector st = new Vector();

		for (int count = tok.countTokens(), i = 0; i < count; i++) {
			st.add(tok.nextToken());
		}

		// boolean used to determine if abort
		boolean breakout = false;

		// counter for use with vector st
		int count = 0;

		// while we still have items to process
		while (!breakout) {
			string = (String) st.get(count);

			int len = fm.stringWidth(string);

			if (len > maxwidth) {
				// if gets here we need to break the word
				// estimate the number of characters that fit
				int estn = (int)Math.floor(string.length() * (maxwidth / len));
				v.add(string.substring(0, estn));

				// if this is the last one in the vector then make a new vector
				// slot and store the word
				if (count == st.size() - 1) {
					st.add(new String(string.substring(estn)));
				}
				else {
					// insert the broken up word back in at the next index
					st.insertElementAt(string.substring(estn), count + 1);
				}
			}
			else {
				// Tokens are added greedily while the joined text stays under maxwidth.
				while ((count + 1 < st.size() && fm.stringWidth((string + " " + st.get(count + 1))) < maxwidth)) {
					string = string + " " + st.get(++count);
				}

				v.add(string);
			}

			// inc count
			count++;

			if (count >= st.size()) {
				breakout = true;
			}
		}

		return (String[]) v.toArray(new String[v.size()]);
	}

	/**
	 * Get the minimum Y value as a log value.
	 */
	protected double getYLogMinimum() {
		return yLogMin;
	}

	/**
	 * Set the minimum Y value, as a log value.
	 */
	protected void setYLogMinimum(double yLogMin) {
		this.yLogMin = yLogMin;
	}

	/**
	 * Get the maximum Y value as a log value.
	 */
	protected double getYLogMaximum() {
		return yLogMax;
	}

	/**
	 * Set the maximum Y value, as a log value.
	 */
	protected void setYLogMaximum(double yLogMax) {
		this.yLogMax = yLogMax;
	}

	/**
	 * Get the minimum Y secondary value as a log value.
	 */
	protected double getSecondaryYLogMinimum() {
		return secondaryYLogMin;
	}

	/**
	 * Set the minimum secondary Y value, as a log value.
	 */
	protected void setSecondaryYLogMinimum(double secondaryYLogMin) {
		this.secondaryYLogMin = secondaryYLogMin;
	}

	/**
	 * Get the maximum Y secondary value as a log value.
	 */
	protected double getSecondaryYLogMaximum() {
		return secondaryYLogMax;
	}

	/**
	 * Set the maximum secondary Y, value as a log value.
	 */
	protected void setSecondaryYLogMaximum(double secondaryYLogMax) {
		this.secondaryYLogMax = secondaryYLogMax;
	}

	/**
	 * Get the minimum X value as a log value.
	 */
	protected double getXLogMinimum() {
		return xLogMin;
	}

	/**
	 * Set the minimum X value, as a log value.
	 */
	protected void setXLogMinimum(double xLogMin) {
		this.xLogMin = xLogMin;
	}

	/**
	 * Get the maximum X value as a log value.
	 */
	protected double getXLogMaximum() {
		return xLogMax;
	}

	/**
	 * Set the maximum X value, as a log value.
	 */
	protected void setXLogMaximum(double xLogMax) {
		this.xLogMax = xLogMax;
	}

	/**
	 * Get the X increment value.
	 */
	protected double getXIncrement() {
		return getIncrement(getCoordDescriptor().getXIncrement(),
			xMin, xMax, getCoordDescriptor().isLogarithmicXScale(),
			xLogMin, xLogMax, false);
	}

	/**
	 * Get the increment.
	 */
	protected double getYIncrement() {
		return getIncrement(getCoordDescriptor().getIncrement(),
			yMin, yMax, getCoordDescriptor().isLogarithmicYScale(),
			yLogMin, yLogMax);
	}

	/**
	 * Get the increment.
	 */
	protected double getSecondaryYIncrement() {
		return getIncrement(getCoordDescriptor().getSecondaryIncrement(),
			secondaryYMin, secondaryYMax, getCoordDescriptor().isSecondaryLogarithmicYScale(),
			secondaryYLogMin, secondaryYLogMax);
	}

	/**
	 * Get the increment.
	 */
	protected double getIncrement(Number incr, double min, double max,
		boolean logaxis, double lmin, double lmax) {
		return getIncrement(incr, min, max, logaxis, lmin, lmax, true);
	}

	/**
	 * Get the increment.
	 */
	protected double getIncrement(Number incr, double min, double max,
		boolean logaxis, double lmin, double lmax, boolean adjust) {
		double delta = 1;

		if (logaxis) {
			// Log axes ignore a user increment and always use the computed decade step.
			incr = null;
		}

		// if minimum is greater than 0 than use 0 as min unless
		// minimum was explicitly set; always use 0 when not adjusting
		if (min > 0 && getChartDescriptor().getCoordDescriptor()
			.getMinimum() == null || !adjust) {
			min = 0;
		}

		if (incr == null || incr.doubleValue() == 0) {
			delta = 0;

			if (logaxis) {
				// A log step is 10 raised to a sixth of the decade span, floored: a log span of
				// 0..12 gives 100, and spans under 6 decades give 10.
				double range = (lmax - lmin) / 6;

				if (range >= 1.0) {
					delta = Math.floor(Math.pow(10, Math.floor(range)));
				}
				else {
					delta = 10.0;
				}
			}
			else {
				// A quarter of the span is scaled into 1..10, floored, and scaled back. Example:
				// 0..850 gives 212.5, then 2.125 times 100, so the step is 200; 0..2 gives 0.5,
				// then 5 times 0.1, so 0.5.
				double range = (max - min) / 4;
				double mult = 1.0;

				if (range <= 1.0) {
					double rem = Math.log(1.0 / range) / Math.log(10.0);
					double m = Math.pow(10.0, Math.ceil(rem));
					mult = 1.0 / m;
					range *= m;
				}

				if (range > 10.0) {
					double rem = Math.log(range) / Math.log(10.0);
					double m = Math.pow(10.0, Math.ceil(rem) - 1);
					mult = m;
					range /= m;
				}

				delta = Math.floor(range) * mult;
			}
		}
		else {
			delta = incr.doubleValue();

			if (logaxis) {
				delta = delta > 10 ? getLogValue(delta, true) : 10;
			}
		}

		return ChartUtil.fixPrecision(delta);
	}

	/**
	 * Get the X value which is represented as the top-left value.
	 */
	protected double getXStart(double delta) {
		// Only a non-negative start is cached; a negative start is recomputed on every call.
		if(xStart >= 0)    // save pre-calcuated value
			return xStart;

		double x = getStartValue(getCoordDescriptor().getXMinimum(),
			getPositiveMinimum(0, 1), xMin, xMax, delta,
			getCoordDescriptor().isLogarithmicXScale());

		// when user does not specify an minimum, xStart should be set to
		// 0 to include zero line
		if (x > 0 && getCoordDescriptor().getXMinimum() == null) {
			x = 0;
		}

		xStart = x;
		return x;
	}

	/**
	 * Get the Y value which is represented as the top-left value.
	 */
	protected double getYStart(double delta) {
		if(yStart >= 0)    // save pre-calcuated value
			return yStart;

		CoordDescriptor coord = getCoordDescriptor();
		int lastAxisIndex = coord.getFirstDatasetOfSecondaryAxis();

		// The first secondary dataset is the exclusive end of the positive-minimum search; -1
		// searches every dataset.
		double y = getStartValue(coord.getMinimum(),
			getPositiveMinimum(0, lastAxisIndex), yMin, yMax, delta,
			coord.isLogarithmicYScale());

		// when user does not specify an minimum, yStart should be set to
		// 0 to include zero line
		if (y > 0 && coord.getMinimum() == null) {
			y = 0;
		}

		if (coord.getXAxisAt() != null) {
			double axisAt = coord.getXAxisAt().doubleValue();

			// When all data sits at or above the x axis position, ticks start at that position
			// instead of below it.
			if (yMin >= axisAt && y < axisAt) {
				y = axisAt;
			}
		}

		yStart = y;
		return y;
	}

	/**
	 * Get the origin axis Y coordinate in view presentation.
	 */
	protected int getYOrigin() {
		CoordDescriptor coord = getCoordDescriptor();
		Number axisAt = coord.getXAxisAt();

		if (axisAt == null) {
			double startValue = getYStart(getYIncrement());

			// The horizontal axis sits at the user position, else at a positive start or the
			// bottom when requested, else at yMax for all-negative data, else at 0.
			if (startValue > 0 || coord.isXAxisBottom()) {
				axisAt = new Double(startValue);
			}
			else if (getYMax() < 0) {
				axisAt = new Double(getYMax());
			}
			else {
				axisAt = new Double(0);
			}
		}

		return getCoordTranslator().translateY(axisAt, false).intValue();
	}

	/**
	 * Get the secondary y value which is represented as the top-left value.
	 */
	protected double getSecondaryYStart(double delta) {
		ChartLens lens = getChartLens();

		double y = getStartValue(getCoordDescriptor().getSecondaryMinimum(),
								 getPositiveMinimum(getCoordDescriptor().getFirstDatasetOfSecondaryAxis(),
													lens.getDatasetCount()), secondaryYMin, secondaryYMax, delta,
								 getCoordDescriptor().isSecondaryLogarithmicYScale());

		// when user does not specify an minimum, round the start down
		if (y > 0 && getChartDescriptor().getCoordDescriptor().getSecondaryMinimum() == null) {
			y = Math.floor(y);
		}

		return y;
	}

	/**
	 * Get the start value.
	 *
	 * @param min user specified minimum.
	 * @param posMin the positive minimum in the data.
	 * @param min2 automatically calculated minimum.
	 * @param max automatically calculated maximum.
	 * @param delta the automatically or user specified delta.
	 * @param logaxis whether to use a logarithmic scale.
	 */
	protected double getStartValue(Number min, double posMin, double min2, double max, double delta, boolean logaxis) {
		double result = 0.0;

		if (min == null) {
			// Rounds down to a multiple of delta. A negative minimum within half a step of that
			// multiple gets another half step: -37 with delta 10 gives -40, then -45.
			result = (logaxis) ? min2 : ((min2 < 0) ? (delta * Math.floor(min2 / delta)) :
										 (delta * Math.floor(min2 / delta)));

			if (!logaxis && min2 < 0) {
				result = min2 - result < delta / 2 ? result - delta / 2 : result;
			}
		}
		else {
			result = min.doubleValue();
		}

		if (logaxis) {
			result = convertToLogMin(result);
		}

		return result;
	}

	/**
	 * Get the log value.
	 */
	protected double getLogValue(double value, boolean max) {
		double base = 1.0;
		double exponent = 0.0;

		// Rounds the magnitude to a power of ten, up for a maximum and down otherwise, keeping the
		// sign: 500 gives 1000 or 100, and -500 with max gives -1000.
		if (value < 0) {
			value = -1.0 * value;
			base *= -1.0;
			exponent = (max)
					   ? Math.ceil(log(value)) : Math.floor(log(value));
		}
		else {
			exponent = (max) ? Math.ceil(log(value)) : Math.floor(log(value));
		}

		if (exponent >= 0) {
			for (int i = 0; i < exponent; i++) {
				base *= 10.0;
			}
		}
		else {
			for (int i = 0; i < -exponent; i++) {
				base /= 10.0;
			}
		}

		return base;
	}

	/**
	 * Convert to log.
	 */
	protected final double log(double value) {
		// A base-10 log symmetric about zero that treats the whole -1..1 band as 0: -100 gives -2
		// and 0.5 gives 0.
		if (value > -1 && value < 1) {
			return 0;
		}
		else {
			value =
				(value < 0) ? -1.0 * (Math.log(-1.0 * value) / Math.log(10.0))
				: Math.log(value) / Math.log(10.0);
		}

		return value;
	}

	/**
	 * Convert the a log value to a minimum value.
	 */
	protected double convertToLogMin(double value) {
		double logVal =	Math.pow(10, Math.rint(Math.log(Math.abs(value)) / Math.log(10))) ;

		// Exact powers of ten are kept; other positives drop to the power below and negatives grow
		// to the power above: 350 gives 100, -350 gives -1000. Ending on 1 or -1 becomes 0.
		if (Math.abs(value) != logVal) {
			if (value > 0) {
				value = Math.pow(10, Math.ceil(Math.log(value) / Math.log(10)) - 1);
			}
			else if (value < 0) {
				value = Math.pow(10, Math.ceil(Math.log(value * -1) / Math.log(10))) * -1;
			}
		}

		if (value == 1 || value == -1) value = 0;

		return value;
	}

	/**
	 * Convert a double to a tick string. If the number has too many
	 * decimal digits, it is rounded.
	 */
	public String toTickString(double string, double delta) {
		String val = Tool.toString(new Double(string));
		int ndx = val.indexOf('.');
		// Without a decimal point the fraction length comes out as 0.
		ndx = ndx == -1 ? val.length() - 1 : ndx;

		// we cant have more than 4 digits
		if (val.length() - ndx - 1 > 4) {
			if (delta >= 1) {
				// Integer division makes the result a whole number: 12.345678 gives 12.
				val = Tool.toString(new Double((int)(string * 100)/100));
			}
			else {
				String sdelta = Tool.toString(new Double(delta));
				// With a delta below 1 the tick keeps two more decimals than delta shows: 0.25
				// gives 10000 and four decimals.
				int n = sdelta.length()-sdelta.indexOf('.')-1;
				long mult = 100;

				for (int i = 0; i < n; i++) {
					mult *= 10;
				}

				val = Tool.toString(new Double(Math.rint(string * mult)/mult));
			}
		}

		// return the tick text
		return val;
	}

	/**
	 * Get the labels Object matrix taken in account the one-to-many
	 * label.
	 */
	protected Object[] getLabelsMatrix() {
		Vector v = new Vector();
		ChartLens lens = getChartLens();

		for (int i = 0; i < lens.getDatasetSize(); i++) {
			// retrieve the categories value
			Object labObj = !ChartUtil.isMergedXLabel(getChartDescriptor()) ?
				lens.getLabelObject(i) : lens.getLabel(i);
			labObj = labObj instanceof String ? ((String) labObj).trim() : labObj;

			if (labObj instanceof Object[]) {
				v.add(labObj);
			}
			else {
				// Every entry becomes an array so callers can treat single and multi-part labels
				// alike.
				v.add(new Object[] {labObj});
			}
		}

		return v.toArray();
	}

	/**
	 * Collect the legend labels of all the dataset series.
	 */
	protected LegendLabel[] getLegendLabels() {
		LinkedList labels = new LinkedList();
		ChartLens lens = getChartLens();
		int idx = 0;

		// each renderer returns the index of the next dataset series
		while (idx < lens.getDatasetCount()) {
			// Each renderer returns the index after its series; it must be greater than idx or
			// this loop never ends.
			idx = renderers[idx].getLegendLabels(labels, idx);
		}

		LegendLabel[] texts = new LegendLabel[labels.size()];
		labels.toArray(texts);
		return texts;
	}

	/**
	 * Override this method to handle range label case.
	 * @param series the index of start series.
	 * @param group the index of start group.
	 * @param label the label value.
	 * @return formatted value string.
	 */
	protected String formatLabel(Format format, Object label, int series, int group) {
		if (label == null) {
			return null;
		}
		else if (label.getClass().isArray()) {
			int len = Array.getLength(label);
			StringBuffer buf = new StringBuffer();

			for (int i = 0; i < len; i++) {
				Object item = Array.get(label, i);

				if (i > 0) {
					buf.append(",");
				}

				// Array elements are formatted one by one and joined with commas, each using its
				// position as the group.
				buf.append(formatLabel(format, item, series + group, i));
			}

			return buf.toString();
		}

		// do not apply format if already a string
		if (label instanceof String && ChartUtil.isMergedXLabel(getChartDescriptor())) {
			return (String) label;
		}
		// if format is date format but label is not date, don't format,
		// because it could be number or others.
		else if (format instanceof DateFormat && !(label instanceof Date)) {
			return label == null ? null : label.toString();
		}
		else {
			try {
				if (format != null) {
					return formatLabel0(format, label);
				}
				else {
					// Without an explicit format the lens's per-label format is tried, then the
					// page view format for the label's class; a failure is logged and the raw text
					// is used.
					Format lfmt = lens.getLabelFormat(series, group);

					if (lfmt == null) {
						lfmt = StyleCore.getFormat(formatmap,
								label.getClass());
					}

					if (lfmt != null) {
						return formatLabel0(lfmt, label);
					}
				}
			}
			catch (Exception ex) {
				ReportLog.print(ex, ReportLog.TRACE);
			}
		}

		return label.toString();
	}

	/**
	 * Format the value.
	 */
	private String formatLabel0(Format format, Object value) {
		return XUtil.format(format, value);
	}

	/**
	 * Set the formats from the page view.
	 */
	public void setFormats(Map formatmap) {
		this.formatmap = formatmap;
	}

	/**
	 * Get the preferred size.
	 */
	public Dimension getPreferredSize() {
		return new Dimension(-1, -1);
	}

	/**
	 * Check if supporting target.
	 */
	public boolean supportsTarget() {
		return true;
	}

	/**
	 * Paint axis lines and labels.
	 */
	protected void paintAxes(Graphics g, boolean isUnder) {
		// In this class only the under-plot call draws; the call after the datasets draws nothing
		// unless a subclass overrides it.
		if(isUnder) {
			paintAxes(g);
		}
	}

	/**
	 * Get the axis color. If the foreground is black, use 80,80,80.
	 */
	protected Color getAxisColor() {
		Color c = getForeground();

		// A missing or black foreground is replaced by the gray DEFAULT_AXIS_COLOR.
		if (c == null || c.equals(Color.black)) {
			c = DEFAULT_AXIS_COLOR;
		}

		return c;
	}

	/**
	 * Get the x label rotation degree.
	 */
	protected double getXLabelRotation() {
		Number degree = getChartDescriptor().getCoordDescriptor()
			.getXLabelRotation();
		return (degree == null) ? 0.0 : degree.doubleValue();
	}

	private static final Color DEFAULT_AXIS_COLOR = new Color(80, 80, 80);

	/**
	 * -1 marks a label size not yet measured.
	 */
	private int maxXLabelWidth = -1;
	private int maxYLabelWidth = -1;
	private int maxXLabelHeight = -1;
	private int maxYLabelHeight = -1;
	private int maxY2LabelWidth = -1;
	private int maxY2LabelHeight = -1;
	private Rectangle bounds = null;

	private ChartLens lens = null;
	private ChartDescriptor descriptor = null;
	private ChartRenderer[] renderers = null;
	private ShapeContainer shapes = null;
	private double yMin = 0.0;
	private double yMax = 0.0;
	private double calcYMax = 0.0;
	private double yLogMin = 0.0;
	private double yLogMax = 0.0;
	private double secondaryYMin = 0.0;
	private double secondaryYMax = 0.0;
	private double secondaryYLogMin = 0.0;
	private double secondaryYLogMax = 0.0;
	private double xMin = 0.0;
	private double xMax = 0.0;
	private double xLogMin = 0.0;
	private double xLogMax = 0.0;
	private Map formatmap = new HashMap();
	/**
	 * A negative start marks one not yet computed.
	 */
	protected double yStart = -1;
	protected double xStart = -1;
}
