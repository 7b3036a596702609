/*
 * Builds a ConditionFilter for a table from a data selection and a list of hidden columns, and
 * reads and writes that setup as XML. createFilter turns the selection's conditions into parallel
 * arrays of column indexes, conditions and junctions. It also turns the visible attributes into
 * selected column indexes, and returns null when the filter would change nothing. The selection
 * and the hidden list are shared state: createFilter may rebuild the selection's attributes from
 * the hidden list, and parseXML fills both.
 */
package fendato.report.internal;

import fendato.report.ReportSheet;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.ConditionFilter;
import fendato.uql.Condition;
import fendato.uql.XDataSelection;
import fendato.uql.erm.AttributeRef;
import fendato.util.Tool;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Condition filter property.
 */

public class ConditionAttr extends FilterAttr {
	/**
	 * Create a table filter attr.
	 */
	public ConditionAttr() {
		this(null);
	}

	/**
	 * Create a table filter attr.
	 * @param selection the data selection, or null for an empty one.
	 */
	public ConditionAttr(XDataSelection selection) {
		// A null selection is replaced by a new XDataSelection(false), so the field is never null
		// after construction.
		if(selection == null)
			this.selection = new XDataSelection(false);
		else
			this.selection = selection;
	}


	/**
	 * Create a table filter.
	 * @param table the specified table.
	 */
	public TableFilter createFilter(TableLens table, ReportSheet report) {
		boolean empty = true;
		Vector cols = new Vector();
		Vector conds = new Vector();
		Vector relations =new Vector();

		// Three parallel vectors are filled, one entry per condition: the attribute's column name,
		// the condition, and its junction used as the relation. Index i lines up across all three.
		for (int i = 0; i < selection.getConditionCount(); i++) {
			AttributeRef aref = selection.getConditionAttribute(i);
			String colName = aref.getAttribute();

			cols.addElement(colName);
			conds.addElement(selection.getCondition(i));
			relations.addElement(new Integer(selection.getJunction(i)));

			empty = false;
		}

		int[] colArr = new int[0];
		Condition[] condArr = new Condition[0];
		int[] relaArr= new int[0];
		// At design time, or when the report status is 4, the arrays stay empty. A selection that
		// has conditions then still yields a filter, but one with no conditions.
		if(!report.isDesignTime() && report.getStatus() != 4) {
			colArr = new int[cols.size()];

			for(int i=0; i<colArr.length; i++) {
				setStartPosition(0);
				// The index is stored as findColumn returns it, unlike the selected-column loop
				// below, which keeps only indexes of 0 or more.
				int col = findColumn(table, (String)cols.elementAt(i));
				colArr[i] = col;
			}

			for(int i=0; i< conds.size(); i++) {
				Condition con= (Condition)conds.elementAt(i);
				// Variables in each condition are replaced from the report's variable table before
				// the conditions are copied into the array.
				con.replaceVariable(report.getVariableTable());
			}

			condArr = new Condition[conds.size()];
			conds.copyInto(condArr);

			relaArr = new int[relations.size()];
			for(int i = 0; i < relaArr.length; i++) {
				relaArr[i] = ((Integer)relations.elementAt(i)).intValue();
			}
		}

		// With hidden columns, the selection's attributes are rebuilt from the table's row 0. Each
		// non-null header whose AttributeRef is not in the hidden list is added.
		if(hidden.size() > 0) {
			selection.removeAllAttributes();

			for(int i = 0; i < table.getColCount(); i++) {
				Object hdr = table.getObject(0, i); // reserve 0 for header

				if(hdr != null) {
					AttributeRef attr = new AttributeRef(null, hdr.toString());

					if(!hidden.contains(attr)) {
						selection.addAttribute(attr);
					}
				}
			}

			selection.setSource("unkown");
		}

		Vector selCols = new Vector();

		// With no hidden columns, every index from 0 to colCount-1 is selected. Otherwise each
		// selection attribute is looked up by name, and negative results are dropped.
		if(hidden.size() == 0) {
			for(int i=0; i< table.getColCount(); i++) {
				selCols.addElement(new Integer(i));
			}
		}
		else {
			Enumeration keys = selection.getAttributes();
			while (keys.hasMoreElements()) {
				setStartPosition(0);
				AttributeRef attr = (AttributeRef) keys.nextElement();
				int col = findColumn(table, attr.getAttribute());

				if(col >= 0) {
					selCols.addElement(new Integer(col));
				}
			}
		}

		int[] selArr = new int[selCols.size()];
		// The result stays empty only if there are no conditions and the selection is exactly
		// 0,1,...,n-1 in order. With 3 columns, [0,1,2] gives null, while [0,2] or [1,0,2] gives a
		// filter.
		empty = empty && selArr.length == table.getColCount();

		for(int i=0; i< selArr.length; i++) {
			selArr[i] = ((Integer)selCols.elementAt(i)).intValue();
			empty = empty && selArr[i] == i;
		}

		if (empty) {
			return null;
		}

		return new ConditionFilter(table, selArr, colArr, condArr,
                                                  relaArr);
	}

	/**
	 * Return the dataselection object.
	 */
	public XDataSelection getSelection() {
		return selection;
	}

