/*
 * Lays out and paints a three-dimensional chart coordinate system in which the x and y axes share
 * one range and the z axis has its own. layout computes the ranges, the plot area and the
 * projection factors. paint and paintAxes then call the three axis painters: each painter runs
 * once with pass true for backgrounds, back edges and grid lines, and once with pass false for
 * front edges, ticks and labels. Every 3D point is projected by the inner translator, and the
 * private translatePoint shifts its result by the plot area's offset. The fields that layout and
 * calculateZRange set are shared by the painters and the translator, so layout must run before any
 * painting or translation.
 */
package fendato.report.chart.coord;

import fendato.report.ReportLog;
import fendato.report.chart.ChartCoord;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.CoordDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.chart.renderer.Coord3DRenderer;
import fendato.report.internal.Common;
import fendato.report.internal.MetaImage;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.text.Format;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;

/**
 * Coord3D is the coordinate system for three-dimensional charts.
 */
public class Coord3D extends ChartCoord {
	/**
	 * Computes the axis ranges, the plot area inside the chart bounds and the projection factors
	 * used by the translator. With fewer than 3 datasets it logs an error and leaves every field
	 * unchanged, so origin and clientBounds stay null if this is the first call.
	 */
	protected void layout() {
		if (getChartLens().getDatasetCount() < 3) {
			ReportLog.print("3D charts must have at least 3 datasets", ReportLog.ERROR);
			return;
		}

		calculateXRange();
		calculatePrimaryYRange();
		calculateZRange();

		// x and y axes share the same range
		setXMin(Math.min(getXMin(), getYMin()));
		// Order matters here: the x fields are widened first and then copied into y. For x 0..50
		// and y -2..80, both axes end up with min(0, -2) = -2 and max(50, 80) = 80.
		setYMin(getXMin());
		setXMax(Math.max(getXMax(), getYMax()));
		setYMax(getXMax());
		// The log bounds are refreshed from the merged range, because the merge can change either
		// end.
		setXLogMinimum(log(getXMin()));
		setXLogMaximum(log(getXMax()));
		setYLogMinimum(log(getYMin()));
		setYLogMaximum(log(getYMax()));

		// Both axes start at the lower of their two increment-aligned starts, to match the shared
		// range.
		yStart = getYStart(getYIncrement());
		xStart = getXStart(getXIncrement());
		yStart = Math.min(yStart, xStart);
		xStart = yStart;

		FontMetrics fm = Common.getFontMetrics(getFont());
		Rectangle bounds = getBounds();
		// Margins are set as follows: on the left, half the widest x label, or YLABEL_GAP when
		// that half is zero; on the right, the wider of the x and z labels plus two 3-pixel gaps;
		// on top, half a line; at the bottom, one line plus 6 pixels.
		int left = getMaxXLabelWidth()/2 > 0 ?
			getMaxXLabelWidth()/2 : YLABEL_GAP;
		int right = Math.max(getMaxXLabelWidth(), getMaxZLabelWidth());
		right += 3 + 3;
		int top = fm.getHeight()/2;
		int bottom = fm.getHeight() + 3 + 3;

		// calculate client bounds
		clientBounds = new Rectangle();
		// clientBounds is in chart coordinates. A 400x300 chart with left 20, right 60, top 6 and
		// bottom 24 gives a 320x270 plot area at (20, 6).
		clientBounds.x = left;
		clientBounds.y = top;
		clientBounds.width = bounds.width - left - right;
		clientBounds.height = bounds.height - top - bottom;

		// The origin, in plot-area coordinates, is where the y axis runs right and the z axis runs
		// up. A 320x270 area gives origin (160, 180), yAxisLength 160 and zAxisLength 180.
		origin = new Point2d(clientBounds.width/2, 2*clientBounds.height/3);
		yAxisLength = clientBounds.width/2.0;
		zAxisLength = 2*clientBounds.height/3.0;
		// xcos is the cosine of the angle between two vectors: the one from the plot-area corner
		// to the origin, and (origin.x, origin.y + 1). The translator scales the leftward shift
		// for x by it.
		Vector2d originVector = new Vector2d(new Point2d(origin.x, origin.y));
		originVector.sub(new Point2d(clientBounds.x, clientBounds.y));
		Vector2d yAxisVector = new Vector2d(origin);
		yAxisVector.sub(new Point2d(0, -1));
		xcos = originVector.dot(yAxisVector) /
			(originVector.length() * yAxisVector.length());

		// xsin is likewise a normalized dot product, taken between the plot-area corner plus
		// yAxisVector and (origin.x + 1, origin.y). The translator scales the downward shift for x
		// by it.
		Vector2d labelVector = new Vector2d(clientBounds.x, clientBounds.y);
		labelVector.add(yAxisVector);
		Vector2d xAxisVector = new Vector2d(origin);
		xAxisVector.add(new Point2d(1, 0));
		xsin = labelVector.dot(xAxisVector) /
			(labelVector.length() * xAxisVector.length());
	}


