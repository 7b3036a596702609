/*
 * Defines a filter attribute that leaves data untouched: createFilter returns the input table and
 * getColumnInfo the given header, while string properties held in one Hashtable are set, read,
 * copied by clone and written by writeXML.
 */
package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.internal.FilterContext;
import fendato.uql.VariableTable;
import fendato.util.Catalog;

import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

public class AggregateAttr implements FilterAttr {
	public static String name() {
		return Catalog.getString("Aggregate"); 
	}
	
	public String getName() {
		return name();
	}
	
	public TableLens createFilter(TableLens table, ReportSheet al) {
		return table;
	}
	
	// the column info is returned unchanged.
	public ColumnInfo getColumnInfo(FilterContext fcontext, ColumnInfo header) {
		return header;
	}
	
	public String getProperty(String key) {
		return (String) properties.get(key);
	}
	
	/**
	 * A null value deletes the key instead of storing it, since Hashtable rejects null values;
	 * getProperty then returns null for that key.
	 */
	public void setProperty(String key, String value) {
		if(value == null) {
			properties.remove(key);
		}
		else {
			properties.put(key, value);
		}
	}
	
	public Object[] getVariables() {
		return null;
	}
	
	public void replaceVariables(VariableTable vars) {

	}
	
	public Object clone() {
		AggregateAttr attr = new AggregateAttr();
		// The copy gets its own table, so later setProperty calls on either object do not affect
		// the other.
		attr.properties = (Hashtable) properties.clone();
		return attr;
	}
	
	public void writeXML(PrintWriter writer) {
		writer.println("<filter class=\"aggregate\" >");
		writeProperties(properties, writer);
		writer.println("</filter>");
	}
	
	/**
	 * Writes nothing for a null or empty table; otherwise one property element per key, in
	 * Hashtable enumeration order, not insertion order.
	 */
	protected static void writeProperties(Hashtable properties, PrintWriter writer) {
		if(properties == null || properties.size() <= 0) {
			return;
		}
		Enumeration keys = properties.keys();
		while(keys.hasMoreElements()) {
			String key = (String) keys.nextElement();
			Object obj = properties.get(key);
			writer.println("<property><name><![CDATA[" + key + "]]></name>" + 
				"<value><![CDATA[" + obj + "]]></value></property>");
		}
	}
	
	private Hashtable properties = new Hashtable();
}
