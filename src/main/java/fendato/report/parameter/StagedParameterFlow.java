package fendato.report.parameter;

import fendato.report.ParameterSheet;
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
 * StagedParameterFlow defines the linking relation of all the staged 
 * parameter sheets of a data source. A staged parameter flow contains a list 
 * of staged parameter levels ordered in a downstream direction. Each parameter 
 * level consists of a list of form element names that represents 
 * the parameters to be prompted to the user at that level.
 */
public class StagedParameterFlow 
	implements XMLSerializable, Serializable, Cloneable 
{
	/**
	 * Add a parameter level.
	 */
	public void addLevel(StagedParameterLevel level) {
		levels.add(level);
	}

	/**
	 * Add a parameter level at a specified position.
	 */
	public void addLevel(int index, StagedParameterLevel level) {
		// The index must be between 0 and the level count, inclusive, or Vector throws.
		levels.add(index, level);
	}

	/**
	 * Get the count of parameter levels.
	 */
	public int getLevelCount() {
		return levels.size();
	}

	/**
	 * Get all parameter levels.
	 */
	public Enumeration getLevels() {
		return new IteratorEnumeration(levels.iterator());
	}

	/**
	 * Get a level at a specified position.
	 */
	public StagedParameterLevel getLevel(int index) {
		return (StagedParameterLevel) levels.get(index);
	}

	/**
	 * Check if all the elements in all the levels have been declared in the
	 * sheet.
	 */
	public boolean isValid(ParameterSheet psheet) {
		// A flow with no levels counts as valid.
		for(int i = 0; i < levels.size(); i++) {
			if(!getLevel(i).isValid(psheet)) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Remove all the parameter levels.
	 */
	public void removeAllLevels() {
		levels.clear();
	}

	/**
	 * Remove an existing level at a specified position.
	 */
	public void removeLevel(int index) {
		levels.remove(index);
	}

	/**
	 * Set a level at a specified position.
	 */
	public void setLevel(int index, StagedParameterLevel level) {
		levels.set(index, level);
	}

	/**
	 * Test if the element exists in any level of this flow.
	 * @param elemName the name of the element.
	 * @return <code>true</code> if this element is in a level,
	 * <code>false</code> otherwise.
	 */
	public boolean containsElement(String elemName) {
		for(int i = 0; i < levels.size(); i++) {
			if(getLevel(i).containsElement(elemName)) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Validate this flow. Empty levels will be removed.
	 */
	public void validate(ParameterSheet psheet) {
		// Walks backward so removing a level does not shift the levels still to be visited.
		for(int i = levels.size() - 1; i >= 0; i--) {
			StagedParameterLevel level = getLevel(i);
			level.validate(psheet);

			if(level.getElementCount() == 0) {
				removeLevel(i);
			}
		}
	}

	/**
	 * Check if the staged parameter flow is empty.
	 * @return <code>true</code> if there is no element in this flow,
	 * <code>false</code> otherwise.
	 */
	public boolean isEmpty() {
		// A flow that has levels, all of them empty, still counts as empty.
		for(int i = 0; i < getLevelCount(); i++) {
			if(getLevel(i).getElementCount() > 0) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Test if the current element is enabled or not in a specific level.
	 * @param curElement the name of the current element.
	 * @param levelNo the number of the level for the parameter.
	 * @return <code>true</code> if the element is enabled,
	 * <code>false</code> otherwise.
	 */
	public boolean isElementEnabled(String curElement, int levelNo) {
		// A level number equal to the count means past the last level, where every element is
		// enabled.
		if(levelNo == getLevelCount()) {
			return true;
		}
		else {
			// An element is enabled at its own level and every later one. With levels [a], [b],
			// [c] and levelNo 1, a and b are enabled and c is not. A negative levelNo enables
			// nothing.
			for(int j = 0; j <= levelNo && j < getLevelCount(); j++) {
				if(getLevel(j).containsElement(curElement)) {
					return true;
				}
			}

			return false;
		}
	}

	/**
	 * Write the xml representation of this object.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<stagedParameterFlow>");

		for(int i = 0; i < levels.size(); i++) {
			getLevel(i).writeXML(writer);
		}

		writer.println("</stagedParameterFlow>");
	}

	/**
	 * Parse the xml presentation of this object.
	 */
	public void parseXML(Element elem) {
		// Parsing replaces all current levels rather than appending.
		removeAllLevels();
		NodeList nodes = Tool.getChildNodesByTagName(elem,
			"stagedParameterLevel");

		for(int i = 0; i < nodes.getLength(); i++) {
			Element elemxml = (Element) nodes.item(i);
			StagedParameterLevel level = new StagedParameterLevel();
			level.parseXML(elemxml);
			addLevel(level);
		}
	}

	/**
	 * Get a duplicate of this object.
	 */
	public Object clone() {
		// Each level is cloned, so editing the copy's levels leaves this flow unchanged.
		StagedParameterFlow flow = new StagedParameterFlow();

		for(int i = 0; i < levels.size(); i++) {
			StagedParameterLevel level = (StagedParameterLevel) levels.get(i);
			flow.levels.add(level.clone());
		}

		return flow;
	}

	private Vector levels = new Vector();
}
