package fendato.report.parameter;

import fendato.report.BeanElement;
import fendato.report.FieldElement;
import fendato.report.ParameterElement;
import fendato.report.ParameterSheet;
import fendato.report.ReportElement;
import fendato.report.ReportSheet;
import fendato.report.internal.ElementIterator;
import fendato.util.IteratorEnumeration;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * StagedParameterLevel class stores the information for each parameter level
 * of staged parameters. A staged parameter level contains the names
 * of the parameter fields used for a stage.
 */
public class StagedParameterLevel 
	implements Serializable, XMLSerializable, Cloneable 
{
	/**
	 * Add an element name.
	 */
	public void addElement(String elem) {
		felems.add(elem);
	}

	/**
	 * Add an element name at a specified position.
	 */
	public void addElement(int index, String elem) {
		felems.add(index, elem);
	}

	/**
	 * Get the count of elements.
	 */
	public int getElementCount() {
		return felems.size();
	}

	/**
	 * Get all elements.
	 */
	public Enumeration getElements() {
		return new IteratorEnumeration(felems.iterator());
	}

	/**
	 * Get an element at a specified position.
	 */
	public String getElement(int index) {
		return (String) felems.get(index);
	}

	/**
	 * Check if all the elements in the level have been declared in the sheet.
	 */
	public boolean isValid(ReportSheet sheet) {
		for(int i = 0; i < felems.size(); i++) {
			if(!isValid(getElement(i), sheet)) {
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Test if there are fields with the specified name in the specified
	 * parameter sheet.
	 */
	private boolean isValid(String name, ReportSheet sheet) {
		// Entries are stored as "form.name". A field with form "f1" and name "state" matches the
		// entry "f1.state". Bean elements are searched recursively through their bean.
		Enumeration cells = ElementIterator.elements(sheet, false, 9);

		while(cells.hasMoreElements()) {
			ReportElement elem = (ReportElement) cells.nextElement();

			if(elem instanceof FieldElement) {
				FieldElement b = (FieldElement) elem;

				if(name.equals(b.getForm() + "." + b.getName())) {
					return true;
				}
			}
			else if(elem instanceof ParameterElement) {
				ParameterElement p = (ParameterElement) elem;

				if(name.equals(p.getForm() + "." + p.getName())) {
					return true;
				}
			}
			else if(elem instanceof BeanElement) {
				if(isValid(name, ((BeanElement) elem).getBean())) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Remove all the elements.
	 */
	public void removeAllElements() {
		felems.clear();
	}
	
	/**
	 * Remove an existing element at a specified position.
	 */
	public void removeElement(int index) {
		felems.remove(index);
	}

	/**
	 * Set an element at a specified position.
	 */
	public void setElement(int index, String elem) {
		felems.set(index, elem);
	}

	/**
	 * Remove invalid parameter items.
	 */
	public void validate(ParameterSheet psheet) {
		// Walks backward so removing an entry does not shift the entries still to be checked.
		for(int i = felems.size() - 1; i >= 0; i--) {
			if(!isValid(getElement(i), psheet)) {
				removeElement(i);
			}
		}
	}

	/**
	 * Test if the element exists in this staged parameter level.
	 * @param fname the name of the element.
	 * @return <code>true</code> if this element is in the level,
	 * <code>false</code> otherwise.
	 */
	public boolean containsElement(String fname) {
		// Exact string match. addElement does not check for duplicates, so a name can appear more
		// than once.
		return felems.contains(fname);
	}

	/**
	 * Write the xml representation of this object.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<stagedParameterLevel>");

		for(int i = 0; i < felems.size(); i++) {
			writer.print("<element>");
			// Each name is written in CDATA so dots and markup characters pass through unchanged.
			writer.print("<![CDATA[" + getElement(i) + "]]>");
			writer.print("</element>");
		}

		writer.println("</stagedParameterLevel>");
	}

	/**
	 * Parse the xml presentation of this object.
	 */
	public void parseXML(Element elem) {
		// Parsing replaces all current entries rather than appending.
		removeAllElements();
		NodeList nodes = Tool.getChildNodesByTagName(elem, "element");

		for(int i = 0; i < nodes.getLength(); i++) {
			Element elem0 = (Element) nodes.item(i);
			addElement(Tool.getValue(elem0));
		}
	}

	/**
	 * Get a duplicate of this object.
	 */
	public Object clone() {
		StagedParameterLevel level = new StagedParameterLevel();

		for(int i = 0; i < felems.size(); i++) {
			// The names are immutable strings, so copying the references is enough to keep the
			// lists separate.
			level.felems.add(felems.get(i));
		}

		return level;
	}

	private Vector felems = new Vector();
}
