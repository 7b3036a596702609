package fendato.analytic.olap.oracle;

import java.io.Serializable;

/**
 * Class <tt>OracleOlapType</tt> represents the OLAP type of an Oracle
 * dimension value or measure.
 */
public class OracleOlapType implements Cloneable, Serializable {
	/**
	 * No-arg constructor.
	 */
	public OracleOlapType() {
		super();
	}

	/**
	 * Constructor of <tt>OracleOlapType</tt>
	 * @param oracleOlapType  data type for dimension or measure.
	 */
	public OracleOlapType(String oracleOlapType) {
		// A null argument is accepted; getOlapType() then reports UNSPECIFIED and getType()
		// reports "string".
		super();
		setOlapType(oracleOlapType);
	}

	// OLAP data type constants
	/**
	 * The string data type.
	 */
	public static final String STRING = "string";

	/**
	 * The number data type.
	 */
	public static final String NUMBER = "number";

	/**
	 * The double data type.
	 */
	public static final String DOUBLE = "double";
	
	/**
	 * The float data type.
	 */
	public static final String FLOAT = "float";
	
	/**
	 * The integer data type.
	 */
	public static final String INTEGER = "integer";
	
	/**
	 * The short data type.
	 */
	public static final String SHORT = "short";
	
	/**
	 * The date data type.
	 */
	public static final String DATE = "date";
	
	/**
	 * The boolean data type.
	 */
	public static final String BOOLEAN = "boolean";
	
	/**
	 * The value data type.
	 */
	public static final String VALUE = "value";

	/**
	 * The void data type.
	 */
	public static final String VOID = "void";

	/**
	 * The empty (boolean) data type.
	 */
	public static final String EMPTY = "empty";

	/**
	 * Unspecified data type.
	 */
	public static final String UNSPECIFIED = "unspecified";

	/**
	 * Set the OLAP type of the <tt>OracleOlapType</tt> object.
	 * @param oracleOlapType  data type for dimension or measure.
	 */
	public void setOlapType(String oracleOlapType) {
		this.oracleOlapType = oracleOlapType;
	}

	/**
	 * Gets the data type to be used by viewer for showing dimension or measure.
	 * @return The data type to be used by viewer for showing dimension or measure.
	 */
	public String getType() {
		// Both "number" and "double" map to "double". "value", "void", "empty", "unspecified" and
		// any unknown name fall through to "string".
		if(oracleOlapType == null || oracleOlapType.equals(STRING)) {
			return "string";
		}
		else if(oracleOlapType.equals(NUMBER) || oracleOlapType.equals(DOUBLE)) {
			return "double";
		}
		else if(oracleOlapType.equals(FLOAT)) {
			return "float";
		}
		else if(oracleOlapType.equals(INTEGER)) {
			return "integer";
		}
		else if(oracleOlapType.equals(SHORT)) {
			return "short";
		}
		else if(oracleOlapType.equals(DATE)) {
			return "date";
		}
		else if(oracleOlapType.equals(BOOLEAN)) {
			return "boolean";
		}
		else {
			return "string";
		}
	}

	/**
	 * Gets the OLAP type of the <tt>OracleOlapType</tt> object.
	 * @return The OLAP type of the <tt>OracleOlapType</tt> object.
	 */
	public String getOlapType() {
		// UNSPECIFIED stands in for null here. Parsing it back stores the literal "unspecified",
		// which still maps to "string" in getType().
		if(oracleOlapType != null) {
			return oracleOlapType;
		}
		else {
			return UNSPECIFIED;
		}
	}

	/**
	 * Clone of this object
	 * @return cloned object of this object.
	 */
	public Object clone() {
		// A new instance is built rather than calling super.clone(). A null type stays null in the
		// copy.
		if(oracleOlapType != null) {
			return new OracleOlapType(new String(oracleOlapType));
		}
		else {
			return new OracleOlapType();
		}
	}

	/**
	 * Returns a <tt>String</tt> representation of the OLAP type.
	 * @return a <tt>String</tt> representation of the OLAP type.
	 */
	public String toString() {
		// This text is what OracleMeasure.writeXML stores in the olapType attribute.
		return getOlapType();
	}

	////////////////////////////////////////////////////////////////////////////

	private String oracleOlapType = null;
}
