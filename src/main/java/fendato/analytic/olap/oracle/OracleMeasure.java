package fendato.analytic.olap.oracle;

import fendato.uql.XCubeMember;
import fendato.uql.erm.DataRef;
import fendato.util.Tool;

import java.io.PrintWriter;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

/**
 * Class <tt>OracleMeasure</tt> represents an Oracle measure in an Oracle
 * olap cube.
 */
public class OracleMeasure extends OracleMdmMetaObj implements XCubeMember, Cloneable {
	
	/**
	 * No-arg constructor.
	 */
	public OracleMeasure() {
		super();
	}	

	/**
	 * Get the owner of the measure.
	 * @return The owner of the measure.
	 */
	String getOwner() {
		return owner;
	}

	/**
	 * Set the owner of the measure.
	 */
	void setOwner(String owner) {
		this.owner = owner;
	}

	/**
	 * Get the data ref of the measure.
	 * @return The data ref of the measure.
	 */
	public DataRef getDataRef() {
		return null;
	}

	/**
	 * Get the type of the measure.
	 * @return The type of the measure.
	 */
	public String getType() {
		// With no OLAP type set, this falls back to a default OracleOlapType, which maps its null
		// type to "string".
		if(olapType == null) {
			return (new OracleOlapType()).getType();
		}
		else {
			return olapType.getType();
		}
	}

	/**
	 * Set the OLAP type of the measure.
	 */
	void setOlapType(OracleOlapType olapType) {
		this.olapType = olapType;
	}

	/**
	 * Get the folder.
	 * @return The folder.
	 */
	public String getFolder() {
		return null;
	}

	/**
	 * Write to an XML stream.
	 * @param writer The writer.
	 */
	public void writeXML(PrintWriter writer) {
		// Each later attribute begins with the quote that closes the previous one. The closing
		// quote at 183 ends whichever attribute came last.
		writer.print("<Measure realName=\"");
		writer.print(Tool.escape(getRealName()));
		if(getDisplayName() != null) {
			writer.print("\" displayName=\"");
			writer.print(Tool.escape(getDisplayName()));
		}
		if(owner != null) {
			writer.print("\" owner=\"");
			writer.print(Tool.escape(owner));
		}
		if(olapType != null) {
			writer.print("\" olapType=\"");
			// Prints getOlapType() through toString(). parseXML reads it back into a new
			// OracleOlapType, so an unset type round-trips as "unspecified".
			writer.print(olapType);
		}
		writer.print("\" uniqueID=\"");
		writer.print(getUniqueID());
		writer.println("\">");
		writer.println("</Measure>");
	}

	/**
	 * Parse XML content into this object.
	 * @param element The element.
	 */
	public void parseXML(Element element) throws DOMException {
		Element elem = null;
		String attr = null;

		if((attr = Tool.getAttribute(element, "realName")) != null) {
			setRealName(attr);
		}
		if((attr = Tool.getAttribute(element, "displayName")) != null) {
			setDisplayName(attr);
		}
		if((attr = Tool.getAttribute(element, "owner")) != null) {
			setOwner(attr);
		}
		if((attr = Tool.getAttribute(element, "olapType")) != null) {
			setOlapType(new OracleOlapType(attr));
		}
		if((attr = Tool.getAttribute(element, "uniqueID")) != null) {
			setUniqueID(attr);
		}
	}

	/**
	 * Clone the object.
	 * @return a clone of this object.
	 */
	public Object clone() {
		try {
			// super.clone() copies the names and shares olapType; that type is replaced with its
			// own copy so edits to one measure don't reach the other.
			OracleMeasure obj = (OracleMeasure) super.clone();
			obj.setOwner(getOwner());
			// When olapType is null, the shallow copy already holds null.
			if(olapType != null) {
				obj.setOlapType((OracleOlapType) olapType.clone());
			}
			return obj;
		}
		catch(CloneNotSupportedException e) {
			// The class implements Cloneable, so this branch can't be reached through
			// Object.clone().
			return null;
		}
	}

	////////////////////////////////////////////////////////////////////////////

	private String owner = null;
	private OracleOlapType olapType = null;
}
