package fendato.report.internal;

import fendato.report.filter.SortOrder;
import fendato.uql.Condition;
import fendato.util.Tool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class GroupUtil {
	/* Write sort group to XML file.
	 * @param writer a PrintWriter to write XML.
	 * @param order specify the SortOrder object to write to XML.
	 */
	public static void writeXML(PrintWriter writer, SortOrder order) {
		if (order == null)
			return;
		writer.println("<groupSort sort=\"" + order.getOrder() + 
			"\" interval=\"" + order.getInterval() +
			"\" option=\"" + order.getOption() +
			"\" others=\"" + order.getOthers() + "\">");
		Vector groupName = order.getGroupNames();
		
		for (int i = 0; i < groupName.size(); i++) {
			String grpName = (String) groupName.elementAt(i);
			// A null group name is written and looked up as an empty string.
			grpName = grpName == null ? "" : grpName;
			Vector model = order.getGroupColumns(grpName);
			Vector condition = order.getGroupConditions(grpName);
			writer.println("<namedGroup><![CDATA[" + grpName + "]]>");
			for (int j = 0; j < model.size(); j++) {
				String col = (String) model.elementAt(j);
				// Columns and conditions are matched by index, so the condition vector must be at
				// least as long as the column vector.
				Condition cond = (Condition) condition.elementAt(j);			
				writer.println("<condcolumn><![CDATA[" + col + "]]></condcolumn>");
				writeXML(writer, cond);
			}
			writer.println("</namedGroup>");
		}
		writer.println("</groupSort>");
	}
	
	/* Get sort group from XML file.
	 * @param tag specify the be parsed tag document.
	 * @param order sort order object.
	 */	
	public static void parseXML(Element tag, SortOrder order)
		throws IOException, XMLException 
	{
		// Existing groups and conditions are cleared first, so parsing into a reused order
		// replaces them instead of appending.
		order.removeAllGroupNames();
		order.removeAllGroupConditions();
		String attr;
		if ((attr = Tool.getAttribute(tag, "sort")) != null) {
            order.setOrder(Integer.parseInt(attr));        
        }

		// Interval and option are set together, and each defaults to 0 when its attribute is
		// absent.
		double interval = 0;
		int opt = 0;
		if ((attr = Tool.getAttribute(tag, "interval")) != null) {
			interval = Double.valueOf(attr).doubleValue();
        }
        if ((attr = Tool.getAttribute(tag, "option")) != null) {
            opt = Integer.parseInt(attr);
        }
		order.setInterval(interval, opt);
		if ((attr = Tool.getAttribute(tag, "others")) != null) {
            order.setOthers(Integer.parseInt(attr));        
        }

		Element tag2 = null;
		NodeList list = tag.getElementsByTagName("otherLabel");
		
		list = tag.getElementsByTagName("namedGroup");
		for (int i = 0; i < list.getLength(); i++) {
			tag2 = (Element) list.item(i);
			String name = Tool.getValue(tag2);
			if (name != null) {
				order.addGroupName(name);
				NodeList listCol = tag2.getElementsByTagName("condcolumn");
				NodeList listCond = tag2.getElementsByTagName("condition");
				for (int j = 0; j < listCol.getLength(); j++) {
					Element tagCol = (Element) listCol.item(j);
					// The j-th condcolumn is paired with the j-th condition element, so the
					// writer's order must be kept.
					Element tagCond = (Element) listCond.item(j);
					String col = Tool.getValue(tagCol);
					Condition cond = new Condition();
					parseXML(tagCond, cond);
					order.addGroupCondition(name, col, cond);
				}
			}
		}
	}
	
	/**
	* Write condition to XML file.
	* @param writer a PrintWriter to write XML.
	* @param cond specify the condition object to write to XML.
	*/
	public static void writeXML(PrintWriter writer, Condition cond) {
		if (cond == null) {
            return;        
        }
		writer.println("<condition type=\"" + cond.getType() +
			"\" negated=\"" + cond.isNegated() +
			"\" operation=\"" + cond.getOperation() +
			"\" equal=\"" + cond.isEqual() + "\">");
		for (int i = 0; i < cond.getValueCount(); i++) {
			writer.println("<condition_data><![CDATA[" + 
			Condition.getValueString(cond.getValue(i)) +
				"]]></condition_data>");
		}
		writer.println("</condition>");
	}
	
	/**
	* Get condition from XML file.
	* @param tag specify the be parsed tag document.
	* @param cond specify the condition object to get.
	*/
	public static void parseXML(Element tag, Condition cond)
		throws IOException, XMLException
	{
		// Old values are dropped so parsing replaces them instead of adding to them.
		cond.removeAllValues();
		cond.setType(Tool.getAttribute(tag, "type"));
		Element tag2 = null;
		String attr;

		if ((attr = Tool.getAttribute(tag, "negated")) != null) {
			// Only "true", in any case, sets the flag; any other present value clears it.
			cond.setNegated(attr.equalsIgnoreCase("true"));
		}
		if ((attr = Tool.getAttribute(tag, "operation")) != null) {
			cond.setOperation(Integer.parseInt(attr));
		}
		if ((attr = Tool.getAttribute(tag, "equal")) != null) {
			cond.setEqual(attr.equalsIgnoreCase("true"));
		}
		
		NodeList list = tag.getElementsByTagName("condition_data");
		for (int i = 0; i < list.getLength(); i++) {
			tag2 = (Element) list.item(i);
			String val = Tool.getValue(tag2);
			// Values are converted using the type set above, so setType must run before this loop.
			cond.addValue(Condition.getObject(cond.getType(), val));
		}
	}
}
