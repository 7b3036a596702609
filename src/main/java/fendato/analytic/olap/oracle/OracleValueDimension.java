package fendato.analytic.olap.oracle;

import fendato.uql.XDimension;

import java.io.PrintWriter;

/**
 * Class <tt>OracleValueDimension</tt> represents a value dimension
 * in an Oracle olap cube.
 */
public class OracleValueDimension extends OracleNonHierDimension implements XDimension, Cloneable {
	/**
	 * Write to an XML stream.
	 * @param writer The writer.
	 */
	public void writeXML(PrintWriter writer) {
		// Tags the dimension as a value dimension in the dimensionType attribute.
		super.writeXML(writer, "value");
	}

	/**
	 * Clone the object.
	 * @return a clone of this object.
	 */
	public Object clone() {
		// The superclass clone already copies the level; the cast only narrows the return type.
		return (OracleValueDimension) super.clone();
	}
}
