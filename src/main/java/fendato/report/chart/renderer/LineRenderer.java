/*
 * Draws line-chart series. For each dataset in the group, it walks the visible data points, turns
 * each pair of neighbouring values into pixel coordinates, builds one polyline, registers a hit
 * shape for every point, and queues markers that are painted after the line. If value display is
 * on, labels are then placed category by category in ascending value order, and trendlines are
 * drawn last. The point count comes from setVisibleDatapoints; while it stays at its default of 0,
 * no series line or marker is drawn.
 */
package fendato.report.chart.renderer;

import fendato.report.ChartLens;
import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.ChartRenderer;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.ShapeContainer;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;
import fendato.report.internal.LegendLabel;
import fendato.util.Tool;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Ellipse2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * This class contains the logic for rendering Line charts.
 *
 */
public class LineRenderer extends ChartRenderer implements ScalarCoordRenderer {
	/**
	 * Paint an object on the specified graphics.
	 * @param g the specified graphics.
	 * @param datasetIndex the specifid dataset index.
	 * @return next dataset index.
	 */
	public int paint(Graphics g, int datasetIndex) {
		ChartDescriptor cd = getChartDescriptor();
        PlotDescriptor pd = getPlotDescriptor();
        ChartLens lens = getChartLens();

		Color ocolor = g.getColor();
		int datasetCount = getDatasetCount(datasetIndex);
        int pw = (int) pd.getPointSize();

		for(int i = datasetIndex; i < datasetIndex + datasetCount; i++) {
            int pt_style = pd.getPointStyle(i);
            int l_style = pd.getLineStyle(i);
            Color foreground = pd.getColor(i) instanceof Color ?
                (Color)pd.getColor(i) : Color.black;

            if(pd.getLineWidth(i) != 1.0f) {
                // Puts the integer line width into the low four bits of the style and keeps the
                // higher bits, e.g. width 3.0 with style 0x12 gives 0x10 | 3 = 0x13.
                l_style = (int) pd.getLineWidth(i) |(l_style & ~0xf);
            }

            l_style |= 0x200000;
            l_style |= 0x1000000;

            // Sized to the visible point count, which is enough: the first stored point adds two
            // entries and every later iteration adds at most one.
            float[] lx = new float[getVisibleDatapoints()];
            float[] ly = new float[lx.length];
            int np = 0;
            List gpoints = new ArrayList();
            boolean secondary = getChartDescriptor().getCoordDescriptor().
				getFirstDatasetOfSecondaryAxis() >= 0 && i >=
				getChartDescriptor().getCoordDescriptor().
				getFirstDatasetOfSecondaryAxis();

			// if visible data points amount is equal to one, just paint point 
			// why? one point cannot connected to itself
			int idx = getVisibleDatapoints() == 1 ? 0 : 1;
            
            // Each iteration handles the segment from point j-1 to point j, so the loop normally
            // starts at 1; with a single point, j is 0 and only the end point is used.
            for(int j = idx; j < getVisibleDatapoints(); j++) {
				Number dstart = (j == 0) ? null : lens.getData(i, j - 1);
				Number dend = lens.getData( i, j);

                float sx = getX1(j, dstart, secondary);
                float sy = getY1(j, dstart, secondary);
                float ex = getX2(j, dend, secondary);
                float ey = getY2(j, dend, secondary);

				// Shifts y by one pixel for each earlier dataset in this group that has an equal
				// value there, so coinciding lines stay apart; a value equal to two earlier
				// datasets gets y + 2.
				for(int k = datasetIndex; k < i; k++) {
					if(dstart != null &&
					   dstart.equals(lens.getData(k, j - 1))) {
						sy++;
					}
					
					if(dend != null &&
					   dend.equals(lens.getData(k, j))) {
						ey++;
					}
				}

				// a missing value repeats the previous point
				if(dstart == null || dend == null) {
					if(np == 0 && dstart != null) {
						lx[np] = sx;
						ly[np++] = sy;
					}

					if(np > 0) {
						lx[np] = dend == null ? lx[np - 1] : ex;
						ly[np] = dend == null ? ly[np - 1] : ey;
						np++;
					}
				}
				else {
					if(np == 0) {
						lx[np] = sx;
						ly[np++] = sy;
					}

					lx[np] = ex;
					ly[np++] = ey;
				}

				Color saveColor = foreground;

                // The start point of each segment gets its marker and hit shape here; the final
                // point has no later segment, so it is handled separately below.
                if(dstart != null) {
					boolean indHl = isHighlight(i, j - 1);
					Color color = indHl ? (Color) getFillObject(i, j - 1,
						false) : saveColor;

                    boolean showPt = pd.isShowLinePoints() || indHl;

                    if(showPt) {
						gpoints.add(new GPoint(sx, sy, i, j - 1, pw, pt_style,
											   color));
                    }

                    Ellipse2D.Float pshape = new Ellipse2D.Float(sx - pw / 2.0f,
                        sy - pw / 2.0f, pw + 2, pw + 2);
                    getShapeContainer().addShape(i, j - 1, pshape);
                }
				
				// shape is stored for current dataset if last point of plot,
				// otherwise it is stored during previous pass.
				if(j == getVisibleDatapoints() - 1 && dend != null) {
					boolean indHl = isHighlight(i, j);
					Color color = indHl ? (Color) getFillObject(i, j,
						false) : saveColor;

					// A chart with one visible point has no line, so its marker is always shown.
					boolean showPt = pd.isShowLinePoints() || indHl ||
						getVisibleDatapoints() == 1;

					if(showPt) {
						gpoints.add(new GPoint(ex, ey, i, j, pw, pt_style, color));
					}

					Ellipse2D.Float pshape = new Ellipse2D.Float(ex - pw / 2.0f,
						ey - pw / 2.0f, pw + 2, pw + 2);
					getShapeContainer().addShape(i, j, pshape);
				}
            }

			g.setColor(foreground);

			if(np > 0) {
				drawPolyline(g, lx, ly, np, l_style);
			}

			// Markers are painted after the polyline so they are drawn over it.
			for(int j = 0; j < gpoints.size(); j++) {
				((GPoint)gpoints.get(j)).paint(g, getShapeContainer(), cd);
			}
		}

		if(pd.isShowValue()) {
			FontMetrics fm = g.getFontMetrics(getFont());
			// @see ChartUtil.normalizeRotation(rotation);
			double ptr = -ChartUtil.normalizeRotation(pd.getValueRotation());
			int ptal = getAlignment();
            
			for(int j = 0; j < getVisibleDatapoints(); j++) {
				// Kept in a field because the anonymous comparator below reads it; entries are
				// indexed by offset from datasetIndex for the current category j.
				values = new Number[datasetCount];
				Integer[] datasets = new Integer[datasetCount];
				
				for(int i = 0; i < datasets.length; i++) {
				    datasets[i] = new Integer(i);
				}

				for(int i = datasetIndex; i < datasetIndex + datasetCount; i++) {
					values[i - datasetIndex] = lens.getData(i, j);
				}

				// Sorts group offsets by their value with Tool.compare, so the labels are laid out
				// in ascending value order.
				Arrays.sort(datasets, new Comparator() {
					public int compare(Object obj1, Object obj2) {
						int index1 = ((Integer)obj1).intValue();
						int index2 = ((Integer)obj2).intValue();
						return Tool.compare(values[index1], values[index2]);
					}
				});

				for(int n = 0; n < datasets.length; n++) {
					int i = datasets[n];
					// Here i is an offset within the group, so i + datasetIndex gives the dataset
					// index used for the secondary-axis test and the label lookups.
					boolean secondary = getChartDescriptor().getCoordDescriptor().
						getFirstDatasetOfSecondaryAxis() >= 0 && i + datasetIndex >=
						getChartDescriptor().getCoordDescriptor().
						getFirstDatasetOfSecondaryAxis();
					float x = getX2(j, values[i], secondary);
					float y = getY2(j, values[i], secondary);

					g.setFont(getFont());
					g.setColor(getValueColor(i + datasetIndex, j));
					Rectangle container = new Rectangle((int)(x + getLabelOffset()),
						(int)(y), fm.stringWidth(getValueLabel(values[i], i + datasetIndex, j)), fm.getHeight());
					container = getShapeContainer().getValueLabelLocation(
						container, values[i], getBounds(), ptal);

					// A null location means getValueLabelLocation found no place, and the label is
					// skipped.
					if(container != null) {
						ChartUtil.drawLabel(g, getValueLabel(values[i], i + datasetIndex, j),
											container.x, container.y, ptr, ptal, false, getShapeContainer());
					}
				}
			}
		}

		paintTrendlines(g, datasetIndex, datasetCount, -1);
		g.setColor(ocolor);
        return datasetIndex + datasetCount;
	}