	/**
	 * Render the chart in the specified graphics.
	 */
	public void paint(Graphics g) {
		// The base class paints first, so the ticks, labels and front edges drawn afterwards in
		// the front pass land over whatever it painted.
		super.paint(g);
		if (getChartLens().getDatasetCount() < 3) {
			return;
		}
		paintXAxis(g, false);
		paintYAxis(g, false);
		paintZAxis(g, false);
	}

	/**
	 * Paint the chart axes.
	 */
	protected void paintAxes(Graphics g) {
		// This is the back pass: backgrounds, back edges and grid lines for all three axes,
		// painted in the order x floor, y wall, z wall.
		if (getChartLens().getDatasetCount() < 3) {
			ReportLog.print("3D charts must have least 3 datasets", ReportLog.ERROR);
			return;
		}

		paintXAxis(g, true);
		paintYAxis(g, true);
		paintZAxis(g, true);
	}

	/**
	 * Draws the x axis, which recedes from the front toward the back. With pass true it fills the
	 * floor plane at zStart with the background image or color, then draws the back edge along y =
	 * yStart and the horizontal grid lines. With pass false it draws the front edge along y =
	 * yMax, the ticks and the labels.
	 */
	private void paintXAxis(Graphics g, boolean pass) {
		CoordDescriptor cdesc = getCoordDescriptor();
		int style = cdesc.getAxisLineStyle();
		boolean log = cdesc.isLogarithmicXScale();
		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		// draw axis
		double xJ = xStart;
		// point and next are the two ends of the front edge at y = yMax; the color fill reuses
		// them as its first two corners.
		Point2d point = translatePoint(new Point3d(xJ, getYMax(), zStart));
		Point2d next = translatePoint(new Point3d(getXMax(), getYMax(), zStart));
		if (pass) {
			if (getChartDescriptor().getBackgroundImage() != null &&
				getPlotDescriptor().isBackgroundPlotOnly()) {
				Image image = getChartDescriptor().getBackgroundImage();

				if(image instanceof MetaImage) {
					image = ((MetaImage)image).getImage();
				}

				if(image != null) {
					Tool.waitForImage(image);
					Graphics2D g2 = ChartUtil.createGraphics2D(g);
					// The transform places the image at the floor corner (xStart, yStart, zStart)
					// and shears it by the floor's width-to-height slant so its sides follow the
					// receding x direction. It then scales the image so its width reaches the
					// front edge and its height spans the depth.
					AffineTransform tx = new AffineTransform();
					Point2d back = translatePoint(new Point3d(xJ, yStart, zStart));
					double x = back.x;
					double y = back.y;
					next = translatePoint(new Point3d(getXMax(), yStart, zStart));
					double width = back.x - next.x;
					double height = next.y - back.y;
					tx.setToTranslation(x, y);
					tx.shear(-1 * width/height, 0);
					tx.scale((point.x - x)/image.getWidth(null),
						      height/image.getHeight(null));
					g2.transform(tx);
					g2.drawImage(image, 0, 0, null);
					g2.dispose();
				}
			}
			else if (getBackground() != null &&
				getPlotDescriptor().isBackgroundPlotOnly()) {
				// The corners go (xStart, yMax), (xMax, yMax), (xMax, yStart), (xStart, yStart),
				// all at zStart, tracing the floor's perimeter in order.
				Polygon poly = new Polygon();
				poly.addPoint((int) point.x, (int) point.y);
				poly.addPoint((int) next.x, (int) next.y);
				point = translatePoint(new Point3d(getXMax(), yStart, zStart));
				poly.addPoint((int) point.x, (int) point.y);
				point = translatePoint(new Point3d(xJ, yStart, zStart));
				poly.addPoint((int) point.x, (int) point.y);
				Common.fill(g, poly, getBackground());
			}
		}
		Color ocolor = g.getColor();
		Color color = getAxisColor();
		// A plot-area border overrides the axis color for the edge lines and ticks.
		if (getPlotDescriptor().isPlotAreaBorder()) {
			color = getChartDescriptor().getBorderColor();
		}
		g.setColor(color);
		// The back pass draws the far edge at y = yStart; the front pass draws the near edge at y
		// = yMax, between point and next.
		if (pass) {
			Point2d p1 = translatePoint(new Point3d(xJ, yStart, zStart));
			point = translatePoint(new Point3d(getXMax(), yStart, zStart));
			Common.drawLine(g, (float) p1.x, (float) p1.y, (float) point.x, (float) point.y, style);
		}
		else {
			Common.drawLine(g, (float) point.x, (float) point.y, (float) next.x, (float) next.y, style);
		}
		g.setColor(ocolor);
		double interval = getXIncrement();
		xJ = xStart;
		Number maj = cdesc.getXIncrement();
		Number minor = cdesc.getXMinorIncrement();
		int gstyle = getPlotDescriptor().getGridStyle();

		// without explicit increments, use the increment for minor ticks
		// and twice the increment for major ticks
		if (maj == null && minor == null) {
			// With a computed increment of 5 and no increments set, minor ticks fall every 5 and
			// the major ticks with labels every 10.
			minor = new Double(interval);
			interval *= 2.0;
		}
		// draw ticks
		while (xJ < getXMax()) {
			point = translatePoint(new Point3d(xJ, getYMax(), zStart));
			float x = (float) point.x;
			float y = (float) point.y;
			// Major ticks hang 3 pixels below the front edge, and the label is placed at the
			// tick's lower end.
			float x1 = x;
			float y1 = (y + 3);

			if (!pass && cdesc.isXAxisTick()) {
				g.setColor(color);
				Common.drawLine(g, x, y, x1, y1, style);

				// Minor ticks are skipped on a log scale. Otherwise they are 1.5 pixels long and
				// fill the gap up to the next major tick or xMax, whichever comes first.
				if(!log && minor != null && minor.doubleValue() >= 0) {
					double m = minor.doubleValue();

					for(double i = xJ + m;
						i < Math.min(xJ + interval, getXMax());
						i += m)
					{
						point = translatePoint(new Point3d(i, getYMax(), zStart));
						float mx = (float) point.x;
						float my = (float) point.y;
						Common.drawLine(g, mx, my, mx, my + 1.5f, style);
					}
				}

				g.setColor(ocolor);
			}

			String label;
			Format fmt = cdesc.getXAxisFormat();
			// Tick values are boxed as Float before formatting, so labels carry only float
			// precision.
			label = (fmt != null) ?
				fmt.format(new Float(xJ)) : Tool.toString(new Float(xJ));

			// Unless full labels are requested, labels are shortened toward the capped width from
			// getMaxXLabelWidth.
			if(!cdesc.isShowFullXLabels()) {
				int maxlen = getMaxXLabelWidth();
				// try make label len less than maxlen
				int labellen = fm.stringWidth(label);
				label = shrinkLabel(label, labellen, maxlen);
			}

			if (!pass && !cdesc.isHideXLabels()) {
				ChartUtil.drawLabel(g, label, x, y+3, 0, 10,
					cdesc.isHideOverlappedXLabels(),
					getShapeContainer(), false);
			}
			// Each grid line runs left from the front tick by yAxisLength pixels, across the
			// floor.
			if (pass && gstyle != 0) {
				Color c = g.getColor();
				g.setColor(getPlotDescriptor().getGridColor());
				Common.drawLine(g, x, y, (float) (x - yAxisLength), y, gstyle);
				g.setColor(c);
			}
			// On a log scale the next value is the current one times interval; 0 jumps to 10, and
			// negatives are divided by interval. A result in [-1, 0) is snapped to 0. With
			// interval 10 starting from 0, the steps are 10, 100, 1000.
			if (log) {
				if (xJ >= 0) {
					xJ = (xJ == 0) ? 10 : (xJ * interval);
				}
				else {
					xJ /= interval;
				}
				if (xJ >= -1 && xJ < 0) {
					xJ = 0;
				}
			}
			else {
				xJ += interval;
			}
		}
	}

