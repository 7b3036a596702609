/*
 * Extends the painter-based paintable so that processHyperlink copies the element's hyperlink,
 * wrapped in a Hyperlink.Ref, onto this paintable.
 */
package fendato.report.internal;

import fendato.report.Hyperlink;
import fendato.report.HyperlinkSupport;
import fendato.report.Painter;
import fendato.report.ReportElement;

import java.awt.Dimension;

/**
 * Hyperlink Painterable.
 */
public class PresenterPainterPaintable extends PainterPaintable {
	public PresenterPainterPaintable() {
		super();	
	}

    /**
     * Constructor.
     */
	public PresenterPainterPaintable(float x, float y, float w, float h,
		Dimension b, int c, int l, ReportElement elem, Painter painter,
		int repeat, int gcol, int rpt)
    {
		super(x, y, w, h, b, c, l, elem, painter, repeat, gcol, rpt);
	}

	/**
	 * Sets the hyperlink from the element's hyperlink.
	 */
	protected void processHyperlink() {
		// The cast requires the element to implement HyperlinkSupport; any other element type
		// throws ClassCastException here.
		Hyperlink hlink = ((HyperlinkSupport) this.elem).getHyperlink();

		// When the element has no hyperlink, this method sets nothing.
		if(hlink != null) {
			setHyperlink(new Hyperlink.Ref(hlink));
		}
	}
}