	/**
	 * If we have more than one pixel per data point, draw lines in the pixel
	 * as straight vertical lines.
	 */
	private void drawPolyline(Graphics g, float[] bx1, float[] bx2, int np, 
        int style) 
	{
		// True when the first two x values lie less than half a pixel apart and the average
		// spacing is under one pixel, i.e. there are more points than pixel columns.
		boolean inLine = np > 2 && Math.abs(bx1[1] - bx1[0]) < 0.5 &&
			Math.abs(bx1[np - 1] - bx1[0]) / (np - 1) < 1;

        if(inLine) {
			float x = Math.round(bx1[0]);
			float min = Math.round(bx2[0]);
			float max = Math.round(bx2[0]);
			float[] nbx1 = new float[np], nbx2 = new float[np];
			int np2 = 0;

			// Rounds the caller's x array in place and collapses runs that share a rounded x into
			// a vertical stroke from min to max; e.g. x 10,10,10,11 with y 5,8,3,4 becomes (10,3),
			// (10,8), (11,4).
			for(int i = 0; i < np; i++) {
				bx1[i] = Math.round(bx1[i]);

                // last data point should not be joined arbitrarily
				if(bx1[i] == x && i != np - 1) {
					min = Math.min(min, Math.round(bx2[i]));
					max = Math.max(max, Math.round(bx2[i]));
				}
				else {
					// A run with a single y value emits one point instead of a zero-length
					// vertical pair.
					if(min == max) {
						nbx1[np2] = x;
						nbx2[np2++] = min;
					}
					else {
						nbx1[np2] = x;
						nbx2[np2++] = min;
						nbx1[np2] = x;
						nbx2[np2++] = max;
					}

					// start a new x coordinate
					x = bx1[i];
					min = Math.round(bx2[i]);
					max = Math.round(bx2[i]);
				}
			}

			// Flushes the final run, which the loop leaves pending.
			nbx1[np2] = x;
			nbx2[np2++] = min;

			bx1 = nbx1;
			bx2 = nbx2;
			np = np2;
		}

		Common.drawPolyline(g, bx1, bx2, np, style);
	}

