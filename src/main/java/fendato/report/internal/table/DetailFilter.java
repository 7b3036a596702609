package fendato.report.internal.table;

import fendato.report.filter.AbstractConditionFilter;
import fendato.report.filter.AbstractGroupedTable;
import fendato.report.filter.Formula;
import fendato.report.filter.GroupFilter;
import fendato.report.filter.GroupedTable;
import fendato.report.internal.binding.DetailAttr;

import java.awt.Dimension;
import java.awt.Point;
import java.util.Hashtable;

/* Filter the detail rows of a TableStyle according to hidden groups */


public class DetailFilter extends AbstractConditionFilter implements GroupedTable {
	public DetailFilter(GroupedTable tbl, DetailAttr dattr) {
		setTable(tbl);
		this.detailAttr = dattr;

		// This is set when the base table has any summary column. getObject only fills group
		// values into summary rows when it is set.
		for(int i = 0; i < tbl.getColCount(); i++) {
			if(tbl.isSummaryCol(i)) {
				summarized = true;
				break;
			}
		}
	}

	/**
	 * Check if current row need to be selected.
	 */
	@Override
	protected boolean checkCondition(int row) {
        GroupedTable tbl = getGroupedTable();

		// skipped a group of rows?
		if(row < skipToRow) {
			// The row is inside a hidden group that an earlier header row started. This relies on
			// rows being checked in ascending order.
			return false;
		}

		// Level of the hidden group starting at this row, or -1 when nothing is hidden.
		int tgroup = detailAttr.getHiddenGroupLevel(row); // -1 - not hidden

		// group header, hidden?
		if(tbl.isGroupHeaderCell(row, 0) && tgroup != -1) {
			int lastRow = tbl.getGroupLastRow(row, tgroup);

			// if no group, can not skip last row
			// if group, skip the group including summary row
			skipToRow = tbl.isSummaryRow(lastRow) ? lastRow : lastRow + 1;
			// Keeping the header row leaves hiddenLevel at -1, so the summary row's level is taken
			// from its group instead.
			hiddenLevel = isKeepHeaderRow() ? -1 : tgroup;

			// The hidden group's header row itself always stays.
			return true;
		}

		// A hidden group is break line 'row'.
		if(tbl.isSummaryRow(row)) {
			if(row == skipToRow) {
				Integer lvl = null;

				if(hiddenLevel < 0) {
					int frow = tbl.getGroupFirstRow(row);

					if(frow >= 0) {
						lvl = new Integer(tbl.getGroupLevel(frow));
					}
				}
				else {
					lvl = new Integer(hiddenLevel);
				}

				// Keyed by base row index, which is what getGroupLastRow uses for its lookup. It
				// records that this summary row now stands in for the whole hidden group.
				summaryLevels.put(new Integer(row), lvl);
			}
		}

		// here we already know is not hidden
		if(row == skipToRow) {
			// The skipped range ends here, so rows after this one are checked normally again.
			skipToRow = -1;
			hiddenLevel = -1;
		}

		return true;
	}

	// -------------------------------------------------------------
	// The below only for GroupedTable
	// -------------------------------------------------------------

	/**
	 * Get the available groups aggregate level for the specified row.
	 * @return array of the available groups level. null if there is no
	 * group (not summary, group header, etc).
	 */
	@Override
	public int[] getAvailableLevels(int row) {
		return getGroupedTable().getAvailableLevels(getBaseRowIndex(row));
	}

	/**
	 * Get the grand summary formula. Returns null if it's not a summary row or
	 * there is no grand summary for this row.
	 * @param col column position.
	 * @return grand summary formula.
	 */
	@Override
	public Formula getGrandFormula(int col) {
		return getGroupedTable().getGrandFormula(getBaseColIndex(col));
	}

	/**
	 * Get the group count.
	 */
	@Override
	public int getGroupColCount() {
		return getGroupedTable().getGroupColCount();
	}

	/**
	 * Get the total group columns for specified group level.
	 * @param level the specified level
	 * @return the total group columns.
	 */
	@Override
	public int getGroupColumns(int level) {
		return getGroupedTable().getGroupColumns(level);
	}

