/*
 * Holds one designer action, a type code plus name, label, path and icon strings, and converts it
 * to and from an action XML element. The child tag names are the same in parseXML and writeXML, so
 * the output of one can be read back by the other.
 */
package fendato.analytic.adhoc;

import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;

import org.w3c.dom.Element;

/**
 * Adhoc designer action info holder.
 *  
 */
public class AdhocAction implements XMLSerializable {

	/**
	 * Each type code is a separate bit value, but parseXML accepts exactly one of them, never a
	 * combination.
	 */
	public static final int SELECTOR = 1;
	public static final int EDITOR = 2;
	public static final int SEPARATOR = 4;

	public AdhocAction() {
		type = EDITOR;
	}

	public void parseXML(Element tag) throws Exception {
		// A non-numeric type value makes parseInt throw, and a number outside the three codes is
		// rejected below; for example, 3 (SELECTOR|EDITOR) is rejected.
		type = Integer.parseInt(Tool.getAttribute(tag, "type"));

		if(type != SELECTOR && type != EDITOR && type != SEPARATOR) {
			throw new RuntimeException("invalid type found: " + type);
		}

		// Each string falls back to empty when its child tag is missing or has no value, so no
		// field is null after parsing.
		Element elem = Tool.getChildNodeByTagName(tag, "name");
		name = elem == null ? null : Tool.getValue(elem);
		name = name == null ? "" : name;
		elem = Tool.getChildNodeByTagName(tag, "label");
		label = elem == null ? null : Tool.getValue(elem);
		label = label == null ? "" : label;
		elem = Tool.getChildNodeByTagName(tag, "path");
		path = elem == null ? null : Tool.getValue(elem);
		path = path == null ? "" : path;
		elem = Tool.getChildNodeByTagName(tag, "icon");
		icon = elem == null ? null : Tool.getValue(elem);
		icon = icon == null ? "" : icon;
	}

	public void writeXML(PrintWriter writer) {
		// The values go into CDATA sections, so markup characters in them are written as they are.
		writer.print("<action type=\"" + type + "\">");
		// name
		writer.print("<name>");
		writer.print("<![CDATA[" + name + "]]>");
		writer.print("</name>");
		// label
		writer.print("<label>");
		writer.print("<![CDATA[" + label + "]]>");
		writer.print("</label>");
		// path
		writer.print("<path>");
		writer.print("<![CDATA[" + path + "]]>");
		writer.print("</path>");
		// icon
		writer.print("<icon>");
		writer.print("<![CDATA[" + icon + "]]>");
		writer.print("</icon>");
		writer.println("</action>");
	}

	private int type;
	private String name = null;
	private String label;
	private String path = null;
	private String icon;
}
