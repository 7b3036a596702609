package fendato.sree.composer.info;

import fendato.report.ReportElement;
import fendato.report.internal.Groupable;
import fendato.report.internal.binding.ColumnSelectionAttr;
import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.DefaultSummaryInfo;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.FormulaField;
import fendato.report.internal.binding.FormulaFieldAttr;
import fendato.report.internal.binding.ModelSourceInfo;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SourceAttr;
import fendato.report.internal.binding.SourceInfo;
import fendato.report.internal.binding.SummaryInfo;
import fendato.report.internal.binding.TopNInfo;
import fendato.uql.ColumnSelection;
import fendato.uql.erm.AttributeRef;

import java.util.Enumeration;
import java.util.Vector;

/**
 * TableGroupableInfo provides a convenient way to deal with groups, columns,
 * and sorting in a Groupable type ReportElement. It reads the data out from
 * the Groupable ReportElement and writes back the new value in to the
 * Groupable ReportElement.
 *
 */
public abstract class TableGroupableInfo extends ElementInfo
	implements GroupableInfo {
	/**
	 * Default constructor.
	 */
	public TableGroupableInfo() {
		super();
	}

	/**
	 * Constructor for a Groupable type ReportElement.
	 * Convert the Groupable data out from the ReportElement and put
	 * them in easily accessible data structures.
	 * @param ele Groupable type ReportElement.
	 */
	public TableGroupableInfo(ReportElement ele) {
		super(ele);

		Groupable tele = (Groupable) ele;

		// copy filter attrs, modifying them with changes in FilterInfo
		FilterAttrHolder ahold = tele.getFilterAttrHolder();

		if(ahold != null) {
			// This object works on a clone of the element's holder, not on the holder itself.
			attrHolder = (FilterAttrHolder) ahold.clone();
		}
		else {
			attrHolder = new FilterAttrHolder();
		}

		// With no holder on the element, the column, formula, group and summary fields all stay
		// null.
		if(ahold == null) {
			return;
		}

		Vector collist = new Vector();
		// getSourceAttr adds a SourceAttr to the cloned holder if it has none.
		SourceInfo info = getSourceAttr().getSourceInfo();
		ColumnSelection cols = null;

		if(info instanceof ModelSourceInfo) {
			cols = ((ModelSourceInfo) info).getColumnSelection();
		}

		ColumnSelectionAttr colattr =
			(ColumnSelectionAttr) ahold.getFilterAttr(ColumnSelectionAttr.name());

		// An explicit column selection attribute takes precedence over the model source's
		// selection.
		if(colattr != null) {
			cols = colattr.getColumnSelection();
		}

		if(cols != null) {
			for(Enumeration etr = cols.getAttributes(); etr.hasMoreElements();) {
				AttributeRef attr = (AttributeRef) etr.nextElement();

				String name = attr.getAttribute();

				// Names with an entity are joined as entity::attribute, e.g. Customer and Name
				// give Customer::Name.
				if(attr.getEntity() != null && attr.getEntity().length() > 0) {
					name = attr.getEntity() + "::" + name;
				}

				collist.add(name);
			}
		}

		// An empty array, not null, when no column selection exists.
		visibleColumns = new String[collist.size()];
		collist.copyInto(visibleColumns);

		// init formula
		FormulaFieldAttr formulas =
			(FormulaFieldAttr) ahold.getFilterAttr(FormulaFieldAttr.name());

		// formulaCols stays null when no formula attribute exists.
		if(formulas != null) {
			formulaCols = formulas.getFormulaCols();
		}

		SummaryInfo sinfo = tele.getSummaryInfo();

		// Any other summary type leaves the top N, group and summary fields at their defaults.
		if(sinfo == null || !(sinfo instanceof DefaultSummaryInfo)) {
			return;
		}

		DefaultSummaryInfo summary = (DefaultSummaryInfo) sinfo;
		TopNInfo topnInfo = summary.getTopNInfo();
		topNGroupCol = topnInfo.getTopNGroupCol();
		topNSummaryCol = topnInfo.getTopNSummaryColName();
		boolean reverse = topnInfo.isTopNReverse();
		int topn = topnInfo.getTopN();

		// Mapping: a count of Integer.MAX_VALUE gives type 2, with the value 1 unless reversed, 0
		// if reversed. Any other count gives type 0, or type 1 if reversed, with the count as the
		// value.
		if(topn == Integer.MAX_VALUE) {
			topNType = 2;
			topNNValue = reverse ? 0 : 1;
		}
		else {
			topNNValue = topn;
			topNType = reverse ? 1 : 0;
		}

		// init group
		groupCols = summary.getGroupCols();

		String[][] groups = getGroupCols();
		// groupOrders is parallel to groupCols by index.
		OrderInfo[] orders = new OrderInfo[groups.length];

		for(int i = 0; i < groups.length; i++) {
			orders[i] = summary.getGroupOrder(groups[i]);
		}

		groupOrders = orders;

		// init summary
		String[] sums = summary.getSummaryCols();

		summaryCols = sums;
		String[] formulass = new String[sums.length];

		for(int i = 0; i < sums.length; i++) {
			// Formulas are found by each column's index, so summaryColFormulas stays parallel to
			// summaryCols.
			formulass[i] = summary.getFormula(summary.findSummaryCol(sums[i]));
		}

		summaryColFormulas = formulass;
	}

	/**
	 * Get the attribute holder in this TableGroupableInfo.
	 * @return FilterAttrHolder stored in this TableGroupableInfo.
	 */
	public FilterAttrHolder getFilterAttrHolder() {
		return attrHolder;
	}

	/**
	 * Get the source attribute stored in this TableGroupableInfo.
	 * @return SourceAttr object.
	 */
	public SourceAttr getSourceAttr() {
		// Adds an empty SourceAttr to the holder if none is present.
		SourceAttr sattr =
			(SourceAttr) attrHolder.getFilterAttr(SourceAttr.name());

		if(sattr == null) {
			sattr = new SourceAttr();
			attrHolder.add(sattr);
		}

		return sattr;
	}

	/**
	 * Get the condition attribute stored in this TableGroupableInfo.
	 * @return ConditionAttr object.
	 */
	public ConditionAttr getConditionAttr() {
		ConditionAttr attr =
			(ConditionAttr) attrHolder.getFilterAttr(ConditionAttr.name());

		// Adds an empty ConditionAttr to the holder if none is present.
		if(attr == null) {
			attr = new ConditionAttr();
			attrHolder.add(attr);
		}

		return attr;
	}

	/**
	 * Get the visible columns stored in this TableGroupableInfo.
	 * @return String[] of visible column names.
	 */
	public String[] getVisibleColumns() {
		return visibleColumns;
	}

	/**
	 * Set the visible column names in this TableGroupableInfo.
	 * @param arr String[] of visible columns names.
	 * @param arr1 String[] of hidden columns names.
	 */
	public void setVisibleColumns(String[] arr, String[] arr1) {
		// Writes only to the holder; getVisibleColumns still returns the names read at
		// construction. Both arrays must be non-null.
		ColumnSelectionAttr colattr =
			(ColumnSelectionAttr) attrHolder.getFilterAttr(ColumnSelectionAttr.name());

		if(colattr == null) {
			colattr = new ColumnSelectionAttr();
			attrHolder.add(colattr);
		}

		colattr.clear(); // must reset when setting new cols
		ColumnSelection columns = colattr.getColumnSelection();

		for(int i = 0; i < arr.length; i++) {
			// Names go in with an empty entity, so an entity::attribute name is kept whole as the
			// attribute.
			columns.addAttribute(new AttributeRef("", arr[i]));
		}

		columns = colattr.getHiddens();

		for(int i = 0; i < arr1.length; i++) {
			columns.addAttribute(new AttributeRef("", arr1[i]));
		}
	}

	/**
	 * Get the formulas defined on columns in this TableGroupableInfo.
	 * @return 2-D String array of formulae, first column is column names
	 * and second is the corresponding formula.
	 */
	public String[][] getFormulaCols() {
		return formulaCols;
	}

	/**
	 * Set the formulas for columns in this TableGroupableInfo.
	 * @param arr 2-D String array of formulae, where first column
	 * is column names, second is formula.
	 */
	public void setFormula(String[][] arr) {
		FormulaFieldAttr formulas =
			(FormulaFieldAttr) attrHolder.getFilterAttr(FormulaFieldAttr.name());

		if(formulas == null) {
			formulas = new FormulaFieldAttr();
			attrHolder.add(formulas);
		}

		// Replaces all formulas; a null array leaves none. Each row needs at least a name and a
		// formula.
		formulas.reset();

		if(arr != null) {
			for(int i = 0; i < arr.length; i++) {
				formulas.add(new FormulaField(arr[i][0], arr[i][1]));
			}
		}
	}

	/**
	 * Get the group columns and their orderInfo objects stored in this
	 * TableGroupableInfo.
	 * @return 2-D String array of group by column names.
	 */
	public String[][] getGroupCols() {
		return groupCols;
	}

	/**
	 * Set the group columns and their orderInfo objects in this
	 * TableGroupableInfo.
	 * @param arr 2-D String array of group by column names.
	 */
	public void setGroup(String[][] arr, OrderInfo[] orders) {
		// Silently ignored unless the summary is a DefaultSummaryInfo. The getters keep their
		// construction-time values after this call.
		SummaryInfo info = getSummaryInfo();

		if(info instanceof DefaultSummaryInfo) {
			DefaultSummaryInfo dinfo = (DefaultSummaryInfo) info;

			// A null array clears all groups and orders. Otherwise orders must be at least as long
			// as arr.
			dinfo.removeAllGroupCols();

			if(arr != null) {
				for(int i = 0; i < arr.length; i++) {
					dinfo.addGroupCol(arr[i]);
				}
			}

			dinfo.removeAllGroupOrders();

			if(arr != null) {
				for(int i = 0; i < arr.length; i++) {
					dinfo.setGroupOrder(arr[i], orders[i]);
				}
			}
		}
	}

	/**
	 * Get the array of OrderInfo objects.
	 * @return OrderInfo[] of summary orders.
	 */
	public OrderInfo[] getGroupOrders() {
		return groupOrders;
	}

	/**
	 * Get the summary columns stored in this TableGroupableInfo..
	 * @return String[] of summary columns names.
	 */
	public String[] getSummaryCols() {
		return summaryCols;
	}

	/**
	 * Get the summary functions stored in this TableGroupableInfo..
	 * @return String[] of summary functions.
	 */
	public String[] getSummaryColFormulas() {
		return summaryColFormulas;
	}

	/**
	 * Set the summary columns and summary functions in this
	 * TableGroupableInfo.
	 */
	public void setSummary(String[] arr, String[] arr1) {
		SummaryInfo info = getSummaryInfo();

		if(info instanceof DefaultSummaryInfo) {
			DefaultSummaryInfo dinfo = (DefaultSummaryInfo) info;

			dinfo.removeAllSummaryCols();
			dinfo.removeAllFormulas();

			// Formulas are set in a second pass after every column is added, placed by the index
			// findSummaryCol returns. arr1 must be at least as long as arr.
			if(arr != null) {
				for(int i = 0; i < arr.length; i++) {
					dinfo.addSummaryCol(arr[i]);
				}

				for(int i = 0; i < arr.length; i++) {
					dinfo.setFormula(dinfo.findSummaryCol(arr[i]), arr1[i]);
				}
			}
		}
	}

	/**
	 * Gets if the grand total and sub total only applies to the last level
	 * of nesting.
	 */
	public boolean isGrandTotal() {
		return grandTotal;
	}

	/**
	 * Sets grand total if sub total only applies to the last level of
	 * grouping.
	 * @param gt true to show the grand total.
	 */
	public void setGrandTotal(boolean gt) {
		grandTotal = gt;
	}

	/**
	 * Get the top N constraint type.
	 * @return Top N type, could be 0, 1 or 2.
	 */
	public int getTopNType() {
		return topNType;
	}

	/**
	 * Get the N value of top N.
	 */
	public int getTopNNValue() {
		return topNNValue;
	}

	/**
	 * Get top N group col.
	 */
	public String getTopNGroupCol() {
		return topNGroupCol;
	}

	/**
	 * Get top N summary col.
	 */
	public String getTopNSummaryCol() {
		return topNSummaryCol;
	}

	/**
	 * Set top N.
	 */
	public void setTopN(int type, int value, String groupCol, String sumCol) {
		// Ignored unless the summary is a DefaultSummaryInfo; a missing TopNInfo is created.
		SummaryInfo info = getSummaryInfo();

		if(!(info instanceof DefaultSummaryInfo)) {
			return;
		}

		DefaultSummaryInfo dinfo = (DefaultSummaryInfo) info;
		TopNInfo topn = dinfo.getTopNInfo();

		if(topn == null) {
			topn = new TopNInfo();
			dinfo.setTopNInfo(topn);
		}

		topn.setTopNGroupCol(groupCol);
		topn.setTopNSummaryCol(sumCol);

		// Types 0 and 1 store value, with 1 reversed. Any type other than 0, 1 or 2 updates the
		// columns but leaves count and direction unchanged.
		switch(type) {
		case 0:
			topn.setTopNReverse(false);
			topn.setTopN(value);
			break;

		case 1:
			topn.setTopNReverse(true);
			topn.setTopN(value);
			break;

		case 2:

			if(value == 0 /*TOP*/) {
				topn.setTopNReverse(true);
			}
			else {
				topn.setTopNReverse(false);
			}

			topn.setTopN(Integer.MAX_VALUE);
			break;
		}
	}

	/**
	 * Gets the summary info object.
	 */
	protected abstract SummaryInfo getSummaryInfo();

	//
	// instance variables
	//
	protected FilterAttrHolder attrHolder = null;			// filter attrs
	protected String[] visibleColumns;	// ordered visible columns
	protected String[][] formulaCols;	// text/formula field info
	protected String[][] groupCols;		// group by columns info
	protected OrderInfo[] groupOrders;	// columns sort order
	protected String[] summaryCols;		// ordered summary columns
	protected String[] summaryColFormulas;	// summary formula corresponding to summaryCols
	protected boolean grandTotal;		// if summary grand total
	protected String topNGroupCol;		// top n group col
	protected String topNSummaryCol;	// top n summary col
	protected int topNType = 0;
	protected int topNNValue = 0;		// top n value
}