	/**
	 * Get the first row index in a group.
	 * @param row row index of current row.
	 * @return the first row index of the specified group, return -1 if can't
	 * find the first row index, for example, row is out of the group.
	 */
	@Override
	public int getGroupFirstRow(int row, int level) {
		int baseRow = getBaseRowIndex(row);
		int row2 = getGroupedTable().getGroupFirstRow(baseRow, level);

		if(row2 >= 0) {
			row2 = getMappedRowIndex(row2);
		}

		return row2;
	}

	/**
	 * Get the first row index in a group.
	 * @param row row index of current row.
	 * @return the first row index of the specified group, return -1 if can't
	 * find the first row index, for example, row is out of the group.
	 */
	@Override
	public int getGroupFirstRow(int row) {
		row = getBaseRowIndex(row);
		int row2 = getGroupedTable().getGroupFirstRow(row);

		if(row2 >= 0) {
			row2 = getMappedRowIndex(row2);
		}

		return row2;
	}

	/**
	 * Get the group formula.
	 */
	@Override
	public Formula getGroupFormula(int col) {
		return getGroupedTable().getGroupFormula(getBaseColIndex(col));
	}

	/**
	 * Get the last row index in a group.
	 * @param row row should has the specified group level. if not, return -1.
	 * @return the last row index of the specified group level, return -1 if
	 * can't find the last row index.
	 */
	@Override
	public int getGroupLastRow(int row, int level) {
		int baseRow = getBaseRowIndex(row);
		Integer lvl = (Integer)summaryLevels.get(new Integer(baseRow));

		// no need to use the last row has multiple level summary?
		if(lvl != null && lvl.intValue() == level) {
			// The summary row closes its own hidden group, so it is its own last row. The row is
			// already in filtered coordinates and is not mapped again.
			return row;
		}

		int row2 = getGroupedTable().getGroupLastRow(baseRow, level);

		if(row2 >= 0) {
			row2 = getMappedRowIndex(row2);
		}

		return row2;
	}

	/**
	 * Get the last row index in a group.
	 * @param row row should has the specified group level. if not, return -1.
	 * @return the last row index of the specified group level, return -1 if
	 * can't find the last row index.
	 */
	@Override
	public int getGroupLastRow(int row) {
		int baseRow = getBaseRowIndex(row);
		Integer lvl = (Integer)summaryLevels.get(new Integer(baseRow));

		// multiple level summary?
		if(lvl != null) {
			// Any recorded summary row ends its group, whatever the level.
			return row;
		}

		int row2 = getGroupedTable().getGroupLastRow(baseRow);

		if(row2 >= 0) {
			row2 = getMappedRowIndex(row2);
		}

		return row2;
	}

	/**
	 * Get the group level.
	 */
	@Override
	public int getGroupLevel(int row) {
		row = getBaseRowIndex(row);
		return getGroupedTable().getGroupLevel(row);
	}

	/**
	 * Get the group header level.
	 */
	@Override
	public int getGroupColLevel(int col) {
		return getGroupedTable().getGroupColLevel(col);
	}

	/**
	 * Get the object.
	 */
	@Override
	public Object getObject(int row, int col) {
		int baseRow = getBaseRowIndex(row);
		int baseCol = getBaseColIndex(col);
		GroupedTable tbl = getGroupedTable();
		// hcol counts the group columns of the levels above the hidden one. When the row has no
		// hidden level, the loop never runs and hcol stays 0.
		int hcol = 0; // position of the groupper column (hide tables)

		// compute the position of group columns
		for(int i = 0; i < detailAttr.getHiddenGroupLevel(baseRow); i++) {
			hcol += tbl.getGroupColumns(i);
		}

		// is summary row and no header retained?
		if(tbl.isSummaryRow(baseRow) && !isKeepHeaderRow() && summarized &&
			tbl instanceof GroupFilter &&
			(((GroupFilter)tbl).getSummaryLabel() != null ||
			tbl.getObject(baseRow, baseCol) == null) &&
			baseCol < tbl.getGroupColCount())
		{
			// get first detail row under the group.
			int frow = tbl.getGroupFirstRow(baseRow, getGroupLevel(row));

			if(frow >= 0) {
				// since group column has been hidden, can not show its value
				if(col > hcol) {
					// Columns past the hidden group's columns would show values from rows that
					// were filtered out, so they stay empty.
					return null;
				}

				// The summary row borrows the group value from the first detail row of its group.
				return tbl.getObject(frow, baseCol);
			}
		}
		else if(tbl.getGroupHeaderStyle() == GROUP_HEADER_IN_PLACE &&
				tbl.isGroupHeaderCell(baseRow, 0) &&
				detailAttr.getHiddenGroupLevel(baseRow) != -1) 	{
			// hide group value in the header cell
			if(col > hcol) {
				// Header style 2 with a hidden group blanks the group values past hcol.
				return null;
			}
		}

		return super.getObject(row, col);
	}