	/**
	 * Get the maximum label width.
	 */
	protected int getMaxXLabelWidth() {
		// Caps the base-class width at a tenth of the chart width, which is 60 pixels for a
		// 600-pixel-wide chart. layout's margins and paintXAxis's label shrinking both see this
		// cap.
		return Math.min(super.getMaxXLabelWidth(), (int) (getBounds().width/10.0));
	}

	/**
	 * Draws the y axis, which runs left to right. With pass true it fills the back wall at x =
	 * xStart, spanning y and z, then draws that wall's floor edge and the vertical grid lines.
	 * With pass false it draws the front edge at x = xMax, the ticks and the labels.
	 */
	private void paintYAxis(Graphics g, boolean pass) {
		CoordDescriptor cdesc = getCoordDescriptor();
		int style = cdesc.getAxisLineStyle();
		boolean log = cdesc.isLogarithmicYScale();
		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();
		// draw axis
		double yJ = yStart;
		Point2d point = translatePoint(new Point3d(getXMax(), yJ, zStart));
		Point2d next = translatePoint(new Point3d(getXMax(), getYMax(), zStart));
		if (pass) {
			if (getChartDescriptor().getBackgroundImage() != null &&
				getPlotDescriptor().isBackgroundPlotOnly()) {
				Image image = getChartDescriptor().getBackgroundImage();

				if(image instanceof MetaImage) {
					image = ((MetaImage)image).getImage();
				}

				if(image != null) {
					Tool.waitForImage(image);
					Graphics2D g2 = ChartUtil.createGraphics2D(g);
					// The image is translated to the wall corner (xStart, yStart, zMax) and scaled
					// without shear to reach the opposite corner (xStart, yMax, zStart).
					AffineTransform tx = new AffineTransform();
					Point2d back = translatePoint(new Point3d(xStart, yStart, zMax));
					double x = back.x;
					double y = back.y;
					next = translatePoint(new Point3d(xStart, getYMax(), zStart));
					double width = next.x - x;
					double height = next.y - y;
					tx.setToTranslation(x, y);
					tx.scale(width/image.getWidth(null), 
						      height/image.getHeight(null));
					g2.transform(tx);
					g2.drawImage(image, 0, 0, null);
					g2.dispose();
				}
			}
			else if (getBackground() != null &&
				getPlotDescriptor().isBackgroundPlotOnly()) {
				Polygon poly = new Polygon();
				// The wall polygon goes (yStart, zStart), (yMax, zStart), (yMax, zMax), (yStart,
				// zMax), all at x = xStart.
				point = translatePoint(new Point3d(xStart, yStart, zStart));
				poly.addPoint((int) point.x, (int) point.y);
				point = translatePoint(new Point3d(xStart, getYMax(), zStart));
				poly.addPoint((int) point.x, (int) point.y);
				point = translatePoint(new Point3d(xStart, getYMax(), zMax));
				poly.addPoint((int) point.x, (int) point.y);
				point = translatePoint(new Point3d(xStart, yStart, zMax));
				poly.addPoint((int) point.x, (int) point.y);
				Common.fill(g, poly, getBackground());
			}
		}
		Color ocolor = g.getColor();
		Color color = getAxisColor();
		if (getPlotDescriptor().isPlotAreaBorder()) {
			color = getChartDescriptor().getBorderColor();
		}
		g.setColor(color);
		if (pass) {
			Point2d p1 = translatePoint(new Point3d(xStart, yStart, zStart));
			point = translatePoint(new Point3d(xStart, getYMax(), zStart));
			Common.drawLine(g, (float) p1.x, (float) p1.y, (float) point.x, (float) point.y, style);
		}
		else {
			Common.drawLine(g, (float) point.x, (float) point.y, (float) next.x, (float) next.y, style);
		}
		g.setColor(ocolor);
		double interval = getYIncrement();
		yJ = yStart;
		Number maj = cdesc.getIncrement();
		Number minor = cdesc.getMinorIncrement();

		// without explicit increments, use the increment for minor ticks
		// and twice the increment for major ticks
		if (maj == null && minor == null) {
			minor = new Double(interval);
			interval *= 2.0;
		}
		// draw ticks
		while (yJ <= getYMax()) {
			point =  translatePoint(new Point3d(getXMax(), yJ, zStart));
			float x = (float) point.x;
			float y = (float) point.y;

			if (!pass && cdesc.isYAxisTick()) {
				g.setColor(color);
				Common.drawLine(g, x, y, x, (y + 3), style);

				if (!log && minor != null && minor.doubleValue() >= 0) {
					double m = minor.doubleValue();

					for(double i = yJ + m;
						i < Math.min(yJ + interval, getYMax());
						i += m)
					{
						point = translatePoint(new Point3d(getXMax(), i, zStart));
						float mx = (float) point.x;
						float my = (float) point.y;
						Common.drawLine(g, mx, my, mx, my + 1.5f, style);
					}
				}

				g.setColor(ocolor);
			}

			String label;
			Format fmt = cdesc.getYAxisFormat();
			label = (fmt != null) ?
				fmt.format(new Float(yJ)) : Tool.toString(new Float(yJ));
			// Y labels are always shortened toward a tenth of the chart width; there is no
			// full-label option here.
			double maxlen = getBounds().width/10.0;

			// try make label len less than maxlen
			int labellen = fm.stringWidth(label);
			label = shrinkLabel(label, labellen, maxlen);

			if (!pass && !cdesc.isHideYLabels()) {
				ChartUtil.drawLabel(g, label, x, y+3, 0, 10,
					cdesc.isHideOverlappedXLabels(),
					getShapeContainer(), false);
			}
			// Grid lines skip the tick at yMax.
			if (yJ < getYMax()) {
				int vgstyle = getPlotDescriptor().getVerticalGridStyle();

				// Each vertical grid line runs from the front tick across the floor to the back
				// wall, then up the wall to zMax.
				if (pass && vgstyle != 0) {
					Color c = g.getColor();
					g.setColor(getPlotDescriptor().getVerticalGridColor());
					Point2d p = translatePoint(new Point3d(xStart, yJ, zStart));
					Common.drawLine(g, x, y, (float) p.x, (float) p.y, vgstyle);
					p = translatePoint(new Point3d(xStart, yJ, zStart));
					Point2d np = translatePoint(new Point3d(xStart, yJ, zMax));
					Common.drawLine(g, (float) p.x, (float) p.y, (float) np.x, (float) np.y, vgstyle);
					g.setColor(c);
				}
			}
			// Steps the same way as the x axis: multiply on a log scale, add otherwise.
			if (log) {
				if (yJ >= 0) {
					yJ = (yJ == 0) ? 10 : (yJ * interval);
				}
				else {
					yJ /= interval;
				}
				if (yJ >= -1 && yJ < 0) {
					yJ = 0;
				}
			}
			else {
				yJ += interval;
			}
		}
	}

