/*
 * A measure reference that also carries a formula expression, written through Tool.escape as an
 * expression attribute next to the inherited attributes.
 */
package fendato.report.internal.binding;

import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Derived measure reference.
 *
 */
public class DerivedMeasureRef extends MeasureRef
{
	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	protected void writeAttributes(PrintWriter writer) {
		super.writeAttributes(writer);

		String expressionStr = Tool.escape(getExpression());

		writer.print("expression=\"" + expressionStr + "\" ");
	}

	protected void parseAttributes(Element elem) throws DOMException {
		String expressionStr = null;

		// An absent expression attribute leaves the current expression unchanged.
		if((expressionStr=Tool.getAttribute(elem, "expression")) != null) {
			setExpression(expressionStr);
		}

		super.parseAttributes(elem);
	}

	private String expression;
}