	/**
	 * Set the actual plot visible data point number. (it should be wrapped
	 * into dplen in ChartCalc).
	 */
	public void setVisibleDatapoints(int dsize) {
		this.dsize = dsize;
	}

	/**
	 * Get the actual plot visible data point number.
	 */
	protected int getVisibleDatapoints() {
		return dsize;
	}

	/**
	 * Get x1 coordinate.
	 */
	protected float getX1(int j, Number val, boolean second) {
		// The start x is taken from the category before j; the value and axis arguments do not
		// affect x here.
		return getCoordTranslator().translateX(new Integer(j - 1)).floatValue();
	}

	/**
	 * Get y1 coordinate.
	 */
	protected float getY1(int j, Number val, boolean second) {
		return getCoordTranslator().translateY(val, second).floatValue();
	}

	/**
	 * Get x2 coordinate.
	 */
	protected float getX2(int j, Number val, boolean second) {
		return getCoordTranslator().translateX(new Integer(j)).floatValue();
	}

	/**
	 * Get y2 coordinate.
	 */
	protected float getY2(int j, Number val, boolean second) {
		return getCoordTranslator().translateY(val, second).floatValue();
	}

	/**
	 * Get the label offset on x axis.
	 */
	protected int getLabelOffset() {
		return 0;
	}

	/**
	 * Get the value label alignment, which depends on the label rotation.
	 */
	protected int getAlignment() {
		// Uses the same negated normalized rotation as the label drawing, so the alignment bits
		// added to 32 depend only on whether the rotation is negative, positive or zero.
		int ptal = 32;
		// @see ChartUtil.normalizeRotation(rotation);
		double ptr = -ChartUtil.normalizeRotation(getPlotDescriptor().
            getValueRotation());

		if(ptr < 0) {
			ptal |= 1;
		}
		else if(ptr > 0) {
			ptal |= 4;
		}
		else {
			ptal |= 2;
		}

		return ptal;
	}

	/**
	 * Get the legend labels.
	 * @param labels the returning labels.
	 * @param datasetIndex the specified dataset index.
	 * @return the next dataset index.
	 */
	protected int getLegendLabels(List labels, int datasetIndex) {
		ChartDescriptor cd = getChartDescriptor();
        PlotDescriptor pd = cd.getPlotDescriptor();
		int datasetCount = getDatasetCount(datasetIndex);

		for(int i = datasetIndex; i < datasetIndex + datasetCount; i++) {
			String label = getLegendLabel(i, false);
			label = label == null ? "Column(" + i +")" : label;
			Object color = pd.getColor(i);
            // Legend entries show a point symbol only when line points are shown on the plot;
            // otherwise the style passed is 0.
            int pt_style = pd.isShowLinePoints() ? pd.getPointStyle(i) : 0;

			labels.add(new LegendLabel(pt_style,
									   pd.getLineStyle(i),
									   (int) pd.getLineWidth(i) & 0xFF,
									   label, color, getForeground(),
                                       getFont(), cd.isApplyEffect()));
		}

		return datasetIndex + datasetCount;
	}

	// draw a single point in a graph style
	private static class GPoint {
		/**
		 * Holds a queued marker's position, style and colour, so markers can be painted once the
		 * whole polyline is drawn. row is the dataset and col is the point index.
		 */
		public GPoint(double x, double y, int row, int col, int pw, int pstyle,
			Color color)
		{
			this.x = x;
			this.y = y;
			this.row = row;
			this.col = col;
			this.pw = pw;
			this.pstyle = pstyle;
			this.color = color;
		}

		/**
		 * Truncates the coordinates to int and registers the drawn polygon as a further hit shape
		 * for the same dataset and point, alongside the ellipse added in paint.
		 */
		public void paint(Graphics g, ShapeContainer container, ChartDescriptor descr) {
			g.setColor(color);
			Polygon shape = Common.drawPoint(g, (int) x, (int) y, pw, pstyle,
				descr.isApplyEffect());
			container.addShape(row, col, shape);
		}

		private double x, y;
		private int row, col, pw, pstyle;
		private Color color;
	}

	/**
	 * Visible point count; it stays 0 until setVisibleDatapoints is called.
	 */
	private int dsize = 0;
	private Number[] values;
}
