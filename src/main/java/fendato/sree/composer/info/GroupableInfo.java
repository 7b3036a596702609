package fendato.sree.composer.info;

import fendato.report.internal.binding.ConditionAttr;
import fendato.report.internal.binding.FilterAttrHolder;
import fendato.report.internal.binding.OrderInfo;
import fendato.report.internal.binding.SourceAttr;

/**
 * GroupableInfo has methods to handle the group columns, summary columns and formula columns.
 * The group, sorting and conditional information is retrieved and set according to this interface.
 * The source and filter attributes are also available through this interface.
 */
public interface GroupableInfo {
	/**
	 * Labels for the top-N choices, shared by every implementation.
	 */
	public static final String[] topNTypeList = new String[] {
		"Top N", "Bottom N", "Sort All"
	};

	public FilterAttrHolder getFilterAttrHolder();

	public SourceAttr getSourceAttr();

	public ConditionAttr getConditionAttr();

	public String[] getVisibleColumns();
	public void setVisibleColumns(String[] col, String[] formula);

	public String[][] getFormulaCols();
	public void setFormula(String[][] columns);

	public String[][] getGroupCols();
	public OrderInfo[] getGroupOrders();
	/**
	 * Group columns and their sort orders are passed together in one call.
	 */
	public void setGroup(String[][] groups, OrderInfo[] sort_orders);

	public String[] getSummaryCols();
	public String[] getSummaryColFormulas();
	/**
	 * Summary columns and their formulas are passed together in one call.
	 */
	public void setSummary(String[] columns, String[] formulas);
}