	/**
	 * Set the dataselection object.
	 */
	public void setSelection(XDataSelection selection) {
		this.selection = selection;
	}

	public Vector getHiddenAttributes() {
		return this.hidden;
	}

	public void setHiddenAttributes(Vector hidden) {
		this.hidden = hidden;
	}

	/**
	 * The hiddenColumn element is always written, even when the list is empty. A null entity is
	 * written as an empty string.
	 */
	public void writeXML(PrintWriter writer) {
		writer.println("<conditionFilter>");
		selection.writeXML(writer);

		writer.println("<hiddenColumn>");
		Enumeration enumeration = hidden.elements();
		while (enumeration.hasMoreElements()) {
			AttributeRef aref = (AttributeRef) enumeration.nextElement();
			writer.println("<attributeref entity=\"" +
				(aref.getEntity() == null ? "" : Tool.escape(aref.getEntity())) +
				"\" attribute=\"" + Tool.escape(aref.getAttribute()) + "\"/>");
		}
		writer.println("</hiddenColumn>");
		writer.println("</conditionFilter>");
	}

	public void parseXML(Element tag) throws IOException, XMLException {
		NodeList nlist = tag.getElementsByTagName("dataselection");

		// A missing dataselection element means the older layout, which parseXML_43 reads.
		if (nlist.getLength() == 0 || nlist.item(0) == null) {
			parseXML_43(tag);
			return;
		}

		// A fresh selection replaces the current one. Any parse failure is rethrown as an
		// XMLException holding the original exception's text.
		selection = new XDataSelection(false);
		try {
			selection.parseXML((Element) nlist.item(0));
		}
		catch(Exception ex) {
			throw new XMLException(ex.toString());
		}

		nlist = tag.getElementsByTagName("hiddenColumn");

		// Hidden columns are read only when there is exactly one hiddenColumn element. They are
		// appended to the existing list, which is not cleared first.
		if (nlist.getLength() == 1) {
			nlist = ((Element) nlist.item(0)).getElementsByTagName("attributeref");
			for (int i = 0; i < nlist.getLength(); i++) {
				Element atag = (Element) nlist.item(i);
				String entity = Tool.getAttribute(atag, "entity");
				// An empty entity maps back to null, matching how writeXML writes a null entity.
				entity = (entity == null || entity.equals("")) ? null : entity;
				String attribute = Tool.getAttribute(atag, "attribute");
				AttributeRef aref = new AttributeRef(entity, attribute);
				hidden.addElement(aref);
			}
		}
	}

	/**
	 * Reads the older layout. Each conditions/column element adds a condition to the current
	 * selection under its name and relation, and each named columnSelect/column becomes a hidden
	 * column.
	 */
	private void parseXML_43(Element tag) throws IOException, XMLException {
		String attr;
		Element tagConds = null;
		NodeList listConds = tag.getElementsByTagName("conditions");

		if (listConds.getLength() > 0) {
			tagConds = (Element)listConds.item(0);
		}
		// conditions
		if (tagConds != null) {
			NodeList listCols = tagConds.getElementsByTagName("column");
			Element tagCol = null;

			for (int i = 0; i < listCols.getLength(); i++) {
				tagCol = (Element)listCols.item(i);

				if (tagCol != null) {
					String name = "";
					int relation = 0;

					if ((attr = Tool.getAttribute(tagCol, "name")) != null) {
						name = attr;
					}
					// A missing name defaults to "" and a missing relation to 0. A non-numeric
					// relation makes Integer.parseInt throw NumberFormatException.
					if ((attr = Tool.getAttribute(tagCol, "relation")) != null) {
						relation = Integer.parseInt(attr);
					}

					Element tagCond = null;

					NodeList listCond = tagCol.getElementsByTagName("condition");
					if (listCond.getLength() > 0) {
						tagCond = (Element)listCond.item(0);
					}

					Condition cond = new Condition();
					GroupUtil.parseXML(tagCond, cond);

					// add into conditions map
					selection.addCondition(new AttributeRef(null, name), cond,
						relation);
				}
			}
    	}

		// visible columns
		Element tagColumn = null;
		NodeList listColumn = tag.getElementsByTagName("columnSelect");

		if (listColumn.getLength() > 0) {
			tagColumn = (Element)listColumn.item(0);
		}

		if (tagColumn != null) {
			boolean v = false;

			// allInvisible="true" clears every selection attribute and skips the column list. Any
			// other value falls through to read the hidden columns.
			if ((attr = Tool.getAttribute(tagColumn, "allInvisible")) != null) {
				v = attr.equalsIgnoreCase("true");
				if (v) {
					selection.removeAllAttributes();
				}
			}
			if(!v) {
				NodeList listCols = tagColumn.getElementsByTagName("column");
				Element tagCol = null;

				for (int i = 0; i < listCols.getLength(); i++) {
					tagCol = (Element)listCols.item(i);

					if ((attr = Tool.getAttribute(tagCol, "name")) != null) {
						hidden.addElement(new AttributeRef(null, attr));
					}
      			}
      		}
    	}
	}

	public void parseXML2(XMLTokenStream xml) throws IOException, XMLException {
	}

	private XDataSelection selection;
	private Vector hidden = new Vector();
}
