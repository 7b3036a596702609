package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.HighlightFilter;
import fendato.report.filter.HighlightGroup;
import fendato.util.Tool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * HighlightAttr, DataAttr, LinkAttr, FilterAttr, HyperlinkAttr, etc.
 * are type of attributes for embedded data elements. They are used as
 * data attributes.
 *
 */
public class HighlightAttr {
	/**
	 * Create a highlight filter.
	 * @param table table lens.
	 * @return the filter.
	 */
	public TableFilter createFilter(TableLens table, ReportSheet report) {
		// A null table gives a null filter, not an empty one.
		if(table == null) {
			return null;
		}

		HighlightFilter flt = new HighlightFilter(table);

		// At design time, or when the report status is 4, the table is wrapped with no highlight
		// groups applied.
		if(report.isDesignTime() || report.getStatus() == 4) 
		{
			return flt;
		}

		Enumeration e = highlightGroups.keys();

		while(e.hasMoreElements()) {
			String key = (String) e.nextElement();

			// This reserved key goes to column index -1 instead of being looked up as a column
			// name.
			if(key.equals("__ALL CELLS__")) {
				flt.setHighlightGroup(-1, getHighlightGroup(key));
			}
			else {
				int idx = Util.findColumn(table, key);

				// Keys that name no column of this table are skipped.
				if(idx >= 0) {
					flt.setHighlightGroup(idx, getHighlightGroup(key));
				}
			}
		}

		return flt;
	}

	/**
	 * Get an array of column name of which this highlight filter is applied.
	 */
	public String[] getHighlightGroups() {
		// The order follows Hashtable enumeration, not insertion order.
		Enumeration e = highlightGroups.keys();
		String[] rc = new String[highlightGroups.size()];
		int index = 0;

		while(e.hasMoreElements()) {
			rc[index++] = (String) e.nextElement();
		}

		return rc;
	}

	/**
	 * Get highlight group given the column name.
	 */
	public HighlightGroup getHighlightGroup(String fullname) {
		// Null for a name with no group.
		return (HighlightGroup) highlightGroups.get(fullname);
	}

	/**
	 * Set highlight group.
	 */
	public void setHighlightGroup(String fullname, HighlightGroup group) {
		// Replaces any group under the same name; a null name or group throws
		// NullPointerException.
		highlightGroups.put(fullname, group);
	}

	/**
	 * Check if this highlight filter is empty.
	 */
	public boolean isEmpty() {
		return highlightGroups.size() == 0;
	}

	/**
	 * Write xml data.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<highlightGroups>");

		for(Enumeration e = highlightGroups.keys(); e.hasMoreElements();) {
			String fullname = (String) e.nextElement();
			writer.println("<highlightCol name=\"" + Tool.escape(fullname) + "\">");
			getHighlightGroup(fullname).writeXML(writer);
			writer.println("</highlightCol>");
		}

		writer.println("</highlightGroups>");
	}

	/**
	 * Parse xml data. Nothing is read here.
	 */
	public void parseXML2(XMLTokenStream stk) throws IOException, XMLException {
	}

	/**
	 * Clone the attr.
	 */
	public Object clone() {
		HighlightAttr attr2 = new HighlightAttr();

		for(Enumeration e = highlightGroups.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			HighlightGroup group = (HighlightGroup) highlightGroups.get(key);
			// Each group is cloned so that edits to the copy do not reach the original.
			attr2.highlightGroups.put(key, group.clone());
		}

		return attr2;
	}

	/**
	 * Highlight groups keyed by column name.
	 */
	Hashtable highlightGroups = new Hashtable();
}
