/*
 * Converts viewsheet grid positions and sizes into PowerPoint points. The Viewsheet given to
 * setViewsheet turns grid cells into pixels, and those pixels are then scaled by 0.75 and rounded
 * up. setViewsheet must be called before getBounds(Point, Dimension) or getSizeInPoint, because
 * both read vs. The assembly overload also widens the rectangle outward by any negative margins.
 */
package fendato.report.io.viewsheet.ppt;

import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.internal.FloatableVSAssemblyInfo;
import fendato.uql.viewsheet.internal.VSAssemblyInfo;

import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * This class converts the position and size of a VSAssembly into PPT points.
 */
public class PPTCoordinationHelper {
	public Rectangle getBounds(VSAssemblyInfo ainfo) {
		Rectangle bounds = getBounds(ainfo.getPosition(),
                                           ainfo.getSize());

		if(ainfo instanceof FloatableVSAssemblyInfo) {
			Insets margin = ((FloatableVSAssemblyInfo) ainfo).getMargin();

			if(margin != null) {
				// pixel to point
				double FACTOR = 0.75;

				// Only negative margins enlarge the bounds, and positive ones clamp to zero; for
				// example, margin.left = -8 gives left = 6, so x moves left by 6 and width grows
				// by 6.
				int top = (int)Math.max(0, -margin.top * FACTOR);
				int left = (int)Math.max(0, -margin.left * FACTOR);
				int bottom = (int)Math.max(0, -margin.bottom * FACTOR);
				int right = (int) Math.max(0, -margin.right * FACTOR);

				bounds.x -= left;
				bounds.width += left + right;
				bounds.y -= top;
				bounds.height += top + bottom;
			}
		}

		return bounds;
	}

	public Rectangle getBounds(Point position, Dimension size) {
		Point p = getPositionInPoint(position);
		// The size is the difference of two converted corners rather than a converted size, so
		// each edge is rounded the same way a position is.
		Point p2 = getPositionInPoint(new Point(position.x + size.width,
                position.y + size.height));
		Dimension dim = new Dimension(p2.x - p.x,
                p2.y - p.y);

			return new Rectangle(p, dim);
  }


	public Dimension getSizeInPoint(Point position, Dimension size) {
		Dimension r = vs.getPixelSize(position, size);

		return getPPTSize(r);
	}

	private Point getPositionInPoint(Point position) {
		return getPPTPosition(vs.getPixelPosition(position));
	}

	public Point getPPTPosition(Point pos) {
		// Math.ceil rounds up, so pixel 13 becomes 9.75 and then 10.
		return new Point((int) Math.ceil(pos.x * 0.75),
										(int) Math.ceil(pos.y * 0.75));
	}

	public Dimension getPPTSize(Dimension size) {
		return new Dimension((int) Math.ceil(size.width * 0.75),
												(int) Math.ceil(size.height * 0.75));
	}

	public void setViewsheet(Viewsheet vs) {
		this.vs = vs;
	}

	private Viewsheet vs = null;
}
