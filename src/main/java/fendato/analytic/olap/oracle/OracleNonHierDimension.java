package fendato.analytic.olap.oracle;

import fendato.uql.XCubeMember;
import fendato.uql.XDimension;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Class <tt>OracleNonHierDimension</tt> represents an Oracle dimension in
 * an Oracle olap cube.
 */
public abstract class OracleNonHierDimension extends OracleDimension implements XDimension, Cloneable {
	/**
	 * No-arg constructor.
	 */
	public OracleNonHierDimension() {
		super();
	}	

	/**
	 * Check if the dimension has a hierarchy or list.
	 * @return true if the dimension has a hierarchy or list.
	 */
	boolean isDefaultHierarchyOrList() {
		return true;
	}

	/**
	 * Get the level count.
	 * @return The level count.
	 */
	public int getLevelCount() {
		// A non-hierarchical dimension holds at most one level, so the count is 0 or 1.
		return level == null ? 0 : 1;
	}

	/**
	 * Get the level with the specified index.
	 * @param index The level index.
	 * @return The level with the specified index.
	 */
	public XCubeMember getLevelAt(int index) {
		// Only indices above 0 throw. Index 0 returns the level, which may be null, and a negative
		// index returns null.
		if(index > 0) {
			throw new ArrayIndexOutOfBoundsException();
		}
		return index == 0 ? level : null;
	}

	/**
	 * Get the scope
	 * @param exp the level name whose scope to get
	 * @return scope
	 */
	public int getScope(String exp) {
		// Scope is 0 when the name matches the single level and -1 otherwise, including when no
		// level is set.
		return level != null && level.getName().equals(exp) ? 0 : -1;
	}
	
	/**
	 * Set the level of the dimension.
	 * @param level The level.
	 */
	void setLevel(OracleLevel level) {
		this.level = level;
	}

	/**
	 * Write to an XML stream.
	 * @param writer The writer.
	 */
	public void writeXML(PrintWriter writer, String dimensionType) {
		super.writeXML(writer);
		// The leading quote closes the attribute value that super.writeXML leaves open. The start
		// tag is finished here, before the level is nested.
		writer.print("\" " + "dimensionType=\"" + dimensionType + "\"");
		writer.println(">");

		if(level != null) {
			level.writeXML(writer);
		}

		writer.println("</Dimension>");
	}

	/**
	 * Parse XML content into this object.
	 * @param element The element.
	 */
	public void parseXML(Element element) throws DOMException {
		super.parseXML(element);

		Element elem = null;

		NodeList childNodes = Tool.getChildNodesByTagName(element, "Level");
		if(childNodes.getLength() > 0) {
			OracleLevel level = new OracleLevel();
			// If several Level children are present, only the last one is kept.
			level.parseXML((Element) childNodes.item(childNodes.getLength() - 1));
			setLevel(level);
		}
	}

	/**
	 * Clone the object.
	 * @return a clone of this object.
	 */
	public Object clone() {
		// super.clone() shares the level reference. It is replaced with a copy so the two
		// dimensions don't share one OracleLevel.
		OracleNonHierDimension obj = (OracleNonHierDimension) super.clone();
		if(getLevelCount() > 0) {
			obj.setLevel((OracleLevel) ((OracleLevel) getLevelAt(0)).clone());
		}
		return obj;
	}

	////////////////////////////////////////////////////////////////////////////

	private OracleLevel level = null;
}