	/**
	 * Check if group columns are shown on the current summary row.
	 */
	@Override
	public boolean isShowGroupColumns() {
		return getGroupedTable().isShowGroupColumns();
	}

	/**
	 * Set if group columns show be shown on the summary row.
	 */
	@Override
	public void setShowGroupColumns(boolean val) {
		getGroupedTable().setShowGroupColumns(val);
	}

	/**
	 * Whether group header cells are added.
	 * @return true if header cells are added.
	 */
	@Override
	public boolean isAddGroupHeader() {
		return getGroupedTable().isAddGroupHeader();
	}

	/**
	 * Set whether group header cells are added.
	 */
	@Override
	public void setAddGroupHeader(boolean val) {
		getGroupedTable().setAddGroupHeader(val);
	}

	/**
	 * Get the style of group header, if values of the group are shown.
	 */
	@Override
	public int getGroupHeaderStyle() {
		return getGroupedTable().getGroupHeaderStyle();
	}

	/**
	 * Set the style of group header, whether show values of the group.
	 * @param style one of the group_header types.
	 */
	@Override
	public void setGroupHeaderStyle(int style) {
		getGroupedTable().setGroupHeaderStyle(style);
	}

	/**
	 * Get flag indicating whether group header row is replaced by hidden group row.
	 */
	private boolean isKeepHeaderRow() {
		// The header row is kept only for group header styles 1 and 4097.
		return getGroupHeaderStyle() == GROUP_HEADER_ROWS ||
			getGroupHeaderStyle() == 4097;
	}

	/**
	 * Get aggregate groups summary level, begin with 0. Below as sample:
	 * <pre>
	 *  0         A         A  (Group Totals)
	 *  1         B            (Group Totals)
	 *  2         C         C  (Group Totals)
	 *  3         D            (Group Totals)
	 *  4                      (Grand Totals)
	 * </pre>
	 * @return 0 groups D(3) summary, 1 groups C(2) summary, -1 otherwise.
	 */
	@Override
	public int getSummaryLevel(int row) {
		return getGroupedTable().getSummaryLevel(getBaseRowIndex(row));
	}

	/**
	 * Indicate whether has grand summary.
	 */
	@Override
	public boolean hasGrandSummary() {
		return getGroupedTable().hasGrandSummary();
	}

	/**
	 * Indicate whether is group header cell or not.
	 */
	@Override
	public boolean isGroupHeaderCell(int row, int col) {
		return getGroupedTable().isGroupHeaderCell(getBaseRowIndex(row),
												   getBaseColIndex(col));
	}

	/**
	 * Check if current row is a group header row.
	 * @param row current row index.
	 * @return true if it is a group header row, otherwise return false.
	 */
	@Override
	public boolean isGroupHeaderRow(int row) {
		return getGroupedTable().isGroupHeaderRow(getBaseRowIndex(row));
	}

	/**
	 * Indicate whether current column is a summary column or not.
	 */
	@Override
	public boolean isSummaryCol(int col) {
		return getGroupedTable().isSummaryCol(getBaseColIndex(col));
	}

	/**
	 * Indicate whether current row is a summary row or not.
	 */
	@Override
	public boolean isSummaryRow(int row) {
		return getGroupedTable().isSummaryRow(getBaseRowIndex(row));
	}

	/**
	 * Get the GroupedTable object.
	 */
    private GroupedTable getGroupedTable() {
		return (GroupedTable)getTable();
	}

	// return the hidden processor for this filter

	public DetailAttr getDetailAttr() {
		return detailAttr;
	}

	public int getRealGroupColCount() {
		int cnt = 0;

		for(int i=0; i<getGroupColCount(); i++) {
			int tmp = getGroupColumns(i);
			cnt += tmp;
		}

		return cnt;
	}

