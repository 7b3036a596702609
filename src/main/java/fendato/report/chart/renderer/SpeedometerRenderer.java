/*
 * Draws one row of chart data as a speedometer gauge. The gauge is a ring-shaped dial, either a
 * half circle or a 300-degree arc, with one needle per dataset pointing at that dataset's value.
 * paint drives the whole drawing: it sizes a square dial from the bounds and the outer label
 * widths, then draws target bands, ticks and scale labels, erases the inside of the ring and
 * redraws the ring outline. It finishes with the needles, value labels and dataset labels. Every
 * angle comes from getAngleExtentFrom0, which puts the range minimum at the far end of the sweep
 * and the maximum at its start. Needle shapes and labels are registered with the shape container
 * as they are drawn.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.ChartTarget;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;
import fendato.uql.util.XUtil;
import fendato.util.Catalog;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.Format;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

/**
 * Speedometer renderer for one row at a time; it keeps no drawing state between calls apart from
 * the sort comparator and the shared percent format.
 */
public class SpeedometerRenderer extends ChartRenderer implements
		SpeedometerCoordRenderer
{
	/**
	 * Paints row first and returns first + 1, so each call uses exactly one row. The scale minimum
	 * and maximum come from the coordinate descriptor when set, and otherwise from the smallest
	 * and largest non-null value in the row.
	 */
	public int paint(Graphics g, int first)
	{
		ChartDescriptor chartDescriptor = getChartDescriptor();
		CoordDescriptor coordDescriptor = chartDescriptor.getCoordDescriptor();
		ChartLens chartLens = getChartLens();

		Graphics2D g2d = Common.getGraphics2D(g);
		boolean isFull = chartDescriptor.getPlotDescriptor().isSpeedometerFull();

		g2d.setFont(getFont());

		FontMetrics fontMetrics = g2d.getFontMetrics();

		// Arc2D angles run counterclockwise from three o'clock, so the half dial sweeps 0 to 180
		// across the top. The full dial sweeps from -60 to 240, leaving a 60-degree gap at the
		// bottom.
		double startAngle = isFull ? -60 : 0;
		double angleExtent = isFull ? 300 : 180;

		Arc2D majorArc = null;
		Arc2D minorArc = null;
		double minorWidth = 0;
		double majorWidth = 0;
		double minorRate = 20;

		double maxValue;

		if(coordDescriptor.getMaximum() != null) {
			maxValue = coordDescriptor.getMaximum().doubleValue();
		}
		else {
			maxValue = getMaxDatasetValue(first);
		}

		double minValue;

		if(coordDescriptor.getMinimum() != null) {
			minValue = coordDescriptor.getMinimum().doubleValue();
		}
		else {
			minValue = getMinDatasetValue(first);
		}

		Rectangle rectangle = getBounds();

		double left = 0;
		double right = rectangle.getMaxX();
		double top = 0;
		double bottom = rectangle.getMaxY();

		// getOuterMaxLabelWidth returns twice the widest outer label, and half of that plus 10
		// comes off each side. Each side therefore loses the widest label plus 5, capped so no
		// more than half the width is taken in total.
		double maxLabelWidth = Math.min(getOuterMaxLabelWidth(fontMetrics, first,
						  minValue, maxValue) + 10, rectangle.width * 0.5);
			
		left += maxLabelWidth / 2;
		right -= maxLabelWidth / 2;

		// A font height is kept free above and below the dial for the labels drawn outside the
		// ring.
		top += fontMetrics.getHeight();
		bottom -= fontMetrics.getHeight();

		Rectangle2D outerRect = new Rectangle2D.Double(left, top, right - left, bottom - top);

		outerRect = getMaxBounds(outerRect, isFull);

		// In the full dial with X labels shown, both arcs move down by half a font height.
		double halfLineW = 0;

		if(isFull && !coordDescriptor.isHideXLabels()) {
			halfLineW = fontMetrics.getHeight() / 2.0;
		}

		boolean pieBorder = chartDescriptor.getPlotDescriptor().getPieBorderLineStyle() != 0;

		g2d.setColor(getForeground());

		// draw plot arcs
		majorArc = new Arc2D.Double(outerRect.getX(), outerRect.getY() + halfLineW,
							   outerRect.getWidth(), outerRect.getHeight(),
							   startAngle, angleExtent, Arc2D.OPEN);
		// Ring thickness is the horizontal distance from the center to the arc's end point,
		// divided by four. In the half dial the end point at 180 degrees lies a full radius away,
		// so the ring is radius/4 thick. At 240 degrees it lies half a radius away, so the full
		// dial's ring is radius/8 thick.
		minorWidth = (majorArc.getCenterX() - majorArc.getEndPoint().getX()) / 4;
		minorArc = new Arc2D.Double(outerRect.getX() + minorWidth,
							   outerRect.getY() + minorWidth + halfLineW,
							   outerRect.getWidth() - minorWidth * 2,
							   outerRect.getHeight() - minorWidth * 2,
							   startAngle, angleExtent, Arc2D.OPEN);

		// The full dial closes the two ends of the ring with radial segments, while the half dial
		// draws a baseline across the diameter.
		if(isFull) {
			g2d.draw(new Line2D.Double(majorArc.getStartPoint(), minorArc.getStartPoint()));
			g2d.draw(new Line2D.Double(majorArc.getEndPoint(), minorArc.getEndPoint()));
		}
		else {
			g2d.draw(new Line2D.Double(majorArc.getStartPoint(), majorArc.getEndPoint()));
		}

		// With no datasets, or a row where every value is zero, only the empty ring is drawn with
		// No Data, Min and Max labels, and no scale or needles.
		if(chartLens.getDatasetSize() == 0 || isAllZero(first)) {
			g2d.draw(majorArc);
			g2d.draw(minorArc);

			double hY;

			if(isFull) {
				hY = majorArc.getY() + majorArc.getHeight() - fontMetrics.getHeight();
			}
			else {
				hY = majorArc.getCenterY() + fontMetrics.getAscent() - 1;
			}

			ChartUtil.drawLabel(g, Catalog.getCatalog().getString("No Data"),
			             majorArc.getCenterX(), majorArc.getCenterY() - 10,
			             0, 18, false, getShapeContainer());

			ChartUtil.drawLabel(g, Catalog.getCatalog().getString("Min"),
			             majorArc.getX(), hY,
			             0, 18, false, getShapeContainer());

			ChartUtil.drawLabel(g, Catalog.getCatalog().getString("Max"),
			             majorArc.getX() + majorArc.getWidth(), hY,
			             0, 18, false, getShapeContainer());

			return first + 1;
		}

		// Target wedges and ticks are drawn as full pies and segments first. The hole fill below
		// then trims the wedges down to the ring band.
		if(chartDescriptor.getPlotDescriptor().getTargetCount() > 0) {
			drawTargetLine(g2d, majorArc, minorArc, minValue, maxValue,
						   chartDescriptor.getPlotDescriptor(), startAngle, angleExtent, isFull);
		}

		ArrayList labelBounds = new ArrayList();

		// Clones are passed because drawIncrementLine resizes and re-angles the arcs it receives.
		drawIncrementLine(g2d, (Arc2D) majorArc.clone(), (Arc2D) minorArc.clone(),
						  minValue, maxValue, labelBounds, startAngle, angleExtent, isFull);

		// erase hole of circle
		g.setColor((getBackground() != null && (getBackground() instanceof Color)) ? getBackground() : Color.white);
		// Fills the inner disc as a pie in the background color, or white when the background is
		// not a Color. This removes the inner part of the target wedges, while tick lines stay
		// because they lie only between the two arcs.
		g2d.fill(new Arc2D.Double(minorArc.getX(), minorArc.getY(),
							minorArc.getWidth(), minorArc.getHeight(),
							startAngle, angleExtent, Arc2D.PIE));

		g2d.setColor(getForeground());

		// Both arcs are reset to the full sweep and drawn again, because the wedge fills and the
		// hole fill painted over their outlines.
		majorArc.setAngleStart(startAngle);
		majorArc.setAngleExtent(angleExtent);
		g2d.draw(majorArc);

		minorArc.setAngleStart(startAngle);
		minorArc.setAngleExtent(angleExtent);
		g2d.draw(minorArc);

		ArrayList shapes = new ArrayList();

		// pieBorder becomes the drawLine flag, so needle edges are outlined only when the pie
		// border line style is non-zero.
		renderNeedles(g2d, (Arc2D) majorArc.clone(), first, true, pieBorder, minValue, maxValue,
					  shapes, startAngle, angleExtent);

		drawValueLabel(g2d, outerRect.getBounds(), shapes, labelBounds, (Arc2D) majorArc.clone(),
					   (Arc2D) minorArc.clone(), first, minValue, maxValue, startAngle, angleExtent, isFull);

		majorArc = null;
		minorArc = null;

		g2d.setColor(getForeground());

		return first + 1;
	}

	/**
	 * Returns true when each value in the row, read through Tool.doubleValue with a default of 0,
	 * is zero, and also when there are no datasets. A NaN compares unequal to zero and so counts
	 * as non-zero.
	 */
	private boolean isAllZero(int row) {
		ChartLens chartLens = getChartLens();
		for(int i=0; i<chartLens.getDatasetSize(); i++) {
			double dvalue = Tool.doubleValue(chartLens.getData(row, i), 0);
			if(Math.abs(dvalue) != 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns a square whose side is min(width, height) for the full dial or min(width, 2 *
	 * height) for the half dial, never below 20, centered horizontally. The half dial uses only
	 * the top half of its circle, so top is offset by h/4 instead of h/2. For example, a 400 by
	 * 150 box gives side 300 and a top equal to the box top, so the 150-high semicircle fills the
	 * box.
	 */
	private Rectangle2D getMaxBounds(Rectangle2D outerRect, boolean isFull) {
		double left = 0;
		double top = 0;
		double w = 0;
		double h = 0;

		double maxSize = Math.min(outerRect.getWidth(), outerRect.getHeight() * (isFull ? 1 : 2));

		w = Math.max(20, maxSize);
		h = Math.max(20, maxSize);
		left = outerRect.getX() + (outerRect.getWidth() / 2) - (w / 2);
		top = outerRect.getY() + (outerRect.getHeight() / 2) - (h / (isFull ? 2 : 4));

		return new Rectangle2D.Double(left, top, w, h);
	}

	/**
	 * Draws one triangular needle for each dataset whose value is non-null and within [minValue,
	 * maxValue]; other values are skipped. Values and range are shifted so the minimum becomes
	 * zero before the angle is computed. Each polygon is registered with the shape container and
	 * inserted at the front of shapes, so shapes lists the last dataset first. The hub dot is
	 * drawn last, over the needle bases.
	 */
	private void renderNeedles(Graphics2D g2d, Arc2D arc, int row, boolean fillNeedle,
							   boolean drawLine, double minValue, double maxValue, ArrayList shapes,
							   double startAngle, double angleExtent)
	{
		ChartDescriptor chartDescriptor = getChartDescriptor();
		ChartLens chartLens = getChartLens();

		double radius = 0;

		int dot = 5;

		double adjust = 0;

		Arc2D line1 = arc;
		Arc2D line2;
		double maxZero = maxValue;
		double minZero = minValue;

		// Shifting by -minValue turns the range into [0, max - min], which is what
		// getAngleExtentFrom0 expects.
		if(minValue != 0) {
			adjust = 0 - minValue;
			minZero += adjust;
			maxZero += adjust;
		}

		g2d.setColor(getForeground());

		// A circle of radius dot around the dial center, used only to find the two base points of
		// each needle.
		line2 = new Arc2D.Double(arc.getCenterX() - dot, arc.getCenterY() - dot,
							dot * 2, dot * 2, 0, 360, Arc2D.OPEN);

		Ellipse2D dotShape = new Ellipse2D.Double(arc.getCenterX() - dot, arc.getCenterY() - dot,
										dot * 2, dot * 2);

		Color oldColor = null;

		for(int i = 0; i < chartLens.getDatasetSize(); i++) {
			Number value = chartLens.getData(row, i);

			if(value == null) {
				continue;
			}

			double dvalue = value.doubleValue() + adjust;

			if(dvalue < minZero || dvalue > maxZero) {
				continue;
			}

			Polygon poly = new Polygon();

			double fromZero = getAngleExtentFrom0(minZero, maxZero, dvalue, angleExtent);

			// The tip is the end point of the major arc swept to the value's angle.
			line1.setAngleStart(startAngle);
			line1.setAngleExtent(fromZero);
			Point2D ep1 = line1.getEndPoint();
			poly.addPoint((int) ep1.getX(), (int) ep1.getY());

			// A half circle that starts 90 degrees before the needle angle ends 90 degrees after
			// it, so its end points form a base perpendicular to the needle.
			line2.setAngleStart(startAngle + fromZero - 90);
			line2.setAngleExtent(180);
			Point2D sp2 = line2.getStartPoint();
			poly.addPoint((int) sp2.getX(), (int) sp2.getY());
			Point2D ep2 = line2.getEndPoint();
			poly.addPoint((int) ep2.getX(), (int) ep2.getY());

			// The tip is added again to close the triangle.
			poly.addPoint((int) ep1.getX(), (int) ep1.getY());

			if(fillNeedle) {
				if(chartDescriptor.getPlotDescriptor().getColor(i) instanceof Color) {
					oldColor = (Color) chartDescriptor.getPlotDescriptor().getColor(i);
				}

				Common.fill(g2d, poly, getFillObject(row, i, true));
				getShapeContainer().addShape(row, i, poly);
				shapes.add(0, poly);
			}

			if(drawLine) {
				g2d.setColor(chartDescriptor.getPlotDescriptor().getPieBorderColor());
				int lineStyle = chartDescriptor.getPlotDescriptor().getPieBorderLineStyle();
				Common.drawLine(g2d, (float) ep1.getX(), (float) ep1.getY(), (float) sp2.getX(), (float) sp2.getY(), lineStyle);
				ep1 = line1.getEndPoint();
				Common.drawLine(g2d, (float) ep1.getX(), (float) ep1.getY(), (float) ep2.getX(), (float) ep2.getY(), lineStyle);
			}
		}

		// The hub dot takes the plot color of the last filled needle whose color is a Color, and
		// black otherwise.
		if(oldColor != null) {
			g2d.setColor(oldColor);
		}
		else {
			g2d.setColor(Color.black);
		}

		g2d.fill(dotShape);
	}

	/**
	 * Orders ChartTarget objects by ascending numeric value; each target's value must be non-null
	 * or the unboxing throws.
	 */
	private Comparator comp = new Comparator() {
		public int compare(Object arg0, Object arg1) {
			double p1Value = ((ChartTarget) arg0).getValue().doubleValue();
			double p2Value = ((ChartTarget) arg1).getValue().doubleValue();

			if(p1Value < p2Value) {
				return -1;
			}

			if(p1Value > p2Value) {
				return 1;
			}

			return 0;
		}
	};

	/**
	 * Get the shown value label according to the value, percentage, etc.
	 */
	protected String getValuePercentage(Number val) {
		if (val == null) {
			return "";
		}

		// Without a plot value format, the locale's default percent format is used, so 0.5 prints
		// as a percent string such as 50%.
		Format format = descriptor.getPlotDescriptor().getValueFormat();
		if (format == null) {
			format = PERCENT_FORMAT;
		}

		return XUtil.format(format, val);
	}

	/**
	 * Returns the sweep, measured from startAngle, for a value that has been shifted so the
	 * minimum is zero: angleExtent * (1 - value / (max - min)). The minimum maps to the full
	 * extent (the far end) and the maximum to 0 (the start). For min 0, max 100, value 25 and
	 * extent 180, the result is 135, which is left of top. An empty or inverted range gives 0.
	 */
	private double getAngleExtentFrom0(double min, double max, double value, double angleExtent)
	{
		if(max > min) {
			return angleExtent * (1 - (value / (max - min)));
		}
		else {
			return 0;
		}
	}

	/**
	 * Sorts the targets by value and paints each one as a pie wedge in its color. Each wedge runs
	 * from the target's own angle back toward the minimum end, stopping at the angle of the next
	 * lower target. For example, on a half dial with range 0 to 100 and targets at 30 and 70,
	 * target 30 maps to 126 degrees and fills 126 to 180. Target 70 maps to 54 and fills 54 to
	 * 126. Values above the highest target stay unpainted.
	 */
	private void drawTargetLine(Graphics2D g2d, Arc2D majorArc, Arc2D minorArc, double minValue,
								double maxValue, PlotDescriptor pd,
								double startAngle, double angleExtent, boolean isFull) {
		double min = minValue;
		double max = maxValue;
		double start = 0;
		double end = 0;

		Vector v = new Vector();

		for(int i = 0; i < pd.getTargetCount(); i++) {
			v.add(pd.getTargetAt(i));
		}

		Collections.sort(v, comp);

		// end starts at angleExtent rather than startAngle + angleExtent. For the full dial, 300
		// lies past 240, and the clamp below pulls it back.
		end = angleExtent;

		for(int i = 0; i < v.size(); i++) {
			ChartTarget target = (ChartTarget) v.get(i);
			// Only the difference from min enters the formula, so passing target - min with the
			// unshifted range gives the same angle as the shifted form.
			start = startAngle + getAngleExtentFrom0(min, max, target.getValue().doubleValue() - min, angleExtent);

			if(start < startAngle) {
				start = startAngle;
			}

			if(start > startAngle + angleExtent) {
				start = startAngle + angleExtent;
			}

			if(end > startAngle + angleExtent) {
				end = startAngle + angleExtent;
			}

			Arc2D.Double arc = new Arc2D.Double(majorArc.getX(), majorArc.getY(), majorArc.getWidth(),
						 majorArc.getHeight(), start, end - start, Arc2D.PIE);

			g2d.setColor(target.getColor());
			g2d.draw(arc);
			g2d.fill(arc);

			// The next, higher target's wedge ends where this one starts.
			end = start;
		}

		g2d.setColor(getForeground());
	}

	/**
	 * Returns the largest non-null value in the row. The first non-null value seeds the search so
	 * that all-negative rows work, and the result is 0 when every value is null or there are no
	 * datasets.
	 */
	private double getMaxDatasetValue(int row) {
		ChartLens chartLens = getChartLens();
		boolean bFirst = true;
		double maxVal = 0;

		for(int i=0; i<chartLens.getDatasetSize(); i++) {
			Number value = chartLens.getData(row, i);

			if(value != null) {
				if(bFirst) {
					maxVal = value.doubleValue();
					bFirst = false;
				}
				else {
					if(value.doubleValue() > maxVal) {
						maxVal = value.doubleValue();
					}
				}
			}
		}

		return maxVal;
	}

	/**
	 * Returns the smallest non-null value in the row, seeded the same way, and 0 when no value is
	 * present.
	 */
	private double getMinDatasetValue(int row) {
		ChartLens chartLens = getChartLens();
		boolean bFirst = true;
		double minVal = 0;

		for(int i=0; i<chartLens.getDatasetSize(); i++) {
			Number value = chartLens.getData(row, i);

			if(value != null) {
				if(bFirst) {
					minVal = value.doubleValue();
					bFirst = false;
				}
				else {
					if(value.doubleValue() < minVal) {
						minVal = value.doubleValue();
					}
				}
			}
		}

		return minVal;
	}

	/**
	 * Draws the Min and Max scale labels at the ends of the sweep unless Y labels are hidden. Only
	 * when a major increment is set does it go on to draw minor ticks, major ticks and major value
	 * labels, appending each major label's rectangle to labelBounds. Both arcs are modified in
	 * place.
	 */
	private void drawIncrementLine(Graphics2D g2d, Arc2D majorArc, Arc2D minorArc, double minValue,
									double maxValue, ArrayList labelBounds, double startAngle,
									double angleExtent, boolean isFull)
	{
		CoordDescriptor coordDescriptor = getChartDescriptor().getCoordDescriptor();
		Number incr = coordDescriptor.getIncrement();
		Number minor = coordDescriptor.getMinorIncrement();
		Format format = coordDescriptor.getYAxisFormat();
		String str = "";
		FontMetrics fontMetrics = g2d.getFontMetrics();

		if(!coordDescriptor.isHideYLabels()) {
			Point2D startPoint = majorArc.getStartPoint();
			Point2D endPoint = majorArc.getEndPoint();

			// In the half dial, both scale labels sit just below the baseline, with the minimum at
			// the left. In the full dial, the minimum sits near the end point at lower left and
			// the maximum near the start point at lower right.
			double hY = isFull ? startPoint.getY() - 5 : majorArc.getCenterY() +
				fontMetrics.getAscent() - 1;

			double hX = isFull ? endPoint.getX() + 10 : majorArc.getX() + 10;

			double aX = isFull ? startPoint.getX() - 10 : majorArc.getX() +
				majorArc.getWidth() - 10;

			str = (format != null) ? XUtil.format(format, new Double(minValue)) :
				Tool.toString(new Double(minValue));

			ChartUtil.drawLabel(g2d, Catalog.getCatalog().getString(str), hX, hY,
				0,
				18, false, getShapeContainer());

			str = (format != null) ? XUtil.format(format, new Double(maxValue)) :
				Tool.toString(new Double(maxValue));

			ChartUtil.drawLabel(g2d, Catalog.getCatalog().getString(str), aX, hY,
				0,
				18, false, getShapeContainer());
		}

		// Without a major increment nothing more is drawn, not even minor ticks.
		if(incr == null) {
			return;
		}

		Point2D startPoint = null;
		Point2D endPoint = null;
		Point2D startPointZero = null;
		Point2D endPointZero = null;

		double rotation = -ChartUtil.normalizeRotation(coordDescriptor.getYLabelRotation());

		double dIncr = incr != null ? incr.doubleValue() : 0;
		double dMinor = minor != null ? minor.doubleValue() : 0;

		double minZero = minValue;
		double maxZero = maxValue;

		double adjust = 0;

		if(minValue != 0) {
			adjust = 0 - minZero;
			minZero += adjust;
			maxZero += adjust;
		}

		if(coordDescriptor.isYAxisTick() && dMinor > 0) {
			majorArc.setAngleStart(startAngle);
			minorArc.setAngleStart(startAngle);

			// Minor ticks step from the shifted minimum, so the first tick marks the minimum end.
			// The loop stops before the maximum, and each tick is the segment between the two
			// arcs' end points at that angle.
			for(double value = minZero; value < maxZero; value += dMinor) {
				double fromZeroAngle = getAngleExtentFrom0(minZero, maxZero, value, angleExtent);

				majorArc.setAngleExtent(fromZeroAngle);
				minorArc.setAngleExtent(fromZeroAngle);

				startPoint = majorArc.getEndPoint();
				endPoint = minorArc.getEndPoint();

				g2d.draw(new Line2D.Double(startPoint, endPoint));
			}
		}

		if(dIncr > 0 && (coordDescriptor.isYAxisTick() || !coordDescriptor.isHideYLabels())) {
			// The major arc grows by 5 pixels on every side, so major ticks reach 5 pixels past
			// the ring and their labels sit just outside it.
			double l = majorArc.getX() - 5;
			double t = majorArc.getY() - 5;
			double w = majorArc.getWidth() + 10;
			double h = majorArc.getHeight() + 10;

			majorArc.setArc(l, t, w, h, 0, 0, Arc2D.OPEN);
			minorArc.setAngleStart(0);

			// Major steps start one increment above the minimum and stop before the maximum,
			// because the ends already carry scale labels. For example, range 0 to 100 with
			// increment 25 gives 25, 50 and 75.
			for(double value = minZero + dIncr; value < maxZero; value += dIncr) {
				double fromZeroAngle = getAngleExtentFrom0(minZero, maxZero, value, angleExtent);
				majorArc.setAngleStart(startAngle);
				minorArc.setAngleStart(startAngle);
				majorArc.setAngleExtent(fromZeroAngle);
				minorArc.setAngleExtent(fromZeroAngle);

				startPoint = majorArc.getEndPoint();
				endPoint = minorArc.getEndPoint();

				if(coordDescriptor.isYAxisTick()) {
					g2d.draw(new Line2D.Double(startPoint, endPoint));
				}

				if(!coordDescriptor.isHideYLabels()) {
					// Subtracting adjust turns the shifted value back into the original scale for
					// the label text.
					str = (format != null) ? XUtil.format(format, new Double(value -
									   adjust)) :
						Tool.toString(new Double(value - adjust));

					int w1 = fontMetrics.stringWidth(str);

					// offsetX is the sweep at which a tick points straight up: 90 for the half
					// dial and 150 for the full dial (-60 + 150 = 90). Labels left of top move
					// left by half their width, labels right of top move right, and a straight-up
					// label stays put.
					double offsetX = (isFull) ? 150 : 90;

					double hX = startPoint.getX();

					if(!(Math.abs(fromZeroAngle - offsetX) < 0.1)) {
						if(fromZeroAngle > offsetX) {
							hX -= w1 / 2;
						}
						else if(fromZeroAngle < offsetX) {
							hX += w1 / 2;
						}
					}

					double vY = startPoint.getY() - 5;

					Rectangle2D rect = new Rectangle2D.Double(hX, vY, w1,
														fontMetrics.getHeight() + 0.5);

					labelBounds.add(rect);

					ChartUtil.drawLabel(g2d, str, hX,
									vY, rotation,
									18, false, getShapeContainer());
				}
			}
		}
	}

	/**
	 * For each in-range dataset, draws a value or percentage label and the dataset's label at the
	 * needle's angle. Value labels go on an arc 10 pixels inside the inner ring, or at the bottom
	 * center when a full dial has a single dataset. The shape container picks the final position,
	 * and nothing is drawn when it returns null. Dataset labels go on an arc one font height
	 * outside the outer ring.
	 */
	private void drawValueLabel(Graphics2D g2d, Rectangle bounds, ArrayList shapes,
								ArrayList labelBounds, Arc2D majorArc, Arc2D minorArc, int row,
								double minValue, double maxValue, double startAngle,
								double angleExtent, boolean isFull)
	{
		ChartDescriptor chartDescriptor = getChartDescriptor();
		CoordDescriptor coordDescriptor = chartDescriptor.getCoordDescriptor();
		PlotDescriptor pd = chartDescriptor.getPlotDescriptor();
		ChartLens chartLens = getChartLens();

		FontMetrics fontMetrics = g2d.getFontMetrics();

		Point2D point2D;

		double fW;
		double fH = fontMetrics.getHeight() + 1;

		double maxZero = maxValue;
		double minZero = minValue;

		double adjust = 0;

		if(minValue != 0) {
			adjust = -minValue;
			minZero += adjust;
			maxZero += adjust;
		}

		double offset = fontMetrics.getHeight();

		Arc2D outTextArc = new Arc2D.Double(majorArc.getX() - offset, majorArc.getY() - offset,
								  majorArc.getWidth() + offset * 2,
								  majorArc.getHeight() + offset * 2,
								  startAngle, angleExtent, Arc2D.OPEN);

		Arc2D outLineArc = new Arc2D.Double(majorArc.getX() - offset * 2,
								  majorArc.getY() - offset * 2,
								  majorArc.getWidth() + offset * 4,
								  majorArc.getHeight() + offset * 4,
								  startAngle, angleExtent, Arc2D.OPEN);

		offset = 10;

		Arc2D inTextArc = new Arc2D.Double(minorArc.getX() + offset,
								 minorArc.getY() + offset,
								 minorArc.getWidth() - offset * 2,
								 minorArc.getHeight() - offset * 2,
								 startAngle, angleExtent, Arc2D.OPEN);

		g2d.setColor(getForeground());

		Point2D startPoint2D = null;
		Point2D endPoint2D = null;

		int alignment = 18;

		// Value labels from an earlier paint are cleared so that placement only avoids labels from
		// this pass.
		getShapeContainer().clearValueLabels();

		for(int i = 0; i < chartLens.getDatasetSize(); i++) {
			Number value1 = chartLens.getData(row, i);

			if(value1 == null) {
				continue;
			}

			double dvalue1 = value1.doubleValue() + adjust;

			if(dvalue1 < minZero || dvalue1 > maxZero) {
				continue;
			}

			double fromZeroAngle = getAngleExtentFrom0(minZero, maxZero, dvalue1, angleExtent);

			if(pd.isShowValue() || pd.isShowPercentage()) {
				String item = null;

				if(pd.isShowValue()) {
					item = getValueLabel(value1, row, i);
				}
				else if(pd.isShowPercentage()) {
					// The percentage is the shifted value over the range: for range 20 to 120 and
					// value 70, it is 50 / 100 = 0.5.
					item = getValuePercentage(new Float(Math.abs(dvalue1) / maxZero));
				}

				if(item != null) {
					item = item.trim();

					Rectangle bound = null;

					if(isFull && chartLens.getDatasetSize() == 1) {
						double bX = majorArc.getCenterX();
						double bY = majorArc.getY() + majorArc.getHeight() - fH;

						int w = fontMetrics.stringWidth(item);

						bound = new Rectangle((int) bX, (int) bY, w, (int) fH);
					}
					else {
						inTextArc.setAngleStart(startAngle);
						inTextArc.setAngleExtent(fromZeroAngle);
						point2D = inTextArc.getEndPoint();

						int w = fontMetrics.stringWidth(item);
						double bX = point2D.getX();
						double bY = point2D.getY();

						bound = new Rectangle((int) bX, (int) bY, w,
									 fontMetrics.getHeight());
					}

					Rectangle location = getShapeContainer().getValueLabelLocation(bound, item, bounds, alignment);

					// The label is drawn in the dataset's value color, and the previous color is
					// restored afterwards.
					Color prevColor = g2d.getColor();

					g2d.setColor(getValueColor(row, i));

					if(location != null) {
						ChartUtil.drawLabel(g2d, item, location.x, location.y,
								 -chartDescriptor.getPlotDescriptor().getValueRotation(), alignment,
								 coordDescriptor.isHideOverlappedXLabels(), getShapeContainer());
					}

					g2d.setColor(prevColor);
				}
			}

			if(!coordDescriptor.isHideXLabels()) {
				outTextArc.setAngleStart(startAngle);
				outTextArc.setAngleExtent(fromZeroAngle);
				point2D = outTextArc.getEndPoint();

				String label = chartLens.getLabel(i);
				label = label != null ? label.trim() : "";

				fW = fontMetrics.stringWidth(label);

				ChartUtil.drawLabel(g2d, label, point2D.getX(), point2D.getY(),
								 -getXLabelRotation(), alignment,
								 coordDescriptor.isHideOverlappedXLabels(), getShapeContainer(), false);
			}
		}
	}

	/**
	 * Returns true when any shape in the list intersects rect, and false for a null or empty list.
	 */
	private boolean isOverlap(ArrayList list, Rectangle2D rect) {
		boolean b = false;

		if(list == null) {
			return false;
		}

		for(int i = 0; i < list.size(); i++) {
			if(((Shape) list.get(i)).intersects(rect)) {
				b = true;
				break;
			}
		}

		return b;
	}

	/**
	 * Returns true when any rectangle in the list crosses the line; every element must be a
	 * Rectangle2D or the cast fails.
	 */
	private boolean isOverlap(ArrayList list, Line2D line) {
		boolean b = false;

		if(list == null) {
			return false;
		}

		for(int i = 0; i < list.size(); i++) {
			if(((Rectangle2D) list.get(i)).intersectsLine(line)) {
				b = true;
				break;
			}
		}

		return b;
	}

	/**
	 * Add a legend label for each dataset.
	 */
	protected int getLegendLabels(List legends, int idx) {
		// Only the call with idx 0 adds entries, one per dataset, so the legend is built once.
		// Both paths return idx + 1.
		if(idx > 0) {
			return idx + 1;
		}

		ChartLens cl = getChartLens();
		PlotDescriptor pd = getChartDescriptor().getPlotDescriptor();

		for(int i = 0; i < cl.getDatasetSize(); i++) {
			String str = getLegendLabel(i, true);

			if(str == null) {
				// Datasets without a legend label are listed as Column(i).
				str = "Column(" + i + ")";
			}

			Object color = pd.getColor(i);
			legends.add(new LegendLabel(str, color, getForeground(), getFont(), false));
		}

		return ++idx;
	}

	/**
	 * Returns the summed widths of the first and last dataset labels. Any exception is swallowed
	 * and whatever width was summed so far is returned, and concatenating with an empty string
	 * makes a null label measure as "null".
	 */
	private int getLabelLength(FontMetrics fontMetrics) {
		ChartLens chartLens = getChartLens();
		int maxLabel = 0;

		try {
			int min = 0;
			int max = chartLens.getDatasetSize();

			String minStr = chartLens.getLabel(min);
			maxLabel += fontMetrics.stringWidth(minStr + "");
			String maxStr = chartLens.getLabel(max - 1);
			maxLabel += fontMetrics.stringWidth(maxStr + "");
		}
		catch(Exception e) {}

		return maxLabel;
	}

	private double getXLabelRotation() {
		Number n = getChartDescriptor().getCoordDescriptor().getXLabelRotation();

		return n == null ? 0 : n.doubleValue();
	}

	/**
	 * Returns twice the widest outer label; paint halves this per side, so each side gets room for
	 * one full label.
	 */
	private double getOuterMaxLabelWidth(FontMetrics fm, int row, double minValue, double maxValue) {
		String[] labels = getOuterLabels(row, minValue, maxValue);
		double maxW = 0.0;

		for(int i = 0; i < labels.length; i++) {
			maxW = Math.max(fm.stringWidth(labels[i]), maxW);
		}

		return maxW * 2;
	}

	/**
	 * Collects the labels that can appear outside the ring, for sizing only. An empty or all-zero
	 * row gives just Min and Max. Otherwise it gives the trimmed dataset labels when X labels are
	 * shown, plus two increment labels when Y labels are shown and an increment is set.
	 */
	private String[] getOuterLabels(int row, double minValue, double maxValue) {
		List labels = new ArrayList();
		ChartLens chartLens = getChartLens();
		ChartDescriptor chartDescriptor = getChartDescriptor();
		CoordDescriptor cd = chartDescriptor.getCoordDescriptor();
		PlotDescriptor pd = chartDescriptor.getPlotDescriptor();

		if(chartLens.getDatasetSize() == 0 || isAllZero(row)) {
			return new String[] {Catalog.getCatalog().getString("Min"), Catalog.getCatalog().getString("Max")};
		}

		for(int i = 0; i < chartLens.getDatasetSize(); i++) {
			String item = chartLens.getLabel(i);

			if(!cd.isHideXLabels() && item != null) {
				labels.add(item.trim());
			}
		}

		Format format = cd.getYAxisFormat();
		Number incr = cd.getIncrement();
		Number minor = cd.getMinorIncrement();

		double dIncr = incr == null ? 0 : incr.doubleValue();
		double dMinor = minor == null ? 0 : minor.doubleValue();

		// Only the values one increment above the minimum and one increment below the maximum are
		// measured, not every increment label.
		if(!cd.isHideYLabels() && dIncr > 0) {
			double i1 = minValue + dIncr;
			double i2 = maxValue - dIncr;
			String item1 = (format != null) ? XUtil.format(format, new Double(i1)) :
				Tool.toString(new Double(i1));
			String item2 = (format != null) ? XUtil.format(format, new Double(i2)) :
				Tool.toString(new Double(i2));

			labels.add(item1);
			labels.add(item2);
		}

		String[] result = new String[labels.size()];
		labels.toArray(result);
		return result;
	}

	/**
	 * A single percent format shared by all instances, used when the plot has no value format.
	 */
	private static final NumberFormat PERCENT_FORMAT =
		NumberFormat.getPercentInstance();
}
