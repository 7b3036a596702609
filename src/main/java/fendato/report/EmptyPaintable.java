/*
 * Paintable that draws nothing and ignores setLocation. It keeps only its report element and a
 * bounds rectangle that is fixed at construction.
 */
package fendato.report;

import fendato.report.internal.BaseElement;
import fendato.report.internal.BasePaintable;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/** 
 * A light weight empty implementation of paintable for optimiz performance
 * for large reports.
 */
class EmptyPaintable extends BasePaintable {
	public EmptyPaintable(float x, float y, ReportElement elem) {
		super(elem);
		this.x = x;
		this.y = y;
		this.elem = elem;
		Size d = ((BaseElement) elem).getPreferredSize();
		// Position and size are truncated to int. For example, x 3.7 with width 10.9 gives a
		// rectangle at 3 with width 10.
		bounds = new Rectangle((int) x, (int) y, (int) d.width, (int) d.height);
	}

	public void paint(Graphics g) {
	}

	public Rectangle getBounds() {
		return bounds;
	}

	public void setLocation(Point loc) {
	}

	public ReportElement getElement() {
		return elem;
	}

	float x, y;
	ReportElement elem;
	Rectangle bounds;
}
