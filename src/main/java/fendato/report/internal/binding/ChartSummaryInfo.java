package fendato.report.internal.binding;

import fendato.report.ReportSheet;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.CrossTabFilter;
import fendato.report.filter.DefaultSortedTable;
import fendato.report.filter.Formula;
import fendato.report.filter.GroupFilter;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.SortFilter;
import fendato.report.filter.SortedTable;
import fendato.report.filter.SummaryFilter;
import fendato.report.filter.TopNFilter;
import fendato.report.ReportLog;
import fendato.report.internal.Util;
import fendato.report.lens.AbstractTableLens;
import fendato.report.lens.AttributeTableLens;
import fendato.report.lens.RotatedTableLens;
import fendato.report.lens.SubTableLens;

import java.util.Vector;

/**
 * ChartSummaryInfo holds the summary information of a chart.
 * It groups and summarizes the data when it is attached as the filter.
 *
 */
public class ChartSummaryInfo extends DefaultSummaryInfo {
	/**
	 * Chart summary information type.
	 */
	public static String type = "chart";

	/**
	 * Set the summarized data option information.
	 */
	public void setOptionInfo(SummaryOptionInfo opinfo) {
		// Any option info that is not a ChartOptionInfo throws ClassCastException here.
		this.opinfo = (ChartOptionInfo) opinfo;
	}

	/**
	 * Get the summarized data option information.
	 */
	public SummaryOptionInfo getOptionInfo() {
		return opinfo;
	}

	/**
	 * Create a filtered table according to the summarization 
	 * information and the column information of input <tt>TableLens</tt>.
	 * @param table the input <tt>TableLens</tt>.
	 * @param report the associated ReportSheet.
	 * @return the filtered table.
	 */
	public TableLens createFilter(TableLens table, ReportSheet report) {
		// Steps: sort by the group columns, optionally summarize, optionally keep the top N, drop
		// summary rows, then crosstab or move the label column first. Finally rotate unless it is
		// a row chart. The result is always a TableFilter.
		String[][] gcols = getGroupCols();
		String[] scols = getSummaryCols();
		int[][] gidxs = Util.findColumns(table, gcols);
		int[] sidxs = Util.findColumns(table, scols);
		boolean rowchart = opinfo.isRowMajor();
		TableLens result;

		// make a new table if groups and summaries are specified.
		if(gidxs != null && gidxs.length > 0 && sidxs != null && sidxs.length > 0) {

			// 1) create a sorted table with elements in gidxs as the sort keys.
			TableLens ntable = null;
			// The sort keys are the group columns flattened in group order. The asc and original
			// arrays are filled in that same order through spos.
			int[] srtidxs = flatten(gidxs);

			// group columns?
			if(!isSorted()) {
				SortFilter sfilter = null;
				boolean[] asc = new boolean[srtidxs.length];
				boolean[] original = new boolean[srtidxs.length];
				int spos = 0;

				// create the sort order
				for(int i = 0; i < gcols.length; i++) {

					for(int j = 0; j < gcols[i].length; j++) {
						// The order is looked up per group and applied to every column of that
						// group. With no order, the sort is ascending and not original.
						OrderInfo info = getGroupOrder(gcols[i]);
						asc[spos] = (info == null ? true : info.isAsc());
						original[spos++] = (info == null ? false : 
							info.isOriginal());
					}
				}

				// create the sorting table
				sfilter = new SortFilter(table, srtidxs, asc);
				sfilter.setOriginalSortColumn(original);
				ntable = sfilter;
			}
			else {
				ntable = new DefaultSortedTable(table, srtidxs);
			}

			// create the formulas of the summary columns
			boolean dsum = true;
			Formula[] fs = new Formula[sidxs.length];

			for(int i = 0; i < fs.length; i++) {
				String formula = getFormula(i);

				if(formula != null) {
					// dsum stays true only when every formula is null. Columns without a formula
					// keep a null entry in fs.
					dsum = false;
					fs[i] = Util.createFormula(table, formula);
				}
			}

			// 2) create a group table with sub groups based on keys,
			// only when a formula is specified
			if(!dsum) {
				SummaryFilter sfilter = new SummaryFilter((SortedTable) ntable, srtidxs, sidxs, fs, null);
				result = sfilter;
				int idx = 0;

				for(int i = 0; i < gcols.length; i++) {
					// set group order
					OrderInfo groupOrder = getGroupOrder(gcols[i]);

					for(int j = 0; j < gidxs[i].length; j++) {
						sfilter.setGroupOrder(gidxs[i][j], groupOrder.createSortOrder(table));
					}
				}
			}
			else {
				// With no formula, the sorted table is passed on without summarizing.
				result = ntable;
			}

			// 3) find top N if set
			if(!topn.isBlank()) {
				int tpoidx = Util.findColumn(result, topn.getTopNGroupCol());
				int tgpidx = Util.findColumn(result, topn.getTopNSummaryColName());

				if(tpoidx < 0) {
					ReportLog.print("Top N group column not found: " + 
						topn.getTopNGroupCol());
				}

				if(tgpidx < 0) {
					ReportLog.print("Top N summary column not found: " + 
						topn.getTopNSummaryColName());
				}

				if(tpoidx >= 0 && tgpidx >= 0) {
					// sort the subtotal rows
					result = new SortFilter(result, new int[] {tgpidx}, topn.isTopNReverse());

					// top n
					if(topn.getTopN() < Integer.MAX_VALUE && 
						result.getRowCount() > topn.getTopN() + 
							result.getHeaderRowCount()) {
						result = new SubTableLens(result, 0, -1, 
							topn.getTopN() + result.getHeaderRowCount(), 0);
					}
				}
			}
		}
		// o/w create a new table as a summary table
		else if(sidxs != null && sidxs.length > 0) {
			// With summaries but no groups, only the summary columns are projected.
			result = new SubTableLens(table, null, sidxs);
		}
		else {
			result = table;
		}

		if(result instanceof GroupedTable) {
			// Rows the grouped table marks as summary rows are dropped.
			result = new PureTableFilter((GroupedTable) result);
		}

		// 4) rotate the table if needed. row chart & rotate?
		if(!opinfo.isBlank() && result.getColCount() > 2) {
			int labelIndex = Util.findColumn(result, opinfo.getLabelColumn());
			int datasetLabelIndex = Util.findColumn(result, opinfo.getDatasetLabelColumn());
			int sumIndex = Util.findColumn(result, opinfo.getSummaryColumn());
			
			if(labelIndex >= 0 && datasetLabelIndex >= 0 && sumIndex >= 0) {
				String formulaName = opinfo.getFormula() == null ? "Sum" : opinfo.getFormula();
				Formula formula = Util.createFormula(table, formulaName);			
				result = new CrossTabFilter(result, datasetLabelIndex, labelIndex, sumIndex, formula);
				rowchart = true;
			}
		}
		// column chart && need rotate?
		else if(opinfo.getLabelColumn() != null) {
			// find label column index
			int labelIndex = Util.findColumn(result, opinfo.getLabelColumn());
			
			if(labelIndex >= 0) {
				// the column map used to set the label to be first column
				int[] colmap = new int[result.getColCount()];
				
				for(int i = 0; i < colmap.length; i++) {
					// set the label column to be first column
					if(i == 0) {
						colmap[i] = labelIndex;
					}
					// shift the columns before the label column
					else {
						// Example: with the label at index 2 of 4 columns, colmap is {2, 0, 1, 3}.
						colmap[i] = i <= labelIndex ? (i - 1) : i;
					}
				}
				
				result = new SubTableLens(result, null, colmap) {
					// The moved label column is reported as the single header column.
					public int getHeaderColCount() { return 1; } 
				};
			}
		}
		
		if(!rowchart) {
			result = new RotatedTableLens(result);
		}

		// A lens that is not a filter is wrapped with no row or column selection, so callers
		// always get a TableFilter.
		return !(result instanceof TableFilter) ? 
			new SubTableLens(result, null, null) : (TableFilter) result;
	}