	/**
	 * Draws the vertical z axis at the front edge (xStart, yMax). With pass true it fills the back
	 * wall at y = yStart, spanning x and z, then draws that wall's two vertical edges, its top
	 * edge and the grid lines. With pass false it draws the front vertical edge, the top edge back
	 * to (xStart, yStart, zMax), the ticks and the labels.
	 */
	private void paintZAxis(Graphics g, boolean pass) {
		CoordDescriptor cdesc = getCoordDescriptor();
		int style = cdesc.getAxisLineStyle();
		boolean log = cdesc.isLogarithmicZScale();
		// Unlike x and y, the z start is recomputed here from the increment instead of being read
		// from a field that layout set.
		double interval = getZIncrement();
		double start = getZStart(interval);
		double zJ = start;

		g.setColor(getForeground());
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics();

		// draw axis
		Point2d base = translatePoint(new Point3d(xStart, getYMax(), zJ));
		Point2d top = translatePoint(new Point3d(xStart, getYMax(), zMax));
		if (pass) {
			if (getChartDescriptor().getBackgroundImage() != null &&
				getPlotDescriptor().isBackgroundPlotOnly()) {
				Image image = getChartDescriptor().getBackgroundImage();

				if(image instanceof MetaImage) {
					image = ((MetaImage)image).getImage();
				}

				if(image != null) {
					Tool.waitForImage(image);
					Graphics2D g2 = ChartUtil.createGraphics2D(g);
					AffineTransform tx = new AffineTransform();
					// The image is anchored at the top wall corner at xMax and sheared vertically
					// by the wall's slant, so its bottom follows the receding x direction. It is
					// then scaled by the horizontal span to xStart and by the vertical span from
					// zMax down to the start.
					Point2d back = translatePoint(new Point3d(getXMax(), yStart, zMax));
					double x = back.x;
					double y = back.y;
					Point2d next = translatePoint(new Point3d(xStart, yStart, zJ));
					double width = next.x - x;
					double height = next.y - y;
					tx.setToTranslation(x, y);
					tx.shear(0, -1 * height/width);

					next = translatePoint(new Point3d(xStart, yStart, zMax));
					y = next.y;
					next = translatePoint(new Point3d(xStart, getYMax(), zJ));
					height = next.y - y;

					tx.scale(width/image.getWidth(null), 
						      height/image.getHeight(null));
					g2.transform(tx);
					g2.drawImage(image, 0, 0, null);
					g2.dispose();
				}
			}
			else if (getBackground() != null &&
				getPlotDescriptor().isBackgroundPlotOnly()){
				Polygon poly = new Polygon();
				Point2d p = translatePoint(new Point3d(xStart, yStart, zJ));
				poly.addPoint((int) p.x, (int) p.y);
				p = translatePoint(new Point3d(xStart, yStart, zMax));
				poly.addPoint((int) p.x, (int) p.y);
				p = translatePoint(new Point3d(getXMax(), yStart, zMax));
				poly.addPoint((int) p.x, (int) p.y);
				p = translatePoint(new Point3d(getXMax(), yStart, zJ));
				poly.addPoint((int) p.x, (int) p.y);
				Common.fill(g, poly, getBackground());
			}
		}
		Color ocolor = g.getColor();
		Color color = getAxisColor();
		if (getPlotDescriptor().isPlotAreaBorder()) {
			color = getChartDescriptor().getBorderColor();
		}
		g.setColor(color);
		if (pass) {
			Point2d p1 = translatePoint(new Point3d(xStart, yStart, zJ));
			Point2d end = translatePoint(new Point3d(xStart, yStart, zMax));
			// lastend keeps the top of the xStart edge, so the final line can join it to the top
			// of the xMax edge.
			Point2d lastend = end;
			Common.drawLine(g, (float) p1.x, (float) p1.y, (float) end.x, (float) end.y, style);

			p1 = translatePoint(new Point3d(getXMax(), yStart, zJ));
			end = translatePoint(new Point3d(getXMax(), yStart, zMax));
			Common.drawLine(g, (float) p1.x, (float) p1.y, (float) end.x, (float) end.y, style);

			Common.drawLine(g, (float) lastend.x, (float) lastend.y, (float) end.x, (float) end.y, style);
		}
		else {
			Point2d end = translatePoint(new Point3d(xStart, yStart, zMax));
			Common.drawLine(g, (float) base.x, (float) base.y, (float) top.x, (float) top.y, style);
			Common.drawLine(g, (float) end.x, (float) end.y, (float) top.x, (float) top.y, style);
		}

		Number maj = cdesc.getZIncrement();
		Number minor = cdesc.getZMinorIncrement();

		// without explicit increments, use the increment for minor ticks
		// and twice the increment for major ticks
		if (maj == null && minor == null) {
			// The doubling happens after the axis lines are drawn, since those lines use only the
			// start value.
			minor = new Double(interval);
			interval *= 2.0;
		}

		g.setColor(ocolor);
		// draw ticks
		while (zJ <= zMax) {
			Point2d tick = translatePoint(new Point3d(xStart, getYMax(), zJ));
			float x = (float) tick.x;
			float y = (float) tick.y;

			if (!pass && cdesc.isZAxisTick()) {
				g.setColor(color);
				// Ticks point 3 pixels right. Minor ticks here are also 3 pixels long, unlike the
				// 1.5-pixel minor ticks on x and y.
				Common.drawLine(g, x, y, (x + 3), y, style);

				if(!log && minor != null && minor.doubleValue() >= 0) {
					double m = minor.doubleValue();

					for(double i = zJ + minor.doubleValue();
						 i < Math.min(zJ + interval, zMax); i += m)
					{
						tick = translatePoint(new Point3d(xStart, getYMax(), i));
						float mx = (float) tick.x;
						float my = (float) tick.y;
						Common.drawLine(g, mx, my, mx + 3, my, style);
					}
				}

				g.setColor(ocolor);
			}

			String label;
			Format fmt = cdesc.getZAxisFormat();
			label = (fmt != null) ?
				fmt.format(new Float(zJ)) : Tool.toString(new Float(zJ));

			// no max label width for the z axis labels
			label = shrinkLabel(label, fm.stringWidth(label));

			// Labels sit 6 pixels right of the tick. Adding half the font height and subtracting
			// the descent places the baseline so the text centers on the tick.
			if (!pass) {
				Common.drawString(g, label, x + 3 + 3,
					y + fm.getHeight()/2.0f - fm.getDescent());
			}

			// Grid lines skip the start value.
			if (zJ > start) {
				int gstyle = getPlotDescriptor().getGridStyle();

				// Each grid line runs from the front tick back along x = xStart to the back wall,
				// then across the wall to xMax.
				if (pass && gstyle != 0) {
					Color c = g.getColor();
					g.setColor(getPlotDescriptor().getGridColor());
					Point2d p1 = translatePoint(new Point3d(xStart, yStart, zJ));
					Point2d next = translatePoint(new Point3d(getXMax(), yStart, zJ));
					Common.drawLine(g, x, y, (float) p1.x, (float) p1.y, gstyle);
					Common.drawLine(g, (float) next.x, (float) next.y, (float) p1.x, (float) p1.y, gstyle);
					g.setColor(c);
				}
			}

			// Steps the same way as the x and y axes.
			if (log) {
				if (zJ >= 0) {
					zJ = (zJ == 0) ? 10 : (zJ * interval);
				}
				else {
					zJ /= interval;
				}
				if (zJ >= -1 && zJ < 0) {
					zJ = 0;
				}
			}
			else {
				zJ += interval;
			}
		}
	}

