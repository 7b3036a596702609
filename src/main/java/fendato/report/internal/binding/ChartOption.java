package fendato.report.internal.binding;

import fendato.report.ReportLog;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * ChartOption contains the binding information for a chart.
 */
public class ChartOption extends BindingOption {
	/**
	 * Set the direction used by percentage calculation.
	 * @param dir the direction, 1 or 2; other values are ignored.
	 */
 	public void setPercentageDirection(int dir) { 
		// Values other than 1 and 2 are dropped, so the field only ever holds 1 or 2, even when
		// parsed from XML.
		if(dir == 1 || dir == 2) {
			percentageDir = dir; 
		}
	}

	/**
	 * Get the direction used by percentage calculation.
	 * @return the direction, 1 or 2.
	 */
 	public int getPercentageDirection() { 
		return percentageDir; 
	}

	/**
	 * Clear the bindings.
	 */
	public void clear() {
		percentageDir = 1;
	}

	/**
	 * Clone the object.
	 */
	public Object clone() {
		try {
			return super.clone();
		}
		catch(Exception ex) {
			// On failure the exception is logged and null is returned, so
			// createEmbeddedBindingOption also returns null.
			ReportLog.print(ex, ReportLog.ERROR);
		}

		return null;
	}

	/**
	 * Write the object properties.
	 */
	protected void writeAttributes(PrintWriter writer) {
		writer.print(" percentageDirection=\"" + 
			getPercentageDirection() + "\" ");
	}

	/**
	 * Parse the xml element.
	 */
	protected void parseAttributes(Element elem) throws Exception {
		String str = Tool.getAttribute(elem, "percentageDirection");

		if(str != null) {
			// A missing attribute keeps the current value; a non-numeric one throws
			// NumberFormatException out of this method.
			setPercentageDirection(Integer.parseInt(str));
		}
	}


	/**
	 * Create a binding info. If embedded, this may create proxy.
	 * The proxy can be passed to client directly.
	 */
	public BindingOption createEmbeddedBindingOption() {
		return (BindingOption) clone();
	}

	private int percentageDir = 1;
}
