/*
 * Reads a painter element. It takes a prototype or a new PainterElementDef holding an
 * EmptyPainter, applies common and painter attributes, optionally swaps the painter based on the
 * "Painter" attribute, and applies generic properties last.
 */
package fendato.report.io.helper.element;

import fendato.report.ReportSheet;
import fendato.report.internal.EmptyPainter;
import fendato.report.internal.PainterElementDef;
import fendato.report.io.helper.ElementHelper;
import fendato.report.painter.BulletPainter;
import fendato.report.painter.HTMLSource;
import fendato.util.Tool;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class PainterElementHelper extends ElementHelper {
    public Object read(Element element, Object obj)
	throws Exception
    {
	ReportSheet report = (ReportSheet) obj;
	PainterElementDef paintElement = (PainterElementDef) createElement(report);

	if (paintElement == null) {
		paintElement = new PainterElementDef(report, new EmptyPainter());
	}
	
	setElementAttributes(paintElement, element, report);
	setPainterAttributes(paintElement, element);

	String attr;
	// "bullet" installs a BulletPainter. "html" installs an HTMLSource only when an "html_text"
	// child exists. Any other value, or "html" without that child, keeps the current painter.
	if ((attr = Tool.getAttribute(element, "Painter")) != null) {
	    if (attr.equals("bullet")) {
		paintElement.setPainter(new BulletPainter());
	    }
	    else if (attr.equals("html")) {
		NodeList children;
		children = Tool.getChildNodesByTagName(element, "html_text");
		if (children != null && children.getLength() > 0) {
		    String value = Tool.getValue(children.item(0));
			HTMLSource putter = new HTMLSource();
			// The source gets the element as context and the first html_text child's text as its
			// HTML before it is installed.
			putter.setContext(paintElement);
			putter.setHTML(value);
		    paintElement.setPainter(putter);
		}
	    }
	}

	readProperties(paintElement, element);
	return paintElement;
    }
}
