/*
 * Describes a crosstab binding and builds a CrossTabFilter from it over a source table. The state
 * is the ordered row-header and column-header groups, a per-group map of total-suppression flags,
 * a per-group sort order, header label overrides and five global flags. Both createFilter variants
 * flatten each group into its sub-field headers and resolve them to column indices with
 * Util.findColumns. They then build one formula per aggregate and apply top-N and sort settings
 * through setOrderTopN, which counts its position in that flattened index space. The same state is
 * written to and read from XML, and clone and createEmbeddedDataAttr copy it with the map keys
 * re-pointed to the copied fields. The variable table stored by replaceVariables is what
 * setOrderTopN uses when it substitutes variables into sort orders, so it must be set before a
 * filter is built for the substitution to apply.
 */
package fendato.report.internal.binding;

import fendato.report.ReportEnv;
import fendato.report.ReportLog;
import fendato.report.ReportSheet;
import fendato.report.TableLens;
import fendato.report.filter.CrossTabFilter;
import fendato.report.filter.Formula;
import fendato.report.filter.SortOrder;
import fendato.report.internal.Util;
import fendato.report.lens.DefaultTableLens;
import fendato.report.lens.HeaderRowTableLens;
import fendato.report.lens.RotatedTableLens;
import fendato.report.lens.SubTableLens;
import fendato.uql.ConditionList;
import fendato.uql.VariableTable;
import fendato.uql.XCondition;
import fendato.uql.asset.AssetRepository;
import fendato.uql.jdbc.SQLHelper;
import fendato.uql.schema.UserVariable;
import fendato.uql.util.XNamedGroupInfo;
import fendato.util.Tool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CrosstabAttr extends SummaryAttr {
	public CrosstabAttr() {
		super();
	}

	/**
	 * Builds the crosstab output. It returns the input unchanged when there are no header groups
	 * at all, when there are no aggregates, or when the table has no row past the header. It
	 * returns an empty DefaultTableLens when any required column cannot be found. Otherwise it
	 * returns a fully configured CrossTabFilter.
	 */
	public TableLens createFilter(TableLens tbl, ReportSheet report,
		CrosstabOption options)
	{
		if((getRowHeaderCount() == 0 && getColHeaderCount() == 0) ||
			getAggregateCount() == 0)
		{
			return tbl;
		}

		// A false result from moreRows(1) is taken to mean there is no data row, so no crosstab is
		// built.
		if(!tbl.moreRows(1)) { // empty table
			ReportLog.print("No data in table, crosstab ignored!");
			return tbl;
		}

		// Unwraps the header-row wrapper so that the column lookup and the filter both work on the
		// inner table.
		if(tbl instanceof HeaderRowTableLens) {
			tbl = ((HeaderRowTableLens) tbl).getTable();
		}

		// Each group can hold several sub-fields, and each one becomes a header here. For example,
		// groups A (2 fields) and B (1 field) give three names, so indices1 can be longer than
		// rows.size().
		String[] refnames1 = getFieldHeaders(rows);
		String[] refnames2 = getFieldHeaders(cols);
		String[] refnames3 = new String[getAggregateCount()];
		int[] indices1, indices2, indices3;

		for(int i = 0; i < refnames3.length; i++) {
			refnames3[i] = Util.getFieldHeader(getAggregate(i));
		}

		// A null result is what the check below treats as a missing column.
		indices1 = Util.findColumns(tbl, refnames1);
		indices2 = Util.findColumns(tbl, refnames2);
		indices3 = Util.findColumns(tbl, refnames3);

		Formula[] formulas1 = new Formula[refnames3.length];

		for(int i = 0; i < formulas1.length; i++) {
			formulas1[i] = Util.createFormula(tbl, getAggregate(i).
				getFormula());

			// An aggregate without a usable formula leaves a null entry, and only non-null
			// formulas get the design-time default flag.
			if(formulas1[i] != null) {
				formulas1[i].setDefaultResult(report.isDesignTime());
			}
		}

		// A header list is only required to resolve when it is non-empty. The aggregate columns
		// must always resolve. The error is logged only when the table reports a positive row
		// count.
		if((getRowHeaders().length > 0 && indices1 == null) ||
			(getColHeaders().length > 0 && indices2 == null) ||
			indices3 == null)
		{
			if(tbl.getRowCount() > 0) {
				ReportLog.print("Columns defined in Crosstab filter not " +
					"found in table.", ReportLog.ERROR);
			}

			return new DefaultTableLens();
		}
		else {
			CrossTabFilter filter = new CrossTabFilter(tbl, indices1, indices2,
				indices3, formulas1);
			// Row settings are applied first and then column settings. Each call numbers positions
			// from 0 in its own flattened index array.
			setOrderTopN(filter, rows, tbl, true, indices1);
			setOrderTopN(filter, cols, tbl, false, indices2);

			// The group-total arrays hold one flag per header group, not per sub-field. Groups
			// with no stored entry default to suppressed.
			filter.setSuppressRowGroupTotal(getSuppressRowGroupTotal());
			filter.setSuppressColumnGroupTotal(getSuppressColumnGroupTotal());
			filter.setSuppressRowGrandTotal(isSuppressRowGrandTotal());
			filter.setSuppressColumnGrandTotal(isSuppressColumnGrandTotal());
			filter.setSuppressRowSubtotal(isSuppressRowSubtotal());
			filter.setSuppressColumnSubtotal(isSuppressColumnSubtotal());
			filter.setAggregateTopN(isAggregateTopN());

			// These layout settings come from the per-element options rather than from this
			// binding.
			filter.setSummarySideBySide(options.isSummarySideBySide());
			filter.setKeepColumnHeaders(options.isKeepColHeader());
			filter.setShowSummaryHeaders(options.isShowSummaryHeaders());
			filter.setRepeatRowLabels(options.isRepeatRowLabels());
			filter.setFillBlankWithZero(options.isFillBlankWithZero());
			filter.setRowTotalOnTop(options.isRowTotalOnTop());
			filter.setColumnTotalOnFirst(options.isColumnTotalOnFirst());
			filter.setTotalLabel(options.getTotalLabel());
			filter.setPercentageDirection(options.getPercentageDirection());
			filter.setGrid(options.getCrosstabGrid());

			// Label overrides are copied last, onto the fully configured filter.
			setHeaders(filter);

			return filter;
		}
	}

	/**
	 * Builds data for a chart. Unlike the crosstab path, it does not return early for an empty
	 * table or for missing aggregates. All totals are suppressed, and the result is rotated when
	 * the "rowMajor" property is "true".
	 */
	public TableLens createFilter(TableLens tbl, ReportSheet report,
		ChartOption options)
	{
		if(tbl instanceof HeaderRowTableLens) {
			tbl = ((HeaderRowTableLens) tbl).getTable();
		}

		String[] refnames3 = new String[getAggregateCount()];
		int[] indices3;

		for(int i = 0; i < refnames3.length; i++) {
			refnames3[i] = Util.getFieldHeader(getAggregate(i));
		}

		indices3 = Util.findColumns(tbl, refnames3);

		// With no groups there is nothing to cross-tabulate. The aggregate columns alone, or the
		// whole table when none resolved, are rotated and returned.
		if(rows.size() == 0 && cols.size() == 0) {
			// no group, return aggregates only
			if(indices3 != null && indices3.length > 0) {
				tbl = new SubTableLens(tbl, null, indices3);
			}

			return new RotatedTableLens(tbl);
		}

		// one level cross tab

		String[] refnames1 = getFieldHeaders(rows);
		String[] refnames2 = getFieldHeaders(cols);
		int[] indices1, indices2;

		indices1 = Util.findColumns(tbl, refnames1);
		indices2 = Util.findColumns(tbl, refnames2);

		Formula[] formulas1 = new Formula[refnames3.length];

		for(int i = 0; i < formulas1.length; i++) {
			formulas1[i] = Util.createFormula(tbl, getAggregate(i).
				getFormula());

			if(formulas1[i] != null) {
				formulas1[i].setDefaultResult(report.isDesignTime());
			}
		}

		// The indices3 == null case exits here, so the fallback below only sees an empty array.
		if((getRowHeaders().length > 0 && indices1 == null) ||
			(getColHeaders().length > 0 && indices2 == null) ||
			indices3 == null)
		{
			if(tbl.getRowCount() > 0) {
				ReportLog.print("Columns defined in Crosstab filter not " +
					"found in table.", ReportLog.ERROR);
			}

			return new DefaultTableLens();
		}

		// if no data columns are specified, use all non-group columns as
		// data columns
		if(indices3 == null || indices3.length == 0) {
			ReportLog.print("No data column selected for chart, add all non-label columns.",
				ReportLog.TRACE);

			HashSet set = new HashSet();

			for(int i = 0; i < indices1.length; i++) {
				set.add(new Integer(indices1[i]));
			}

			for(int i = 0; i < indices2.length; i++) {
				set.add(new Integer(indices2[i]));
			}

			indices3 = new int[tbl.getColCount() - set.size()];

			for(int col = 0, p = 0; col < tbl.getColCount(); col++) {
				if(!set.contains(new Integer(col))) {
					indices3[p++] = col;
				}
			}
		}

		CrossTabFilter filter = new CrossTabFilter(tbl, indices1, indices2,
			indices3, formulas1);
		setOrderTopN(filter, rows, tbl, true, indices1);
		setOrderTopN(filter, cols, tbl, false, indices2);

		// remove all totals
		filter.setSuppressRowGroupTotal(new boolean[] {true});
		filter.setSuppressColumnGroupTotal(new boolean[] {true});
		filter.setSuppressRowGrandTotal(true);
		filter.setSuppressColumnGrandTotal(true);
		filter.setSuppressRowSubtotal(true);
		filter.setSuppressColumnSubtotal(true);
		// The percent format is cleared, and only the percentage direction is taken from the chart
		// options.
		filter.setPercentFormat(null);

		filter.setPercentageDirection(options.getPercentageDirection());
		// Summary headers are shown only when several aggregates must be told apart within row
		// groups.
		filter.setShowSummaryHeaders(getAggregateCount() > 1 &&
			getRowHeaderCount() > 0);

		setHeaders(filter);

		return "true".equals(getProperty("rowMajor")) ?
			(TableLens) new RotatedTableLens(filter) : (TableLens) filter;
	}

	/**
	 * Clear the crosstab headers with cross refs (String->String).
	 */
	public void clearHeader() {
		// Replaces the label map, which drops every override.
		headers = new Hashtable();
	}

	/**
	 * Get the crosstab header content for the specified key.
	 */
	public Object getHeader(Object key) {
		// Falls back to the key itself, so a key with no override is shown unchanged.
		Object val = headers.get(key);
		return val == null ? key : val;
	}

	/**
	 * Set the header content for the specified key.
	 */
	public void setHeader(Object key, Object val) {
		headers.put(key, val);
	}

	/**
	 * Set all the headers table to crosstab lens.
	 */
	private void setHeaders(CrossTabFilter filter) {
		// Every stored override is pushed to the filter, whether or not the filter uses that key.
		for(Enumeration e = headers.keys(); e.hasMoreElements();) {
			Object key = e.nextElement();
			filter.setHeader(key, headers.get(key));
		}
	}

	/**
	 * Builds one entry per row header, in row order. The row and column variants read the same
	 * supGroupTotal map, keyed by Field.
	 */
	protected boolean[] getSuppressRowGroupTotal() {
		Field[] fields = getRowHeaders();
		boolean[] row = new boolean[fields.length];

		for(int i = 0; i < row.length; i++) {
			row[i] = getSuppressRowGroupTotal(fields[i]);
		}

		return row;
	}

	protected boolean getSuppressRowGroupTotal(Field field) {
		Boolean b = (Boolean) supGroupTotal.get(field);
		// A missing entry means suppressed, which matches the documented default of true.
		return b == null ? true : b.booleanValue();
	}

	protected boolean[] getSuppressColumnGroupTotal() {
		Field[] fields = getColHeaders();
		boolean[] col = new boolean[fields.length];

		for(int i = 0; i < col.length; i++) {
			col[i] = getSuppressColumnGroupTotal(fields[i]);
		}

		return col;
	}

	protected boolean getSuppressColumnGroupTotal(Field field) {
		Boolean b = (Boolean) supGroupTotal.get(field);
		return b == null ? true : b.booleanValue();
	}

	/**
	 * Check if has such group.
	 */
	public Field containsInGroup(Field col) {
		// Row headers are searched first, so a column found in both returns the row group.
		Field group = containsInRowHeaders(col);

		if(group == null) {
			group = containsInColumnHeaders(col);
		}

		return group;
	}

	/**
	 * Get the group containing the column.
	 */
	public Field containsInRowHeaders(Field col) {
		// Each header decides membership through its own contains method, and the first non-null
		// match wins.
		for(int i = 0; i < getRowHeaderCount(); i++) {
			Field group = getRowHeader(i).contains(col);

			if(group != null) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Get the group containing the column.
	 */
	public Field containsInColumnHeaders(Field col) {
		for(int i = 0; i < getColHeaderCount(); i++) {
			Field group = getColHeader(i).contains(col);

			if(group != null) {
				return group;
			}
		}

		return null;
	}

	/**
	 * Get all groups.
	 */
	public Field[] getGroups() {
		// Row groups come before column groups, and each group stays whole rather than being
		// expanded into its sub-fields.
		List list = new ArrayList();
		list.addAll(rows);
		list.addAll(cols);

		Field[] gfields = new Field[list.size()];
		list.toArray(gfields);

		return gfields;
	}

	/**
	 * Get a list of all fields in all groups.
	 */
	public Enumeration getGroupFields() {
		// Walks every sub-field of every row header and then of every column header. index is the
		// header position across rows and cols, and fidx is the sub-field position, where -1 means
		// move to the next header. hasMoreElements does the advancing and nextElement only returns
		// current, so call hasMoreElements exactly once before each nextElement. Example: rows [A
		// with 2 fields] and cols [B with 1 field] yield A.0, A.1 and B.0; then index 2 matches no
		// header and the walk ends.
		return new Enumeration() {
			public boolean hasMoreElements() {
				if(fidx == -1) {
					index++;

					if(index >= 0 && index < getRowHeaderCount()) {
						fld = getRowHeader(index);
					}
					else if((index - getRowHeaderCount()) >= 0 &&
						(index - getRowHeaderCount()) < getColHeaderCount())
					{
						fld = getColHeader(index - getRowHeaderCount());
					}
					else {
						fld = null;
					}
				}

				if(fld != null) {
					fidx++;

					if(fidx >= 0 && fidx < fld.getFieldCount()) {
						current = fld.getField(fidx);
						return true;
					}

					// When the current header is exhausted, the walk recurses to the next header.
					// A header with zero sub-fields is skipped the same way.
					fidx = -1;

					return hasMoreElements();
				}

				return false;
			}

			public Object nextElement() {
				return current;
			}

			Object current = null;
			Field fld = null;
			int index = -1;
			int fidx = -1;
		};
	}

	/**
	 * Add a row header field.
	 */
	public void addRowHeader(Field row) {
		// Duplicates, as judged by equals, are ignored and the existing position is kept.
		if(!rows.contains(row)) {
			rows.add(row);
		}
	}

	/**
	 * Moves the field if it is already present. Any index outside the list left after removal
	 * appends. Example: [A,B,C] with addRowHeader(1, C) becomes [A,B], then C is inserted at 1,
	 * giving [A,C,B]. An index equal to the new size also appends.
	 */
	public void addRowHeader(int index, Field row) {
		if(rows.contains(row)) {
			rows.remove(row);
		}

		if(index < 0 || index > rows.size() - 1) {
			rows.add(row);
		}
		else {
			rows.add(index, row);
		}
	}

	/**
	 * Set a grouping row header.
	 */
	public void setRowHeader(int index, Field fld) {
		// Does not check for duplicates, and supGroupTotal and headerOrders entries stay keyed by
		// the old field.
		rows.set(index, fld);
	}

	/**
	 * Get the number of row headers.
	 */
	public int getRowHeaderCount() {
		return rows.size();
	}

	/**
	 * Get a grouping row header.
	 */
	public Field getRowHeader(int index) {
		return (Field) rows.get(index);
	}

	/**
	 * Get the grouping row headers.
	 */
	public Field[] getRowHeaders() {
		// Returns a new array each time, so changing it does not change the header list.
		return (Field[])
			rows.toArray(new Field[rows.size()]);
	}

	/**
	 * Remove a row header field.
	 */
	public void removeRowHeader(int index) {
		rows.remove(index);
	}

	/**
	 * Remove a row header field.
	 */
	public void removeRowHeader(Field row) {
		rows.remove(row);
	}

	/**
	 * Remove all row header fields.
	 */
	public void removeAllRowHeaders() {
		rows.clear();
	}

	/**
	 * Add a column header field.
	 */
	public void addColHeader(Field col) {
		if(!cols.contains(col)) {
			cols.add(col);
		}
	}

	/**
	 * Follows the same move-then-insert rule as addRowHeader(int, Field).
	 */
	public void addColHeader(int index, Field col) {
		if(cols.contains(col)) {
			cols.remove(col);
		}

		if(index < 0 || index > cols.size() - 1) {
			cols.add(col);
		}
		else {
			cols.add(index, col);
		}
	}

	/**
	 * Set a grouping column header.
	 */
	public void setColHeader(int index, Field fld) {
		// Does not check for duplicates, and map entries stay keyed by the replaced field.
		cols.set(index, fld);
	}

	/**
	 * Get the number of column headers.
	 */
	public int getColHeaderCount() {
		return cols.size();
	}

	/**
	 * Get a grouping column header.
	 */
	public Field getColHeader(int index) {
		return (Field) cols.get(index);
	}

	/**
	 * Get the grouping column headers.
	 */
	public Field[] getColHeaders() {
		return (Field[])
			cols.toArray(new Field[cols.size()]);
	}

	/**
	 * Remove a column header field.
	 */
	public void removeColHeader(int index) {
		cols.remove(index);
	}

	/**
	 * Remove a column header field.
	 */
	public void removeColHeader(Field col) {
		cols.remove(col);
	}

	/**
	 * Remove all column header fields.
	 */
	public void removeAllColHeaders() {
		cols.clear();
	}

	/**
	 * Set the flag of suppressing row grand total.
	 * @param b <tt>true</tt> to suppress row grand total, <tt>false</tt>
	 * otherwise, it is default true.
	 */
	public void setSuppressRowGrandTotal(boolean b) {
		supRowGrandTotal = b;
	}

	/**
	 * Get the flag of row grand total.
	 */
	public boolean isSuppressRowGrandTotal() {
		return supRowGrandTotal;
	}

	/**
	 * Set the flag of suppressing column grand total.
	 * @param b <tt>true</tt> to suppress column grand total, <tt>false</tt>
	 * otherwise, it is default true.
	 */
	public void setSuppressColumnGrandTotal(boolean b) {
		supColGrandTotal = b;
	}

	/**
	 * Get the flag of column grand total.
	 */
	public boolean isSuppressColumnGrandTotal() {
		return supColGrandTotal;
	}

	/**
	 * Set the flag of aggregating topn values.
	 * @param b <tt>true</tt> to aggregate the values before calculating topn
	 * value, <tt>false</tt> otherwise, it is default false.
	 */
	public void setAggregateTopN(boolean b) {
		aggTopN = b;
	}

	/**
	 * Get the flag of aggregating topn values.
	 * @return <tt>true</tt> to aggregate the values before calculating topn
	 * value, <tt>false</tt> otherwise.
	 */
	public boolean isAggregateTopN() {
		return aggTopN;
	}

	/**
	 * Set the flag of suppressing the group total of a row header.
	 * @param b <tt>true</tt> to suppress the group total, <tt>false</tt>
	 * otherwise, it is default true.
	 */
	public void setSuppressRowGroupTotal(Field field, boolean b) {
		// The row and column setters share one map, so the flag follows the Field object whichever
		// axis it sits on.
		setSuppressGroupTotal(field, b);
	}

	/**
	 * Get the flag of row group total.
	 */
	public boolean isSuppressRowGroupTotal(Field field) {
		return isSuppressGroupTotal(field);
	}

	/**
	 * Set the flag of suppressing the group total of a column header.
	 * @param b <tt>true</tt> to suppress the group total, <tt>false</tt>
	 * otherwise, it is default true.
	 */
	public void setSuppressColumnGroupTotal(Field field, boolean b) {
		setSuppressGroupTotal(field, b);
	}

	/**
	 * Get the flag of column group total.
	 */
	public boolean isSuppressColumnGroupTotal(Field field) {
		return isSuppressGroupTotal(field);
	}

	/**
	 * Sets whether to suppress total columns for the given group field.
	 */
	public void setSuppressGroupTotal(Field field, boolean b) {
		// The flag is stored per Field key. Fields that compare equal share one entry.
		supGroupTotal.put(field, new Boolean(b));
	}

	/**
	 * Checks whether to suppress total columns for the given group field.
	 */
	public boolean isSuppressGroupTotal(Field field) {
		Boolean b = (Boolean) supGroupTotal.get(field);
		return b == null ? true : b.booleanValue();
	}

	/**
	 * Set the flag of suppressing row subtotal.
	 * @param b <tt>true</tt> to suppress row subtotal, <tt>false</tt>
	 * otherwise, it is default true.
	 */
	public void setSuppressRowSubtotal(boolean b) {
		supRowSubtotal = b;
	}

	/**
	 * Get the flag of row subtotal.
	 */
	public boolean isSuppressRowSubtotal() {
		return supRowSubtotal;
	}

	/**
	 * Set the flag of suppressing column subtotal.
	 * @param b <tt>true</tt> to suppress column subtotal, <tt>false</tt>
	 * otherwise, it is default true.
	 */
	public void setSuppressColumnSubtotal(boolean b) {
		supColSubtotal = b;
	}

	/**
	 * Get the flag of column subtotal.
	 */
	public boolean isSuppressColumnSubtotal() {
		return supColSubtotal;
	}

	/**
	 * Set header order.
	 */
	public void setHeaderOrder(Field field, OrderInfo cmp) {
		// A null order removes the entry, and lookups then fall back to ascending.
		if(cmp != null) {
			headerOrders.put(field, cmp);
		}
		else {
			headerOrders.remove(field);
		}
	}

	/**
	 * Get group order.
	 */
	public OrderInfo getGroupOrder(Field field) {
		// Never returns null. With no stored order, a new ascending OrderInfo is returned but not
		// stored.
		OrderInfo order = (OrderInfo) headerOrders.get(field);
		return order == null ?
			new OrderInfo(OrderInfo.SORT_ASC) : order;
	}

	/**
	 * Pre-optimization.
	 */
	public boolean isMergeable(ColumnSelectionAttr attr,
		ConditionList postfll, SQLHelper helper, BindingOption opt,
		QueryGenerator gen)
	{
		// Decides whether the aggregation can be merged into the query. The superclass test and
		// the "query.aggregate.merge" property, which defaults to "true", must both pass. Chart
		// output always qualifies because its filter suppresses every total. Otherwise subtotals
		// always block merging, while grand totals and group totals block it only when
		// supportsAOA() is false.
		if(!super.isMergeable(attr, postfll, helper, opt, gen)) {
			return false;
		}

		if(!"true".equals(ReportEnv.getProperty("query.aggregate.merge", "true"))) {
			return false;
		}

		if(opt instanceof ChartOption) {
			return true;
		}

		if(!isSuppressColumnSubtotal()) {
			return false;
		}

		if(!isSuppressRowSubtotal()) {
			return false;
		}

		boolean supportsAOA = supportsAOA();

		if(!isSuppressColumnGrandTotal() && !supportsAOA) {
			return false;
		}

		if(!isSuppressRowGrandTotal() && !supportsAOA) {
			return false;
		}

		// Any one group with totals shown is enough to refuse merging when supportsAOA() is false.
		Field[] fields = getGroups();

		for(int i = 0; i < fields.length; i++) {
			if(!isSuppressGroupTotal(fields[i]) && !supportsAOA) {
				return false;
			}
		}

		return true;
	}

	/**
	 * Get header order.
	 */
	public OrderInfo getHeaderOrder(Field field) {
		// Gives the same result as getGroupOrder. writeContents relies on it never returning null.
		OrderInfo order = (OrderInfo) headerOrders.get(field);
		return order == null ?
			new OrderInfo(OrderInfo.SORT_ASC) : order;
	}

	/**
	 * Check if the data attribute is empty (e.g. no header and no data).
	 */
	public boolean isEmpty() {
		// Aggregates are ignored, so a binding with aggregates but no headers still counts as
		// empty.
		return getRowHeaderCount() == 0 && getColHeaderCount() == 0;
	}

	/**
	 * Label overrides, the total flags and the variable table are not reset here.
	 */
	public void clear() {
		super.clear();
		rows.clear();
		cols.clear();
		supGroupTotal.clear();
		headerOrders.clear();
	}

	/**
	 * Update attribute.
	 */
	public void update(AssetRepository rep, ReportSheet box) throws Exception {
		// update order info
		Iterator order = headerOrders.values().iterator();

		// Refreshes each stored sort order against the repository and report. Headers without a
		// stored order are not touched.
		while(order.hasNext()) {
			((OrderInfo) order.next()).update(rep, box);
		}
	}

	/**
	 * Create a group attr to mimic this crosstab attr.
	 */
	public GroupAttr createGroupAttr() {
		// Only the aggregates are copied. The row and column groups are not carried over.
		GroupAttr gattr = new GroupAttr();
		AggregateField[] afields = getAggregates();

		for(int k = 0; k < afields.length; k++) {
			gattr.addAggregate(afields[k]);
		}

		return gattr;
	}

	/**
	 * Get the variable enumeration.
	 */
	public Enumeration getAllVariables() {
		// Collects variables from the named-group conditions of every specific sort order.
		// Duplicates are kept and null conditions are skipped.
		Vector vars = new Vector();
		Enumeration tinfos = headerOrders.elements();

		while(tinfos.hasMoreElements()) {
			OrderInfo tinfo = (OrderInfo) tinfos.nextElement();

			if(tinfo.isSpecific()) {
				XNamedGroupInfo gInfo = tinfo.getNamedGroupInfo();
				String[] groups = tinfo.getGroups();

				for(int i = 0; i < groups.length; i++) {
					ConditionList cd = gInfo.getGroupCondition(groups[i]);

					for(int j = 0; j < cd.getSize(); j++) {
						XCondition cond = cd.getXCondition(j);

						if(cond != null) {
							UserVariable var[] = cond.getAllVariables();

							for(int k = 0; k < var.length; k++) {
								vars.addElement(var[k]);
							}
						}
					}
				}
			}
		}

		return vars.elements();
	}

	/**
	 * Save the variable table.
	 */
	public void replaceVariables(VariableTable vars) {
		// The table is only kept here. setOrderTopN applies it to cloned sort orders when a filter
		// is built. The field is transient, so Java serialization does not keep it.
		vtable = vars;
	}

	/**
	 * Check if f1 comes before f2.
	 */
	protected boolean isPreceding(Field f1, Field f2) {
		// don't change the order of crosstab aggregate
		return false;
	}

	/**
	 * Writes one property element per entry, with the name and value each wrapped in CDATA. Keys
	 * must be Strings. A null or empty table writes nothing.
	 */
	protected static void writeProperties(Hashtable prop, PrintWriter writer) {
		if(prop == null || prop.size() <= 0) {
			return;
		}

		for(Enumeration keys = prop.keys(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			Object val = prop.get(key);
			writer.println("<property>" +
				"<name><![CDATA[" + key + "]]></name>" +
				"<value><![CDATA[" + val + "]]></value>" +
				"</property>");
		}
	}

	/**
	 * Write the attributes.
	 */
	protected void writeAttributes(PrintWriter writer) {
		// Writes the five global flags as an attribute fragment. parseAttributes reads the same
		// names back.
		writer.print("supRowGrandTotal=\"" + isSuppressRowGrandTotal() +
			"\" supColGrandTotal=\"" + isSuppressColumnGrandTotal() +
			"\" supRowSubtotal=\"" + isSuppressRowSubtotal() +
			"\" supColSubtotal=\"" + isSuppressColumnSubtotal() +
			"\" aggregateTopN=\"" + isAggregateTopN() + "\"");
	}

	/**
	 * Write the contents.
	 */
	protected void writeContents(PrintWriter writer) {
		// Writes a rows block and then a cols block. Each header carries its suppression flag, the
		// field XML, its sort order and its top-N when set. Because getHeaderOrder never returns
		// null, every header gets an order element, and the default ascending order becomes
		// explicit on reload.
		super.writeContents(writer);
		// write headers
		writer.println("<rows>");

		for(int i = 0; i < rows.size(); i++) {
			Field row = (Field) rows.get(i);
			OrderInfo order = getHeaderOrder(row);
			TopNInfo topN = getTopN(row);

			writer.println("<header suppressGroupTotal=" +
				"\"" + isSuppressGroupTotal(row) + "\">");
			row.writeXML(writer);

			if(order != null) {
				order.writeXML(writer);
			}

			if(topN != null) {
				topN.writeXML(writer);
			}

			writer.println("</header>");
		}

		writer.println("</rows>");
		writer.println("<cols>");

		for(int i = 0; i < cols.size(); i++) {
			Field col = (Field) cols.get(i);
			OrderInfo order = getHeaderOrder(col);
			TopNInfo topN = getTopN(col);

			writer.println("<header suppressGroupTotal=" +
				"\"" + isSuppressGroupTotal(col) + "\">");
			col.writeXML(writer);

			if(order != null) {
				order.writeXML(writer);
			}

			if(topN != null) {
				topN.writeXML(writer);
			}

			writer.println("</header>");
		}

		writer.println("</cols>");
	}

	/**
	 * Read the attributes.
	 */
	protected void parseAttributes(Element elem) throws Exception {
		// An absent attribute keeps the current value, and any value other than "true" gives
		// false.
		String val = Tool.getAttribute(elem, "supRowGrandTotal");

		if(val != null) {
			setSuppressRowGrandTotal(val.equals("true"));
		}

		val = Tool.getAttribute(elem, "supColGrandTotal");

		if(val != null) {
			setSuppressColumnGrandTotal(val.equals("true"));
		}

		val = Tool.getAttribute(elem, "supRowSubtotal");

		if(val != null) {
			setSuppressRowSubtotal(val.equals("true"));
		}

		val = Tool.getAttribute(elem, "supColSubtotal");

		if(val != null) {
			setSuppressColumnSubtotal(val.equals("true"));
		}

		val = Tool.getAttribute(elem, "aggregateTopN");

		if(val != null) {
			setAggregateTopN(val.equals("true"));
		}
	}

	/**
	 * Parse node.
	 */
	protected void parseContents(Element elem) throws Exception {
		super.parseContents(elem);

		// Only the first rows element and the first cols element are read.
		NodeList nodes = Tool.getChildNodesByTagName(elem, "rows");

		if(nodes.getLength() > 0) {
			parseHeaders((Element) nodes.item(0), true);
		}

		nodes = Tool.getChildNodesByTagName(elem, "cols");

		if(nodes.getLength() > 0) {
			parseHeaders((Element) nodes.item(0), false);
		}
	}

	/**
	 * Only direct "header" child elements are parsed. Text and other elements are skipped.
	 */
	private void parseHeaders(Element headers, boolean isRow) throws Exception {
		NodeList nodes = headers.getChildNodes();

		for(int i = 0; i < nodes.getLength(); i++) {
			if(nodes.item(i) instanceof Element) {
				Element elem = (Element) nodes.item(i);

				if(elem.getTagName().equals("header")) {
					parseHeader(elem, isRow);
				}
			}
		}
	}

	/**
	 * Child elements that have a class attribute are instantiated by reflection and kept only if
	 * they are a Field or a TopNInfo. An element without a class named "groupSort" becomes the
	 * sort order. If several fields appear, the last one wins. A missing suppressGroupTotal
	 * attribute reads as false, not the in-memory default of true.
	 */
	private void parseHeader(Element header, boolean isRow) throws Exception {
		String str = Tool.getAttribute(header, "suppressGroupTotal");
		boolean supRowGroupTotal = str != null && str.equals("true");
		String className;
		Field field = null;
		OrderInfo order = null;
		TopNInfo topN = null;
		NodeList nodes = header.getChildNodes();

		for(int j = 0; j < nodes.getLength(); j++) {
			if(!(nodes.item(j) instanceof Element)) {
				continue;
			}

			Element elem = (Element) nodes.item(j);
			className = DataAttr.getQualifiedClassName(
				Tool.getAttribute(elem, "class"));

			if(className != null) {
				Object obj = Class.forName(className).newInstance();

				if(obj instanceof Field) {
					field = (Field) obj;

					field.parseXML(elem);
				}
				else if(obj instanceof TopNInfo) {
					topN = (TopNInfo) obj;

					topN.parseXML(elem);
				}
			}
			else if(elem.getTagName().equals("groupSort")) {
				order = new OrderInfo();
				order.parseXML(elem);
			}
		}

		// A header without a field is dropped along with its order and top-N.
		if(field != null) {
			if(isRow) {
				// A duplicate field is not added again, but its flag, order and top-N are still
				// overwritten below.
				addRowHeader(field);
			}
			else {
				addColHeader(field);
			}

			setSuppressGroupTotal(field, supRowGroupTotal);

			if(order != null) {
				setHeaderOrder(field, order);
			}

			if(topN != null) {
				setTopN(field, topN);
			}
		}
	}

	/**
	 * Clone this object.
	 */
	public Object clone() {
		// Deep-copies the header fields and rebuilds both maps keyed by the copies, so lookups on
		// the clone find its own fields. Map entries for fields not in rows or cols are dropped.
		// Label overrides get a shallow Hashtable copy.
		CrosstabAttr group = (CrosstabAttr) super.clone();
		group.rows = new ArrayList();
		group.cols = new ArrayList();
		group.supGroupTotal = new Hashtable();
		group.headerOrders = new Hashtable();
		group.headers = (Hashtable) headers.clone();

		for(int i = 0; i < rows.size(); i++) {
			Field field = (Field) rows.get(i);
			Field field2 = (Field) field.clone();
			group.rows.add(field2);
			Boolean oldsup = (Boolean) supGroupTotal.get(field);
			OrderInfo order1 = (OrderInfo) headerOrders.get(field);
			OrderInfo order2 = order1 == null ?
				null : (OrderInfo)order1.clone();

			if(field2 != null) {
				// Boolean values are immutable, so they are shared rather than copied. Sort orders
				// are cloned.
				if(oldsup != null) {
					group.supGroupTotal.put(field2, oldsup);
				}

				if(order2 != null) {
					group.headerOrders.put(field2, order2);
				}
			}
		}

		for(int i = 0; i < cols.size(); i++) {
			Field field = (Field) cols.get(i);
			Field field2 = (Field) field.clone();
			group.cols.add(field2);
			Boolean oldsup = (Boolean) supGroupTotal.get(field);
			OrderInfo order1 = (OrderInfo) headerOrders.get(field);
			OrderInfo order2 =
				order1 == null ? null : (OrderInfo) order1.clone();

			if(field2 != null) {
				if(oldsup != null) {
					group.supGroupTotal.put(field2, oldsup);
				}

				if(order2 != null) {
					group.headerOrders.put(field2, order2);
				}
			}
		}

		return group;
	}

	/**
	 * Compares the row headers, the column headers and the aggregates by position. Suppression
	 * flags, sort orders and labels are not compared.
	 */
	public boolean equals(Object obj) {
		if(obj instanceof CrosstabAttr) {
			CrosstabAttr attr = (CrosstabAttr) obj;

			if(getRowHeaderCount() != attr.getRowHeaderCount()) {
				return false;
			}

			for(int i = 0; i < getRowHeaderCount(); i++) {
				if(!getRowHeader(i).equals(attr.getRowHeader(i))) {
					return false;
				}
			}

			if(getColHeaderCount() != attr.getColHeaderCount()) {
				return false;
			}

			for(int i = 0; i < getColHeaderCount(); i++) {
				if(!getColHeader(i).equals(attr.getColHeader(i))) {
					return false;
				}
			}

			if(getAggregateCount() != attr.getAggregateCount()) {
				return false;
			}

			for(int i = 0; i < getAggregateCount(); i++) {
				if(!getAggregate(i).equals(attr.getAggregate(i))) {
					return false;
				}
			}

			return true;
		}

		return false;
	}

	/**
	 * Flattens the groups into one header name per sub-field, keeping group order and then
	 * sub-field order.
	 */
	private String[] getFieldHeaders(ArrayList farray) {
		Vector vec = new Vector();

		for(int i = 0; i < farray.size(); i++) {
			Field fld = (Field) farray.get(i);

			for(int j = 0; j < fld.getFieldCount(); j++) {
				vec.add(Util.getFieldHeader(fld.getField(j)));
			}
		}

		return (String[]) vec.toArray(new String[vec.size()]);
	}

	/**
	 * idx tracks each group's starting position in the flattened indices, advancing by its
	 * sub-field count. Example: A (2 fields) then B (1 field) places A at 0 and B at 2.
	 */
	private void setOrderTopN(CrossTabFilter filter, ArrayList farray,
		TableLens tbl, boolean row, int[] indices)
	{
		int idx = 0;

		for(int i = 0; i < farray.size(); i++) {
			Field fld = (Field) farray.get(i);
			TopNInfo topN = getTopN(fld);
			OrderInfo oinfo = (OrderInfo) headerOrders.get(fld);

			if(topN != null) {
				if(row) {
					filter.setRowTopN(idx, topN.getTopNSummaryCol(),
						topN.getTopN(), topN.isTopNReverse(), topN.isOthers());
				}
				else {
					filter.setColTopN(idx, topN.getTopNSummaryCol(),
						topN.getTopN(), topN.isTopNReverse(), topN.isOthers());
				}
			}

			int c = -1;

			if(oinfo != null) {
				// The stored order is cloned before variable substitution, so repeated builds
				// start from the unsubstituted version.
				oinfo = (OrderInfo) oinfo.clone();
				replaceOrderInfoVariables(oinfo, vtable);
				// set groupField indication of field
				XNamedGroupInfo ninfo = oinfo.getNamedGroupInfo();

				// For this named-group type, a single-field group passes its only sub-field to the
				// group info. Groups with more fields are left unchanged.
				if(ninfo != null && ninfo.getType() == 2) {
					if(fld.getFieldCount() == 1) {
						((SimpleNamedGroupInfo) ninfo).setField(fld.getField(0));
					}
				}
				else if(ninfo != null && ninfo.getType() == 4) {
					// For this type, sorting uses the group's first column index from the
					// flattened indices.
					c = indices[idx];
				}

				SortOrder comparer = createSortOrder(oinfo, tbl, c);

				if(row) {
					filter.setRowHeaderComparer(idx, comparer);
				}
				else {
					filter.setColHeaderComparer(idx, comparer);
				}
			}

			idx += fld.getFieldCount();
		}
	}

	private SortOrder createSortOrder(OrderInfo oinfo, TableLens tbl, int col) {
		// A non-negative column sorts by that index. Otherwise the sort order is built from the
		// table.
		if(col >= 0) {
			return oinfo.createSortOrder(col);
		}

		return oinfo.createSortOrder(tbl);
	}

	/**
	 * Create an embedded data attribute from this table attribute.
	 */
	public DataAttr createEmbeddedDataAttr() {
		// Replaces every header field with its embedded form and rebuilds both maps keyed by the
		// embedded fields. The OrderInfo values are shared with this object, not cloned.
		CrosstabAttr attr = (CrosstabAttr) super.createEmbeddedDataAttr();
		Field fld;

		for(int i = 0; i < attr.rows.size(); i++) {
			fld = (Field) attr.rows.get(i);
			attr.rows.set(i, fld.createEmbeddedField());
		}

		for(int i = 0; i < attr.cols.size(); i++) {
			fld = (Field) attr.cols.get(i);
			attr.cols.set(i, fld.createEmbeddedField());
		}

		// save supGroupTotal
		attr.supGroupTotal = new Hashtable();
		Iterator iterator = supGroupTotal.keySet().iterator();

		while(iterator.hasNext()) {
			fld = (Field) iterator.next();
			Field efld = fld.createEmbeddedField();
			attr.supGroupTotal.put(efld, supGroupTotal.get(fld));
		}

		// save headerOrders
		attr.headerOrders = new Hashtable();
		iterator = headerOrders.keySet().iterator();

		while(iterator.hasNext()) {
			fld = (Field) iterator.next();
			Field efld = fld.createEmbeddedField();
			attr.headerOrders.put(efld, headerOrders.get(fld));
		}

		return attr;
	}

	private static final Field GRAND = new BaseField("");

	/**
	 * Row header groups in display order. Each group can hold several sub-fields.
	 */
	private ArrayList rows = new ArrayList();
	private ArrayList cols = new ArrayList();
	/**
	 * Maps each group Field to a Boolean total-suppression flag. Row and column groups share it.
	 */
	private Hashtable supGroupTotal = new Hashtable();
	/**
	 * Maps each group Field to its OrderInfo. Absent entries mean ascending.
	 */
	private Hashtable headerOrders = new Hashtable();
	/**
	 * The four total flags default to suppressed.
	 */
	private boolean supRowGrandTotal = true;
	private boolean supColGrandTotal = true;
	private boolean supRowSubtotal = true;
	private boolean supColSubtotal = true;
	private boolean aggTopN = false;
	/**
	 * Header label overrides, keyed by header content. They are applied to every filter built.
	 */
	private Hashtable headers = new Hashtable();
	private transient VariableTable vtable = null;
}
