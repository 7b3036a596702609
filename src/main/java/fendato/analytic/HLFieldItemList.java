/*
 * Stores an array of highlight fields for each table data path in an insertion-ordered map and
 * writes them out as XML. setHLFields is the only method that changes the entries, and isNull
 * reports whether any entries remain.
 */
package fendato.analytic;

import fendato.report.TableDataPath;
import fendato.report.internal.binding.Field;
import fendato.util.ItemList;
import fendato.util.OrderedMap;

import java.io.PrintWriter;
import java.util.Iterator;

import org.w3c.dom.Element;

/**
 * Item list holding highlight fields for each table data path.
 *
 */
public class HLFieldItemList extends ItemList {

	public HLFieldItemList(String name) {
		super(name);
	}

	/**
	 * Each path becomes one aPathFields block, holding the path's XML followed by its fields in
	 * array order, all inside a tag named after the list.
	 */
	public void writeXML(PrintWriter writer) {
		writer.print("<" + name + ">");
		Iterator it = map.keySet().iterator();

		while(it.hasNext()) {
			writer.println("<aPathFields>");
			TableDataPath path = (TableDataPath)it.next();
			path.writeXML(writer);
			Field[] fields = (Field[])map.get(path);

			for(int i = 0; i < fields.length; i++) {
				fields[i].writeXML(writer);
			}

			writer.println("</aPathFields>");
		}

		writer.print("</" + name + ">");
	}

	public void parseXML(Element item) throws Exception {
	}

	public void setHLFields(TableDataPath path, Field[] fields) {
		// Passing null drops the path instead of storing a null array, so writeXML never meets a
		// null array for a key.
		if(fields == null) {
			map.remove(path);
		}
		else {
			map.put(path, fields);
		}
	}

	public boolean isNull() {
		return map.size() == 0;
	}

	private OrderedMap map = new OrderedMap();
}