	/**
	 * Get the deep copy of this object.
	 */
	public Object clone() {
		ChartSummaryInfo objinfo = (ChartSummaryInfo) super.clone();
		// The option info is cloned so the copy does not share chart options.
		objinfo.opinfo = (ChartOptionInfo) opinfo.clone();
		return objinfo;
	}

	/**
	 * Get the type of the object info object.
	 * @return summary information type string.
	 */
	public String getType() {
		return type;
	}

	/**
	 * Get a new instance of this class.
	 * @return a new instance of this class.
	 */
	protected DefaultSummaryInfo getCloneObject() {
		return new ChartSummaryInfo();
	}

	private ChartOptionInfo opinfo = new ChartOptionInfo();

	/**
	 * This table removes all summary rows from the original table.
	 */
	class PureTableFilter extends AttributeTableLens {
		/**
		 * The row map is built lazily on first access and dropped whenever the base table is
		 * replaced.
		 */
		public PureTableFilter(GroupedTable table) {
			this.table = table;
			setTable(new Table());
		}

		public void refresh() {
			// The base is refreshed first, so the summary-row flags are current before the map is
			// rebuilt.
			if(table instanceof GroupFilter) {
				((GroupFilter) table).refresh();
			}
			else if(table instanceof TopNFilter) {
				((TopNFilter) table).refresh();
			}

			Vector rowvec = new Vector();

			// rowmap[i] is the base row of the i-th kept row. The scan stops when the base reports
			// no more rows.
			for(int row = 0; table.moreRows(row); row++) {
				if(!table.isSummaryRow(row)) {
					rowvec.addElement(new Integer(row));
				}
			}

			rowmap = new int[rowvec.size()];

			for(int i = 0; i < rowmap.length; i++) {
				rowmap[i] = ((Integer) rowvec.elementAt(i)).intValue();
			}
		}

		public TableLens getTable() {
			return table;
		}

		private void checkInit() {
			if(rowmap == null) {
				refresh();
			}
		}

		class Table extends AbstractTableLens implements TableFilter {
			public TableLens getTable() { return table; }

			public void setTable(TableLens table) {
				PureTableFilter.this.table = (GroupedTable) table;
				rowmap = null;
			}

			public int getBaseRowIndex(int row) { return rowmap[row]; }
			public int getBaseColIndex(int col) { return col; }
			public void refresh() { }
			public void invalidate() { }
			public int getRowCount() { checkInit(); return rowmap.length; }
			public int getColCount() { return table.getColCount(); }
			public int getHeaderRowCount() { return table.getHeaderRowCount(); }
			public int getHeaderColCount() { return table.getHeaderColCount(); }
			public Object getObject(int row, int col) {
				checkInit();
				return table.getObject(rowmap[row], col);
			}
		}

		int[] rowmap = null;
		GroupedTable table;
	}
}