	/**
	 * Get the coordinate translator used for the chart.
	 * @return the coordinate interface for mapping variable to screen
	 * coordinates, dependent upon the type of chart. This interface does
	 * not force a specific implementation relative to the coordinate
	 * system used.
	 */
	protected CoordTranslator getCoordTranslator()
			throws IllegalStateException {
		// Returns the inner translator. Its points are relative to the plot area and lack the
		// clientBounds offset that the private translatePoint adds.
		return translator;
	}

	/**
	 * Return whether specified renderer is supported yet.
	 * @param renderer chart renderer.
	 * @return true if supported, false otherwise.
	 */
	protected boolean isRendererSupported(ChartRenderer renderer) {
		return renderer instanceof Coord3DRenderer;
	}

	/**
	 * Get the client (plot area) bounds of the coordinate system.
	 * @return plot area coordinates
	 */
	protected Rectangle getClientBounds() {
		// This is null until layout has run with at least 3 datasets.
		return clientBounds;
	}

	/**
	 * Calculate the primary maximum.
	 * @return primary maximum value
	 */
	protected double calculatePrimaryMax() {
		return getMaximum(1, 1);
	}

	/**
	 * Calculate the primary minimum.
	 * @return primary minimum value
	 */
	protected double calculatePrimaryMin() {
		return getMinimum(1, 1);
	}

