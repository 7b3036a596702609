package fendato.report.internal.dataview;

import fendato.report.TableElement;
import fendato.report.internal.binding.AggregateField;
import fendato.report.internal.binding.BindingAttr;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.CrosstabAttr;
import fendato.report.internal.binding.CrosstabOption;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SummaryAttr;
import fendato.report.internal.binding.TableOption;
import fendato.uql.ConditionList;
import fendato.uql.HierarchyItem;
import fendato.uql.JunctionOperator;
import fendato.util.Tool;
import fendato.util.XMLSerializable;

import java.io.PrintWriter;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This class contains a list of conditions, group, summary and columns
 * of a query.
 */

public class DataViewAttr implements DataCustomizer, XMLSerializable,
   Serializable
{

	// properties
	private Properties props = new Properties();

	// Condition of view
	private boolean isAndOperator = true;
	/**
	 * Condition view names in the order they were added. createBindingAttr joins their condition
	 * lists in this order.
	 */
	private List conditionViewNameList = new ArrayList();

	// View name of other component of data view
	private String dataViewName;
	private String columnViewName;
	private String columnViewSummaryName;
	private String columnViewAggregateName;
	private ColumnSelectionAttr columnSelectionAttr =
		new ColumnSelectionAttr();

	/**
	 * Set data view name
	 * @param dataViewName
	 */
	public void setDataViewName(String dataViewName) {
		this.dataViewName = dataViewName;
	}

	/**
	 * Get data view name
	 * @return dataViewName
	 */
	public String getDataViewName() {
		return dataViewName;
	}

	/**
	 * Get condition of separating conditions operation.
	 * @return AND operator or not
	 */
	public boolean isAndOperator() {
		return isAndOperator;
	}

	/**
	 * Set condition of separating conditions operation.
	 * @param isAndOperator AND operator or not
	 */
	public void setAndOperator(boolean isAndOperator) {
		this.isAndOperator = isAndOperator;
	}

	/**
	 * Get a single condition name of the data view
	 * @param index condition index
	 * @return name
	 */
	public String getConditionViewName(int index) {
		return (String) conditionViewNameList.get(index);
	}

	/**
	 * Set a single condition name of the data view
	 * @param index condition index
	 * @param name condition name
	 */
	public void setConditionViewName(int index, String name) {
		conditionViewNameList.set(index, name);
	}

	/**
	 * Get number of condition name of the data view
	 * @return condition name count
	 */
	public int getConditionViewNameCount() {
		return conditionViewNameList.size();
	}

	/**
	 * Add a new condition name to the data view
	 * @param name condition name
	 */
	public void addConditionViewName(String name) {
		conditionViewNameList.add(name);
	}

	/**
	 * Remove all the condition name
	 */
	public void removeAllConditionViewName() {
		conditionViewNameList.clear();
	}

	/**
	 * Get column view name
	 * @return column view name
	 */
	public String getColumnViewName() {
		return columnViewName;
	}

	/**
	 * Set column view name
	 * @param columnViewName column view name
	 */
	public void setColumnViewName(String columnViewName) {
		this.columnViewName = columnViewName;
	}

	/**
	 * Get summary view name
	 * @return summary view name
	 */
	public String getColumnViewSummaryName() {
		return columnViewSummaryName;
	}

	/**
	 * Set summary view name
	 * @param columnViewSummaryName summary view name
	 */
	public void setColumnViewSummaryName(String columnViewSummaryName) {
		this.columnViewSummaryName = columnViewSummaryName;
	}

	/**
	 * Get aggregate view name
	 * @return an aggregate view name
	 */
	public String getColumnViewAggregateName() {
		return columnViewAggregateName;
	}

	/**
	 * Set Aggregate view name
	 * @param columnViewAggregateName The new aggregate view name
	 */
	public void setColumnViewAggregateName(String columnViewAggregateName)
	{
		this.columnViewAggregateName = columnViewAggregateName;
	}

	/**
	 * Set column selection attribute
	 * @param columnSelectionAttr column selection attribute
	 */
	public void setColumnSelectionAttr(ColumnSelectionAttr columnSelectionAttr)
	{
		this.columnSelectionAttr = columnSelectionAttr;
	}

	/**
	 * Get column selection attribute
	 * @return column selection attribute
	 */
	public ColumnSelectionAttr getColumnSelectionAttr() {
		return columnSelectionAttr;
	}

	/**
	 * Check if no column view name is set, or it is empty
	 */
	public boolean isBlank() {
		return columnViewName == null || "".equals(columnViewName);
	}

	/**
	 * Get a custom property.
	 * @param key the specified property name.
	 * @return the property associated with the specified key, or <tt>null</tt>
	 * if the associated string is not found.
	 */
	public String getProperty(String key) {
		return (String) props.get(key);
	}

	/**
	 * Set the value of a custom property.
	 * @param key the specified property name.
	 * @param value the specified property value.
	 */
	public void setProperty(String key, String value) {
		// Properties is a Hashtable, which rejects null values, so a null value removes the key
		// instead.
		if(value == null) {
			props.remove(key);
		}
		else {
			props.put(key, value);
		}
	}

	/**
	 * Get all the custom properties.
	 * @return an enumeration of all the properties' names.
	 */
	public java.util.Enumeration getProperties() {
		return props.keys();
	}

	/**
	 * Check and synchronize the view names and column selection against the
	 * data view.
	 * @param dataView the specified data view which handles the sychronization.
	 */
	public void sync(DataView dataView) {
		// Column view is synced first because syncColumnSelection reads the column view name,
		// which syncColumnView may have reset to the first column view.
		syncColumnView(dataView);
		syncConditionView(dataView);
		syncColumnSelection(dataView);
	}

	// check column view
	private void syncColumnView(DataView dataView) {
		String columnViewName = getColumnViewName();
		String columnViewSummaryName = getColumnViewSummaryName();
		String columnViewAggregateName = getColumnViewAggregateName();

		// A null data view counts as containing nothing, so every view name is cleared.
		ColumnView columnView = dataView == null ? null :
			dataView.getColumnView(columnViewName);

		// doesn't contain the column view name?
		if(columnView == null) {
			// The summary and aggregate names belong to the old column view, so they are cleared
			// even when a fallback column view is chosen below.
			setColumnViewName(null);
			setColumnViewSummaryName(null);
			setColumnViewAggregateName(null);

			if(dataView != null && dataView.getColumnViewCount() > 0) {
				ColumnView firstColumnView = dataView.getColumnView(0);
				setColumnViewName(firstColumnView.getName());
				// The fallback takes a clone of the first column view's selection rather than
				// keeping a selection made for a view that no longer exists.
				setColumnSelectionAttr((ColumnSelectionAttr)
					firstColumnView.getColumnSelectionAttr().clone());
			}
		}
		else {
			// doesn't contain the summary view name?
			if(columnView.getSummaryView(columnViewSummaryName) == null) {
				// Only names missing from the current column view are cleared. Names that are
				// still found are kept.
				setColumnViewSummaryName(null);
			}

			// doesn't contain the aggregate view name?
			if(columnView.getAggregateFieldsView(columnViewAggregateName) ==
				null) {
				setColumnViewAggregateName(null);
			}
		}
	}

	// check condition view
	private void syncConditionView(DataView dataView) {
		// All or nothing: one unknown condition name drops the whole list, not just that entry. An
		// empty list stays empty.
		boolean contained = true;

		for (int i = 0; i < getConditionViewNameCount(); i++) {
			String conditionName = getConditionViewName(i);
			ConditionView conditionView = dataView == null ? null :
				dataView.getConditionView(conditionName);
			if(conditionView == null) {
				contained = false;
				break;
			}
		}

		if(!contained) {
			removeAllConditionViewName();
		}
	}

	// check column selection.
	private void syncColumnSelection(DataView dataView) {
		String columnViewName = getColumnViewName();
		ColumnSelectionAttr columnSelectionAttr = getColumnSelectionAttr();
		ColumnView columnView = dataView == null ? null :
			dataView.getColumnView(columnViewName);

		if(columnView != null) {
			boolean contained = true;
			ColumnSelectionAttr selectionAttr = columnView.getColumnSelectionAttr();

			// Every selected field must exist in the column view's selection. One missing field
			// replaces the whole selection with a clone of the column view's.
			for (int i = 0; i < columnSelectionAttr.getFieldCount(); i++) {
				if (selectionAttr.find(columnSelectionAttr.getField(i)) == -1) {
					contained = false; break;
				}
			}

			if(!contained) {
				setColumnSelectionAttr((ColumnSelectionAttr) selectionAttr.clone());
			}
		}
		else {
			// Without a matching column view no field can be resolved, so the selection is
			// emptied.
			columnSelectionAttr.clear();
		}
	}

	/**
	 * Parse properties from given XML element.
	 */
	private void parseProperties(Element elem) {
		NodeList nodes = elem.getChildNodes();

		// Only direct <property> children are read. An entry missing its name or value is skipped.
		for(int i = 0; i < nodes.getLength(); i++) {
			if(!(nodes.item(i) instanceof Element)) {
				continue;
			}

			Element elem0 = (Element) nodes.item(i);

			if(elem0.getTagName().equals("property")) {
				String name = getSingleNodeValue(elem0, "name");
				String value = getSingleNodeValue(elem0, "value");

				if(name != null && value != null) {
					setProperty(name, value);
				}
			}
		}
	}

	// get unique tagName node value
	private String getSingleNodeValue(Element elem, String tagName) {
		NodeList nodes = elem.getChildNodes();

		// Returns the value of the first direct child with the tag, or null when there is none.
		for(int i = 0; i < nodes.getLength(); i++) {
			if(!(nodes.item(i) instanceof Element)) {
				continue;
			}

			Element elem0 = (Element) nodes.item(i);

			if(elem0.getTagName().equals(tagName)) {
				return Tool.getValue(elem0);
			}
		}

		return null;
	}

	/**
	 * Write properties.
	 */
	private void writeProperties(PrintWriter writer) {
		// Hashtable key order is unspecified, so property order in the output can vary between
		// writes.
		java.util.Enumeration props = this.props.keys();

		while(props.hasMoreElements()) {
			String key = (String) props.nextElement();
			Object value = this.props.get(key);
			writer.println("<property><name><![CDATA[" + key +
					"]]></name><value><![CDATA[" + value +
					"]]></value></property>");
		}
	}

	/**
	 * Write the data view attributes in xml format.
	 */
	public void writeXML(PrintWriter writer)
	{
		// Name attributes are written only when set. parseXML then leaves the matching field as it
		// was.
		writer.print("<dataViewAttr ");

		if(getDataViewName() != null) {
			writer.print("dataViewName=\"" + getDataViewName() + "\" ");
		}

		if(getColumnViewName() != null) {
			writer.print("columnViewName=\"" + getColumnViewName() + "\" ");
		}

		if(getColumnViewSummaryName() != null) {
			 writer.print("columnViewSummaryName=\"" + getColumnViewSummaryName() +
				"\" ");
		}

		if(getColumnViewAggregateName() != null) {
			 writer.print("columnViewAggregateName=\"" + getColumnViewAggregateName() +
				"\" ");
		}
		
		writer.println(">");

		// write property
		writeProperties(writer);

		// write condition
		writer.print("<conditionNameList ");
		// Each name is written in CDATA so that markup characters in a name pass through.
		writer.print("isAndOperator=\"" + isAndOperator() + "\">");
		for(int i=0; i<conditionViewNameList.size(); i++) {
			writer.print("<name><![CDATA[");
			writer.print((String) conditionViewNameList.get(i));
			writer.print("]]></name>");
		}
		writer.println("</conditionNameList>");

		// write column
		if(columnSelectionAttr != null) {
			columnSelectionAttr.writeXML(writer);
		}

		writer.println("</dataViewAttr>");
	}

	/**
	 * Parse the data view attributes from the xml format.
	 */

	public void parseXML(Element elem) throws Exception {
		// A missing attribute leaves the current value in place rather than resetting it to null.
		String str = null;
		if((str = Tool.getAttribute(elem, "dataViewName")) != null) {
			setDataViewName(str);
		}
		if((str = Tool.getAttribute(elem, "columnViewName")) != null) {
			setColumnViewName(str);
		}
		if((str = Tool.getAttribute(elem, "columnViewSummaryName")) != null) {
			setColumnViewSummaryName(str);
		}
		if((str = Tool.getAttribute(elem, "columnViewAggregateName")) != null) {
			setColumnViewAggregateName(str);
		}
		parseProperties(elem);

		// parse conditionViewNameList
		conditionViewNameList.clear();
		// The list is read only when there is exactly one <conditionNameList> child. Zero or
		// several leave the list empty.
		NodeList conditionNameNodes = Tool.getChildNodesByTagName(elem,
			"conditionNameList");
		if(conditionNameNodes != null && conditionNameNodes.getLength() == 1) {
			Element conditionElem = (Element) conditionNameNodes.item(0);
			if((str = Tool.getAttribute(conditionElem, "isAndOperator")) != null
				) {
				// Boolean.valueOf yields true only for "true", ignoring case. Any other text
				// selects OR.
				setAndOperator(Boolean.valueOf(str).booleanValue());
			}

			NodeList conditionNodes = Tool.getChildNodesByTagName(conditionElem, "name");
			for(int i=0; i<conditionNodes.getLength(); i++) {
				String conditionNameStr = null;
				if ((conditionNameStr =
					Tool.getValue((Element) conditionNodes.item(i))) != null) {
					conditionViewNameList.add(conditionNameStr);
				}
			}
		}

		// parse column
		NodeList fieldNodes = Tool.getChildNodesByTagName(elem, "filter");
		// The column selection is replaced only when there is exactly one <filter> child.
		// Otherwise the current selection is kept.
		if (fieldNodes != null && fieldNodes.getLength() == 1) {
			columnSelectionAttr = new ColumnSelectionAttr();
			columnSelectionAttr.parseXML((Element) fieldNodes.item(0));
		}
	}

	/**
	 * Clone this object.
	 */
	@Override
	public Object clone() {
		DataViewAttr chartViewAttr = new DataViewAttr();
		chartViewAttr.setDataViewName(getDataViewName());
		chartViewAttr.setAndOperator(isAndOperator());
		// The property table is cloned so that later setProperty calls on either object do not
		// show up in the other.
		chartViewAttr.props = (Properties  ) props.clone();
		int size = getConditionViewNameCount();
		for (int i = 0; i < size; i++) {
			chartViewAttr.addConditionViewName(getConditionViewName(i));
		}
		chartViewAttr.setColumnViewName(getColumnViewName());
		chartViewAttr.setColumnViewAggregateName(getColumnViewAggregateName());
		chartViewAttr.setColumnViewSummaryName(getColumnViewSummaryName());
		if(columnSelectionAttr != null) {
			chartViewAttr.setColumnSelectionAttr((ColumnSelectionAttr) columnSelectionAttr.clone());
		}
		return chartViewAttr;
	}

	public BindingAttr createBindingAttr(DataView dv, Class elemTypes, int attrType) {
		BindingAttr chartAttr = new BindingAttr(elemTypes);
		chartAttr.setType(attrType);

		SourceAttr sourceAttr = (SourceAttr) dv.getSourceAttr().clone();
		chartAttr.setSourceAttr(sourceAttr);

		// Only the two hint properties are copied to the source. Other custom properties stay on
		// this object.
		sourceAttr.setProperty("__HINT_TIMEOUT__", getProperty("__HINT_TIMEOUT__"));
		sourceAttr.setProperty("__HINT_MAX_ROWS__", getProperty("__HINT_MAX_ROWS__"));

		// step 1: get all of the criterion
		List conditionAttrList = new ArrayList();
		// Names whose condition view no longer exists in dv are skipped silently.
		for (int i = 0; i < conditionViewNameList.size(); i++) {
			ConditionView conditionView =
				dv.getConditionView((String) conditionViewNameList.get(i));
			if(conditionView != null) {
				conditionAttrList.add(conditionView.getConditionAttr().clone());
			}
		}

		// step 2: set Condition Attr
		ConditionAttr conditionAttr = new ConditionAttr();
		ConditionList conditions = conditionAttr.getConditionList();
		conditions.removeAllItems();
		// A junction goes only between groups, so n groups give n - 1 junctions. For example, with
		// AND, groups [a] and [b, op, c] become a, AND(0), b(+1), op(+1), c(+1).
		for (int i = 0; i < conditionAttrList.size(); i++) {
			// append linkop
			if(i != 0) {
				// The junction sits at level 0 so that it joins whole groups.
				JunctionOperator operator = new JunctionOperator();
				operator.setLevel(0);
				// junction 0 joins with AND, 1 with OR
				if(isAndOperator()) {
					operator.setJunction(JunctionOperator.AND);
				}
				else {
					operator.setJunction(JunctionOperator.OR);
				}
				conditions.append(operator);
			}

			ConditionAttr item = (ConditionAttr) conditionAttrList.get(i);
			ConditionList conditionList = item.getConditionList();
			for(int j=0; j<conditionList.getSize(); j++) {
				HierarchyItem node = conditionList.getItem(j);
				// Items of a multi-item group are raised one level so that they nest below the
				// level-0 junctions. A single-condition group keeps its level.
				if(conditionList.getSize() > 1) {
					node.setLevel(node.getLevel() + 1);
				}
				conditions.append(node);
			}
		}
		chartAttr.setConditionAttr(conditionAttr);

		ColumnView columnView = dv.getColumnView(getColumnViewName());

		// step 3: set ColumnSelectionAttr
		if(getColumnSelectionAttr() != null) {
			// This object's own selection takes priority. The column view's selection is used only
			// when this one is null.
			chartAttr.setColumnSelectionAttr((ColumnSelectionAttr)
				getColumnSelectionAttr().clone());
		}
		else if(columnView != null &&
			columnView.getColumnSelectionAttr() != null) {
			chartAttr.setColumnSelectionAttr((ColumnSelectionAttr)
					columnView.getColumnSelectionAttr().clone());
		}

		// step 4: set SummaryAttr
		SummaryView summaryView = columnView == null ? null :
			columnView.getSummaryView(getColumnViewSummaryName());
		AggregateFieldsView aggregateFieldsView = columnView == null ?
			null :
			columnView.getAggregateFieldsView(getColumnViewAggregateName());

		// has summary?
		if(summaryView != null) {
			// No summary view means no summary attr and no binding option is set at all.
			SummaryAttr summaryAttr = (SummaryAttr) summaryView.getSummaryAttr().
				clone();
			// Aggregates saved with the summary view are replaced by those of the chosen aggregate
			// fields view.
			summaryAttr.removeAllAggregates();

			if(aggregateFieldsView != null) {
				int size = aggregateFieldsView.getAggregateFieldCount();
				for (int i = 0; i < size; i++) {
					AggregateField field = aggregateFieldsView.getAggregateField(
						i);
					ColumnSelectionAttr selectionAttr = chartAttr.getColumnSelectionAttr();
					int index = selectionAttr == null ? -1 :
						selectionAttr.find(field);
					// A field is skipped if it is already a group field, or if it is in the
					// selection but hidden. A field absent from the selection is still added.
					if(summaryAttr.containsInGroup(field) == null &&
						(index < 0 || selectionAttr.getField(index).isVisible())) {
						summaryAttr.addAggregate(field);
					}
				}
			}

			chartAttr.setSummaryAttr(summaryAttr);
			// A binding option is set only for table element types: crosstab for a CrosstabAttr,
			// plain table otherwise.
			if (TableElement.class.isAssignableFrom(elemTypes)) {
				if (summaryAttr instanceof CrosstabAttr) {
					chartAttr.setBindingOption(new CrosstabOption());
				}
				else {
					chartAttr.setBindingOption(new TableOption());
				}
			}
		}

		return chartAttr;
	}
}
