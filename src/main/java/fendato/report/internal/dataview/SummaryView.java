package fendato.report.internal.dataview;

import fendato.report.internal.binding.DataAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class is used to contain a group fields with criterion.
 */

public class SummaryView extends AbstractView {

	// types
	public static final int NORMAL = 1;
	/**
	 * Type codes stored in the type attribute of the XML.
	 */
	public static final int CROSSTAB = 2;
	public static final int CHART = 3;

	/**
	 * A new view is NORMAL until setType or parseXML changes it.
	 */
	private int type = NORMAL;
	private SummaryAttr summaryAttr;

	/**
	 * Create a summary view.
	 */
	public SummaryView() {
		// An empty name is used when none is given.
		this("");
	}

	/**
	 * Create a summary view.
	 * @param name summary view name
	 */
	public SummaryView(String name) {
		setName(name);
	}

	/**
	 * Get summary view type
	 * @return summary type
	 */
	public int getType() {
		return type;
	}

	/**
	 * Set summary view type
	 * @param type summary type
	 */
	public void setType(int type) {
		this.type = type;
	}

	/**
	 * Get summary attribute.
	 * @return summary attribute
	 */
	public SummaryAttr getSummaryAttr() {
		return summaryAttr;
	}

	/**
	 * Set summary attribute
	 * @param summaryAttr summary attribute
	 */
	public void setSummaryAttr(SummaryAttr summaryAttr) {
		this.summaryAttr = summaryAttr;
	}

	/**
	 * Clone this object.
	 * @return the cloned object
	 */
	@Override
	public Object clone() {
		SummaryView summaryView = new SummaryView();
		summaryView.setName(getName());
		summaryView.setType(getType());
		summaryView.setDescription(getDescription());
		// The summary attr is cloned when present, so edits to the copy leave this view's attr
		// unchanged.
		summaryView.setSummaryAttr(getSummaryAttr() == null ? null :
			(SummaryAttr) getSummaryAttr().clone());
		return summaryView;
	}

	/**
	 * Write the summary view attributes in xml format.
	 * @param writer the output writer
	 */
	@Override
	public void writeXML(PrintWriter writer) {
		writer.println("<summaryView " + "name=\"" + Tool.escape(getName()) + "\" " +
					   "type=\"" + getType() + "\">");

		// write description
		writer.println("<description><![CDATA[" + getDescription() + "]]></description>");

		// write group/sort/summary
		if(summaryAttr != null) {
			summaryAttr.writeXML(writer);
		}

		writer.println("</summaryView>");
	}

	/**
	 * Parse the summary view attributes from the xml format.
	 * @param elem the xml element
	 */

	@Override
	public void parseXML(Element elem) throws Exception {
		String str = null;
		if ((str = Tool.getAttribute(elem, "name")) != null) {
			setName(str);
		}
		if ((str = Tool.getAttribute(elem, "type")) != null) {
			// A non-numeric type attribute makes parseInt throw NumberFormatException.
			setType(Integer.parseInt(str));
		}
		if ((str = Tool.getValue((Element) Tool.getChildNodesByTagName(elem, "description").item(0))) != null) {
			setDescription(str);
		}
		NodeList nodes = Tool.getChildNodesByTagName(elem, "filter");
		// Only the first <filter> child is used. Its class attribute names the summary attr class.
		str = Tool.getAttribute((Element) nodes.item(0), "class");

		// Without a class attribute the current summary attr is kept.
		if(str != null) {
			// The class name is resolved inside fendato.report.internal.binding and needs a
			// public no-argument constructor. It must also be a SummaryAttr, or the cast below
			// throws ClassCastException.
			DataAttr summaryAttr = (DataAttr) Class.forName("fendato.report.internal.binding." + str).newInstance();
			summaryAttr.parseXML((Element)nodes.item(0));
			setSummaryAttr((SummaryAttr) summaryAttr);
		}
	}
}