	/**
	 * Calculate the z axis (secondary) range.
	 */
	protected void calculateZRange() {
		// Sets zStart and zMax from the dataset values and the user bounds, and on a log scale
		// also zLogMin and zLogMax.
		getChartDescriptor();

		// With no primary dataset, the range defaults to 0..1.
		if(getLastPrimaryDataset() < 0) {
			zMax = 1;
			zStart = 0;
			return;
		}

		zMax = getMaximum(2, 2);
		zStart = getMinimum(2, 2);

		// apply user-specified bounds
		if (getCoordDescriptor().getZMaximum() != null) {
			zMax = getCoordDescriptor().getZMaximum().doubleValue();
		}
		// Data from 5 to 40 with no user minimum gives 0..40, while data from -3 to 40 keeps -3.
		if (getCoordDescriptor().getZMinimum() != null) {
			zStart = getCoordDescriptor().getZMinimum().doubleValue();
		}
		else {
			// only expand min to zero if the values are above zero.
			// if below, don't change
			zStart = (zStart > 0.0) ? 0.0 : zStart;
		}

		if (getCoordDescriptor().isLogarithmicZScale()) {
			// can't plot negative value on log scale
			if (zStart <= 0) {
				ReportLog.print("Negative values cannot be plotted correctly on an axis with a logarithmic scale", ReportLog.WARNING);
				zStart = 1.0;
			}
			double min = getPositiveMinimum(2, 3);
			// The start becomes the smallest positive value if it is below 1, otherwise 1. A
			// smallest positive value of 0.2 gives 0.2; one of 7 gives 1.
			zStart = (min < 1) ? min : 1.0;
			// The padding is 5 percent of the range, measured before either end passes through
			// getLogValue.
			double padding = (zMax - zStart) * 0.05;
			zMax = getLogValue(zMax, true) + padding;
			zStart = getLogValue(zStart, false);

			// make sure the range spans at least 10
			if (zMax - zStart < 10.0) {
				// Bounds of 1..5 after getLogValue widen to 1..11.
				zMax = zStart + 10;
			}

			// calculate the range on log scale
			zLogMax = log(zMax);
			zLogMin = log(zStart);

			// in case zLogMin and zLogMax are equal, set to an interval of 1
			if (zLogMin == zLogMax) {
				zLogMax = zLogMin + 1;
			}
		}

		// avoid a zero maximum
		zMax = (zMax == 0) ? 1.0 : zMax;
	}

