package fendato.report.chart.renderer;

import fendato.report.chart.ChartDescriptor;
import fendato.report.chart.CoordTranslator;
import fendato.report.chart.PlotDescriptor;
import fendato.report.chart.internal.ChartUtil;
import fendato.report.internal.Common;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * This class contains the logic for rendering Pareto charts.
 *
 */
public class ParetoRenderer extends AbstractBarRenderer {
    /**
     * Constructor.
     */
    public ParetoRenderer() {
		super();
    }

	/**
	 * Draw shapes.
	 * @param g the specified graphics.
	 * @param rect the specified bounds.
	 * @param gi the specified group index.
	 * @param si the specified series index.
	 * @param ci the specified category index.
	 * @param drawLine <tt>true</tt> if draw line too.
	 * @param drawShade <tt>true</tt> if draw shade too.
	 * @param stacked <tt>true</tt> if bar stacked.
	 * @param valN the specified number value.
	 * @param autoPosi if auto position to this shape.
	 * @param coord the specified axis
	 */
	protected void drawShapes(Graphics g, Rectangle rect, int gi, int si, int ci,
							  boolean drawLine, boolean drawShade, boolean stacked,
							  Number valN, int autoPosi, boolean coord)
	{
		getPlotDescriptor();

		// Zero values draw no bar, outline or shine.
		if(valN.doubleValue() != 0) {
			Object fillObj = getFillObject(si, ci, drawShade);
			ChartUtil.fillRect(g, rect, fillObj, true);
			
			// Shine is applied only to solid colour fills, never to images or textures.
			if(coord && fillObj instanceof Color) {
				ChartUtil.applyRectShine(g, rect, true, (Color) fillObj);
			}

			if(drawLine) {
				g.setColor(getForeground());
				g.drawRect(rect.x, rect.y, rect.width, rect.height);
			}
		}
	}

	/**
	 * Draw line.
	 * @param g the specified graphics.
	 * @param rect the specified bounds.
	 * @param gi the specified group index.
	 * @param si the specified series index.
	 * @param ci the specified category index.
	 * @param drawLine <tt>true</tt> if draw line too.
	 * @param drawShade <tt>true</tt> if draw shade too.
	 * @param valN the specified number value.
	 */
	protected void drawLines(Graphics g, Rectangle rect, int gi, int si, int ci,
							 boolean drawLine, boolean drawShade, Number valN)
	{
		ChartDescriptor cd = getChartDescriptor();
		PlotDescriptor pd = getPlotDescriptor();
		CoordTranslator t = getCoordTranslator();

		// Allocated once, on the first call. The running sums, indexed by series, restart at
		// category 0.
		if(totals == null) {
			totals = new float[getDatasetCount(gi) - gi];
		}

		// -1 means the point size has not been read yet.
		if(pw == -1) {
			pw = (int) pd.getPointSize();
		}

		// Category 0 only seeds the running total. Each later category draws the segment from the
		// cumulative value before it to the one including it. For example, values 4, 3 and 2 give
		// segments 4 to 7 and 7 to 9.
		if(ci > 0) {
			float pvalue = totals[si];
			float cvalue = totals[si] + valN.floatValue();
			totals[si] += valN.floatValue();
			int pt_style = pd.getPointStyle(si);
			int l_style = pd.getLineStyle(si);

			// draw start point
			float x = t.translateX(new Float(ci - 1)).floatValue();
			float y = t.translateY(new Float(pvalue), drawShade).floatValue();
			Color ocolor = g.getColor();
            // Colour is chosen per category when drawLine is set, otherwise per series. A null or
            // non-Color entry keeps the current graphics colour.
            Object color1 = pd.getColor(drawLine ? ci : si);
            color1 = color1 == null || !( color1 instanceof Color) ?
                ocolor : (Color)color1;
			g.setColor((Color)color1);
			// Both end points are drawn on every call, so interior points are painted twice.
			Common.drawPoint(g, (int) x, (int) y, pw, pt_style, cd.isApplyEffect());

			// draw end point
			float x2 = t.translateX(new Float(ci)).floatValue();
			float y2 = t.translateY(new Float(cvalue), drawShade).floatValue();
			Common.drawPoint(g, (int) x2, (int) y2, pw, pt_style, cd.isApplyEffect());

			// draw line
			Common.drawLine(g, x, y, x2, y2, l_style);
			g.setColor(ocolor);

			// draw values
			ocolor = g.getColor();
			// Each call labels its start point, and the last category also labels its end point,
			// so category 0's point is never labelled.
			if(pd.isShowValue() && ci > 1) {
				g.setColor(getForeground());
				g.setFont(getFont());
				FontMetrics fm = g.getFontMetrics();
				// @see ChartUtil.normalizeRotation(rotation);
				double ptr = -ChartUtil.normalizeRotation(pd.getValueRotation());
				int ptal = getAlignment();
				String vlabel = getValueLabel(new Float(pvalue), si, ci);
				Rectangle container = new Rectangle((int) x, (int) y,
					fm.stringWidth(vlabel), fm.getHeight());
				container = getShapeContainer().getValueLabelLocation(container,
					vlabel, getBounds(), ptal);

				if(container != null) {
					ChartUtil.drawLabel(g, vlabel, container.x, container.y, ptr,
						ptal, false, getShapeContainer());
				}

				if(ci == getVisibleDatapoints() - 1) {
					vlabel = getValueLabel(new Float(cvalue), si, ci);
					container = new Rectangle((int) x2, (int) y2, fm.stringWidth(vlabel),
						fm.getHeight());
					container = getShapeContainer().getValueLabelLocation(container,
						vlabel, getBounds(), ptal);

					if(container != null) {
						ChartUtil.drawLabel(g, vlabel, container.x, container.y, ptr,
							ptal, false, getShapeContainer());
					}
				}
			}
			g.setColor(ocolor);
		}
		else {
			totals[si] = valN.floatValue();
		}
	}

