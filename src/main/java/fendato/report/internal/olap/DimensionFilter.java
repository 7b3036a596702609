package fendato.report.internal.olap;

import fendato.report.internal.binding.DimensionRef;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * DimensionFilter represents a dimension filter. It holds a list of values
 * of the dimension and optionally one of them as the current value.
 */
public class DimensionFilter extends DimensionRef {

	/**
	 * Default constructor.
	 */
	public DimensionFilter() {
		super();
	}

	/**
	 * Create a dim filter from a dim ref.
	 */
	public DimensionFilter(DimensionRef ref) {
		super(ref);
	}

	/**
	 * Get the enumeration of values.
	 */
	public Enumeration getValues() {
		// Adding or removing values while enumerating throws ConcurrentModificationException.
		return new IteratorEnumeration(values.iterator());
	}

	/**
	 * Add a value to the dimension.
	 */
	protected void addValue(Object val) {
		values.add(val);
	}

	/**
	 * Remove a value from dimension.
	 */
	protected void removeValue(Object val) {
		// Removes only the first equal entry and leaves the current value unchanged.
		values.remove(val);
	}

	/**
	 * Get the current value in the dimension.
	 */
	public Object getCurrentValue() {
		return currentValue;
	}

	/**
	 * Set the value as current.
	 */
	protected void setCurrentValue(Object val) {
		currentValue = val;
	}

	/**
	 * Write the filter values to a stream
	 */
	@Override
	protected void writeContents(PrintWriter writer) {
		writer.println("<Values>");

		for(Enumeration e = getValues(); e.hasMoreElements(); ) {
			Object val = e.nextElement();
			// A value counts as current if it is the same object, equal, or has the same data
			// string, so a value read back with another type still matches. Null matches only
			// null.
			boolean current = val == currentValue || (val != null && currentValue != null &&
						(val.equals(currentValue) ||
						Tool.getDataString(val).equals(Tool.getDataString(currentValue))));

			writer.print("<Value type=\"");
			writer.print(Tool.getDataType(val));
			writer.print("\" current=\"" + current + "\"><![CDATA[");
			writer.print(Tool.getDataString(val));
			writer.println("]]></Value>");
		}

		writer.println("</Values>");
	}

	/**
	 * Parse the filter values from an XML element.
	 */
	@Override
	protected void parseContents(Element elem) throws Exception {
		NodeList list = Tool.getChildNodesByTagName(
			Tool.getChildNodeByTagName(elem, "Values"), "Value");
		for(int i = 0; list != null && i < list.getLength(); i++) {
			Element valueNode = (Element) list.item(i);
			Object value = Tool.getData(Tool.getAttribute(valueNode, "type"),
				Tool.getValue(valueNode));
			// Parsed values are appended to any already held; nothing is cleared first.
			addValue(value);

			// If several values are marked current, the last one wins.
			if("true".equals(Tool.getAttribute(valueNode, "current"))) {
				setCurrentValue(value);
			}
		}
	}

	private List values = new ArrayList<>();
	private Object currentValue = null;
}