	/**
	 * Get the maximum width for z labels.
	 * @return the maximum width of the z labels.
	 */
	protected int getMaxZLabelWidth() {
		// Takes the wider of the formatted zMax and zStart labels and projects it through the
		// rotation: |cos| times that width, plus |sin| times the font height, plus the width of
		// 'M' as padding. With no rotation, this is the label width plus one 'M'.
		getChartDescriptor();
		Format fmt = getCoordDescriptor().getZAxisFormat();
		String max = (fmt != null)?
			fmt.format(new Double(zMax)) : Tool.toString(new Double(zMax));
		String min = (fmt != null) ?
			fmt.format(new Double(zStart)) :
			Tool.toString(new Double(zStart));
		// The rotation is read as radians, converted to degrees, reduced modulo 360 and converted
		// back, which only normalizes the angle.
		double angle = getCoordDescriptor().getZLabelRotation()*180/Math.PI;
		angle = angle % 360;
		angle = angle * Math.PI / 180;
		FontMetrics fm = Common.getFontMetrics(getFont());

		return (int) (Math.abs(Math.cos(angle)*Math.max(
			fm.stringWidth(max), fm.stringWidth(min))) +
			Math.abs(Math.sin(angle)*fm.getHeight()) + fm.charWidth('M'));
	}

	/**
	 * Get the maximum height for z labels.
	 * @return the maximum height of the z labels.
	 */
	protected int getMaxZLabelHeight() {
		// Mirrors getMaxZLabelWidth with sine and cosine swapped, giving the rotated label's
		// vertical extent plus one 'M' width.
		getChartDescriptor();
		Format fmt = getCoordDescriptor().getZAxisFormat();
		String max = (fmt != null)?
			fmt.format(new Double(zMax)) : Tool.toString(new Double(zMax));
		String min = (fmt != null) ?
			fmt.format(new Double(zStart)) :
			Tool.toString(new Double(zStart));
		double angle = getCoordDescriptor().getZLabelRotation()*180/Math.PI;
		angle = angle % 360;
		angle = angle * Math.PI / 180;
		FontMetrics fm = Common.getFontMetrics(getFont());

		return (int) (Math.abs(Math.sin(angle)*Math.max(
			fm.stringWidth(max), fm.stringWidth(min))) +
			Math.abs(Math.cos(angle)*fm.getHeight()) + fm.charWidth('M'));
	}

	/**
	 * Get the z axis (secondary) increment.
	 * @return z axis increment value.
	 */
	protected double getZIncrement() {
		// Passes the configured z increment and the z range to the base class. The log bounds only
		// hold real values after calculateZRange has run on a log scale.
		getChartDescriptor();
		return getIncrement(
			getCoordDescriptor().getZIncrement(), zStart, zMax,
			getCoordDescriptor().isLogarithmicZScale(), zLogMin, zLogMax);
	}

	/**
	 * Calculate the z start value, based on the z increment value.
	 * @param inc the z increment value
	 * @return the z start value
	 */
	protected double getZStart(double inc) {
		// The configured z minimum, if any, is passed along, and zStart serves as both the current
		// value and the range minimum.
		getChartDescriptor();
		return getStartValue(getCoordDescriptor().getZMinimum(), zStart, 
			zStart, zMax, inc, getCoordDescriptor().isLogarithmicZScale());
	}

	/**
	 * Calculate the ratio of x (position over x's range)/
	 * @param value the x coordinate.
	 */
	private final double getXRatio(double value) {
		// On a linear scale the ratio is 0 at xStart and 1 at xMax; 25 in 0..50 gives 0.5. On a
		// log scale, values at or below 0 are treated as 1 before taking the log.
		double xUnit = 1;
		double ratio;

		if (getCoordDescriptor().isLogarithmicXScale()) {
			value = (value <= 0) ? xUnit : value;
			ratio = (log(value) - xStart)
			 / (getXLogMaximum() - xStart);
		}
		else {
			ratio = (value - xStart) / (getXMax() - xStart);
		}

		return ratio;
	}