	public int getGroupLevel0(int row) {
		GroupedTable tbl = getGroupedTable();

		if(tbl instanceof AbstractGroupedTable) {
			int sr = getBaseRowIndex(row);
			return ((AbstractGroupedTable)tbl).getGroupLevel0(sr);
		}

		return -1;
	}

	public int firstSummaryColumn() {
		GroupedTable tbl = getGroupedTable();

		if(tbl instanceof AbstractGroupedTable) {
			return ((AbstractGroupedTable)tbl).firstSummaryColumn();
		}

		return -1;
	}

	@Override
	public Dimension getSpan(int row, int col) {
		checkInit();

		// col1 can equal getRealGroupColCount() at the deepest summary level, so the bound admits
		// one column past the group columns.
		if(isMergeGroupCells() && col < getRealGroupColCount()+1 &&
				moreRows(row)) {
			int glvl0 = getGroupLevel0(row);

			// group header?
			if(glvl0 >= 0) {
				// Point is (x = col, y = row). Spans are computed once and reused on later calls.
				Dimension span = (Dimension) spanmap.get(new Point(col, row));

				if(span != null) {
					return span;
				}

				int glvl = getGroupColLevel(col);

				if(glvl0 >= 0 && glvl0 <= glvl) {		// from cols level to lowest
					for(int r = row + 1; moreRows(r); r++) {
						int slvl = getSummaryLevel(r);
						boolean last = hasGrandSummary() && !moreRows(r + 1);

						if(slvl < 0 && !last) {
							int glvl2 = getGroupLevel(r);

							if(glvl2 < 0) {
								glvl2 = getGroupLevel0(r);
							}

							if(glvl2 >= 0 && glvl2 <= glvl) {
								// A header at this level or above starts the next group, so the
								// span stops before row r.
								span = new Dimension(1, r - row);
							}
						}
						else if(slvl < glvl || last) {
							// A higher-level summary, or the grand total on the last row, ends the
							// span without being included in it.
							span = new Dimension(1, r - row);
						}
						else if(slvl == glvl) {
							// A summary at this column's level belongs to the group, so it is
							// included in the span.
							span = new Dimension(1, r - row + 1);
						}

						if(span == null && !moreRows(r + 1)) {
							// Nothing ended the group before the table ran out, so the span runs
							// to the last row.
							span = new Dimension(1, r - row + 1);
						}

						// span found for this level?
						if(span != null && span.width > 0 && span.height > 0) {
							spanmap.put(new Point(col, row), span);
							return span;
						}
					}
				}
			}
			else {	// summary?
				int slvl = getSummaryLevel(row);
				int col1 = 0;

				if(slvl >= 0) {
					// Sums the group columns of levels 0 through slvl. For example, with 1 column
					// at level 0 and 2 at level 1, a level-1 summary gives col1 = 3.
					for(int ii=0; ii<=slvl; ii++) {
						col1 += getGroupColumns(ii);
					}
				}
				else {
					col1 = slvl;
				}

				// A grand summary on the last row starts its label at column 0.
				if(col1 < 0 && hasGrandSummary() && !moreRows(row + 1)) {
					col1 = 0;
				}

				if(col1 == col) {
					Dimension span = (Dimension) spanmap.get(
						new Point(col, row));

					if(span != null) {
						return span;
					}

					int scol = firstSummaryColumn();
					// Spans from the label column up to the first summary column. A width of 0 or
					// less gives no span.
					span = new Dimension(scol - col, 1);

					// span found for this level?
					if(span.width > 0 && span.height > 0) {
						spanmap.put(new Point(col, row), span);
						return span;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Set flag indicating whether to combine group cell duplicates vertically.
	 */
	@Override
	public void setMergeGroupCells(boolean b) {
		getGroupedTable().setMergeGroupCells(b);
	}

	/**
	 * Get flag indicating whether to combine group cell duplicates vertically.
	 */
	@Override
	public boolean isMergeGroupCells() {
		return getGroupedTable().isMergeGroupCells();
	}

	private DetailAttr detailAttr = null;
	private boolean summarized = false;
	/**
	 * Maps a base row index to the group level of the summary row that ends a hidden group.
	 */
	private Hashtable summaryLevels = new Hashtable();
	private int skipToRow = -1;
	private int hiddenLevel = -1;
	/**
	 * Cache of computed cell spans. It is never cleared in this class.
	 */
	private transient Hashtable spanmap = new Hashtable();
}