	/**
	 * Draw value labels.
	 * @param info the specified pareto bar info.
	 */
	protected void drawLabels(Graphics g, BaseInfo info) {
		PlotDescriptor pd = getPlotDescriptor();

		if(!pd.isShowValue()) {
			return;
		}

		String vlabel = getValueLabel(info.valN, info.i, info.j);
		g.setColor(info.foreground);
		g.setFont(getFont());
		FontMetrics fm = Common.getFontMetrics(g.getFont());
		int space = pd.getValueLabelOffset();
		// @see ChartUtil.normalizeRotation(rotation)
		double ptr = -ChartUtil.normalizeRotation(pd.getValueRotation());
		int ptal = 32;

		if(ptr < 0) {
			ptal |= 1;
		}
		else if(ptr > 0) {
			ptal |= 4;
		}
		else {
			ptal |= 2;
		}

		int cx = (int) (info.rect.x + info.rect.width / 2.0);
		// Labels sit above non-negative bars and below negative ones, offset by the value label
		// offset.
		int cy = (int) (info.valN.doubleValue() >= 0 ? info.yPos - space :
			info.yPos + space);
		// @see TextRenderer.paint(Graphics, boolean, int)
		int rectw = (int) (Math.abs(Math.cos(ptr)) * fm.stringWidth(vlabel) +
			Math.abs(Math.sin(ptr)) * fm.getHeight());
		Rectangle container = new Rectangle(cx, cy, rectw, fm.getHeight());
		container = getShapeContainer().getValueLabelLocation(container,
			vlabel, getBounds(), ptal);

		if(container != null) {
			ChartUtil.drawLabel(g, vlabel, container.x, container.y, ptr, ptal,
				false, getShapeContainer());
		}
	}

	/**
	 * Get the object to fill a bar. If it has a color or texture, a Color is
	 * returned. Otherwise a Texture is returned.
	 * @param si the series index.
	 * @param ci the catetory index.
	 * @param drawShade if it is point or series based.
	 * @return the fill pattern. it's a instance of Color or Texture.
	 */
	public Object getFillObject(int si, int ci, boolean drawShade) {
		// check if set bar image
		Image bar_img = getPlotDescriptor().
			getBarImage(drawShade ? ci : si);

		// A bar image, looked up per category when drawShade is set and per series otherwise,
		// takes precedence over colour or texture.
		return bar_img == null ? super.getFillObject(si, ci, drawShade) : bar_img;
	}

	// sum value of previous categories grouped by datasets
	float[] totals = null;
	// point width
	int pw = -1;
}