	/**
	 * Calculate the ratio of y (position over y's range)/
	 * @param value the y coordinate.
	 */
	private final double getYRatio(double value) {
		// Uses the same mapping as getXRatio over the y range, which layout made equal to the x
		// range.
		double yUnit = 1;
		double ratio;

		if (getCoordDescriptor().isLogarithmicYScale()) {
			value = (value <= 0) ? yUnit : value;
			ratio = (log(value) - yStart)
			 / (getYLogMaximum() - yStart);
		}
		else {
			ratio = (value - yStart) / (getYMax() - yStart);
		}

		return ratio;
	}

	/**
	 * Calculate the ratio of z (position over z's range)/
	 * @param value the z coordinate.
	 */
	private final double getZRatio(double value) {
		// Uses the same mapping over the z range; its log branch divides by the span up to
		// zLogMax.
		double zUnit = 1;
		double ratio;

		if (getCoordDescriptor().isLogarithmicZScale()) {
			value = (value <= 0) ? zUnit : value;
			ratio = (log(value) - zStart)
			 / (zLogMax - zStart);
		}
		else {
			ratio = (value - zStart) / (zMax - zStart);
		}

		return ratio;
	}

	/**
	 * Get if the coord is valid.
	 * @return true if valid, false otherwise.
	 */
	public boolean isValid() {
		// Requires exactly 3 datasets, whereas layout, paint and paintAxes only check for at least
		// 3.
		if (getChartLens().getDatasetCount() != 3) {
			ReportLog.print("3D charts must have 3 datasets.", ReportLog.WARNING);
			return false;
		}
		return true;
	}

	private Point2d translatePoint(Point3d point) {
		// The inner translator works in plot-area coordinates, and adding the clientBounds origin
		// converts to chart coordinates. clientBounds must be set, so this call needs layout to
		// have run.
		Point2d p = translator.translatePoint(point);
		p.x += clientBounds.x;
		p.y += clientBounds.y;
		return p;
	}

	// private vars

	private CoordTranslator translator = new CoordTranslator() {
		// Only 3D points are supported: the 2D and depth queries throw
		// UnsupportedOperationException, and translateY always returns -1.
		public Number translateX(Number value) {
			throw new UnsupportedOperationException(
				"Translator does not support 2D coordinates.");
		}

		public Number translateY(Number value, boolean pri) {
			return new Integer(-1);
		}

		public int getDepth() {
			throw new UnsupportedOperationException("Translator does not support 3D effect.");
		}

		public Point2d translatePoint(double xValue, double yValue, boolean primary) {
			throw new UnsupportedOperationException(
				"Translator does not support 2D coordinates.");
		}

		public Point2d translatePoint(Point3d point) {
			// Screen x grows with y and shrinks with x, while screen y falls with z and grows with
			// x, so the x axis recedes down and to the left. With origin (160, 180), yAxisLength
			// 160 and zAxisLength 180, a point with y ratio 1 and x and z ratios 0 maps to (320,
			// 180); a z ratio of 1 instead lifts it to y 0.
			double xRatio = getXRatio(point.x);
			double adjustedX = origin.x + getYRatio(point.y)*yAxisLength
				- xRatio*yAxisLength*xcos;
			double adjustedY = origin.y - getZRatio(point.z)*zAxisLength
				+ xRatio*(clientBounds.height - zAxisLength)*xsin;
			return new Point2d(adjustedX, adjustedY);
		}

		/**
		 * Get the X axis starting value, based on the increment.
		 * @return the X axis starting value
		 */
		public double getXStart() {
			// Recomputed from the current increment on each call instead of being read from the
			// xStart field.
			return Coord3D.this.getXStart(Coord3D.this.getXIncrement());
		}

		/**
		 * Get the Y axis starting value, based on the increment.
		 * @return the Y axis starting value
		 */
		public double getYStart() {
			return Coord3D.this.getYStart(Coord3D.this.getYIncrement());
		}

		/**
		 * Get the Z axis starting value.
		 * @return the Z axis starting value
		 */
		public double getZStart() {
			// Reads the field directly, unlike the x and y starts.
			return Coord3D.this.zStart;
		}
	};

	/**
	 * zStart is the minimum of the z range, set by calculateZRange, and the z level where the
	 * floor and the x and y axes lie.
	 */
	private double zStart = 0;
	private double zMax = 0;
	private double yStart = 0;
	private double xStart = 0;
	/**
	 * These are set only when the z scale is logarithmic.
	 */
	private double zLogMin = 0;
	private double zLogMax = 0;
	/**
	 * The pixel lengths of the y and z axes and the projection factors below are all set by
	 * layout.
	 */
	private double zAxisLength = 0;
	private double yAxisLength = 0;
	/**
	 * origin and clientBounds stay null until layout completes, so no point can be translated
	 * before then.
	 */
	private Point2d origin = null;
	private Rectangle clientBounds = null;
	private double xcos = 0;
	private double xsin = 0;
	/**
	 * This is the left margin used when half the widest x label is zero.
	 */
	private int YLABEL_GAP = 5;
}
