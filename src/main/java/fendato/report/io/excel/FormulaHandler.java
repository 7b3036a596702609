package fendato.report.io.excel;

import fendato.report.TableDataDescriptor;
import fendato.report.TableFilter;
import fendato.report.TableLens;
import fendato.report.filter.CountFormula;
import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;
import fendato.report.filter.GroupedTable;
import fendato.report.filter.PercentageFormula;
import fendato.report.filter.SumFormula;
import fendato.report.filter.TableSummaryFilter;
import fendato.util.SparseMatrix;

/**
 * <br>
 * Description: Handles determining summary cells in a <code>TableFilter</code>
 * and determining if they are supported in Excel. It also handles determining
 * the scope of the summary cells in the <code>TableFilter</code>
 * 
 */
public class FormulaHandler {
	private TableLens table;

	/**
	 * Summary cells are resolved once, in the constructor; later changes to the table are not
	 * seen.
	 */
	public FormulaHandler(TableLens table) {
		this.table = table;
		prepare();
	}

	/**
	 * <br>
	 * Determine if the cell at the specified row and column is a summary cell.
	 * 
	 * @param row
	 *            row index.
	 * @param col
	 *            column index.
	 */
	public boolean isSummaryCell(int row, int col) {
		// A cell counts as a summary cell only when both a formula and a scope were stored for it.
		if (!formulaMatrix.get(row, col).equals(SparseMatrix.NULL)
				&& !scopeMatrix.get(row, col).equals(SparseMatrix.NULL)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * <br>
	 * Gets the formula for the specified row and column.
	 * 
	 * @param row
	 *            row index.
	 * @param col
	 *            column index.
	 * @return formula if the cell is a summary cell and the formula is
	 *         supported in Excel, <code>SparseMatrix.NULL</code> otherwise.
	 */
	public Object getFormula(int row, int col) {
		return formulaMatrix.get(row, col);
	}

	/**
	 * <br>
	 * Gets the scope for the specified row and column.
	 * 
	 * @param row
	 *            row index.
	 * @param col
	 *            column index.
	 * @return formula scope if the cell is a summary cell and the formula is
	 *         supported in Excel, <code>SparseMatrix.NULL</code> otherwise.
	 */
	public Object getScope(int row, int col) {
		return scopeMatrix.get(row, col);
	}

	/**
	 * <br>
	 * Prepares the formulas and scopes. It checks for a <code>TableFilter</code>
	 * and validates the summary cells against the supported formulas in Excel.
	 * 
	 */
	private void prepare() {
		// Without a table filter nothing is stored and every lookup returns SparseMatrix.NULL.
		TableFilter filter = (TableFilter) ExcelUtil.getTableFilter(table);
		if (filter != null) {
			TableDataDescriptor descriptor = filter.getDescriptor();

			// start at row 1 to exclude the header row
			int row = 1;
			// Rows are scanned top to bottom, and this order is required: a group or grand total
			// reads the scopes of lower-level summary rows above it, which must already be stored.
			while (filter.moreRows(row)) {
				int rowType = descriptor.getRowDataPath(row).getType();
				// 4096: group summary row, 1024: grand total row
				if (rowType == 4096 || rowType == 1024) {
					for (int col = 0; col < filter.getColCount(); col++) {
						if (filter instanceof GroupedTable) {
							prepareGroup((GroupedTable) filter, row, col, rowType);
						} else if (filter instanceof TableSummaryFilter) {
							prepareTableSummary((TableSummaryFilter) filter, row,
									col);
						}
					}
				}
				row++;
			}
		}
	}

	/**
	 * <br>
	 * Makes sure the grouped table is supported by Excel.
	 * 
	 * @param groupedTable
	 *            the grouped table.
	 * @param row
	 *            row index.
	 * @param col
	 *            column index.
	 * @param summaryType
	 *            the group summary type.
	 */
	private void prepareGroup(GroupedTable groupedTable, int row, int col,
			int summaryType) {
		if (groupedTable.isSummaryCol(col)) {
			if (summaryType == 4096) {
				Formula formula = groupedTable.getGroupFormula(col);

				// Formula2 and percentage formulas are skipped, so such cells stay plain values.
				if (formula != null && !(formula instanceof Formula2)
						&& isSupportedFormula(formula.getName()) && !isPercentage(formula)) {

					int firstRow = groupedTable.getGroupFirstRow(row);
					int lastRow = groupedTable.getGroupLastRow(row);

					// The range stops one row before lastRow, so a group needs at least one row
					// from firstRow up to lastRow.
					if (firstRow < 0 || lastRow <= firstRow) {
						return;
					}

					FormulaScope scope = new FormulaScope();
					int summaryLevel = groupedTable.getSummaryLevel(row);
					scope.setOriginalRow(row);
					scope.setLevel(summaryLevel);

					// Above the innermost grouping level, the scope is built from summary cells of
					// the next level down inside this group rather than from detail rows.
					if (summaryLevel < (groupedTable.getGroupColCount() - 1)) {
						for (int i = firstRow; i < lastRow; i++) {
							Object obj = scopeMatrix.get(i, col);
							if (obj instanceof FormulaScope) {
								FormulaScope temp = (FormulaScope) obj;
								if (temp.getLevel() == summaryLevel + 1) {
									// An aggregatable formula refers to each child summary cell as
									// a one-row range, so a total of subtotals is computed. Other
									// formulas copy the child's detail ranges so they see the raw
									// rows.
									if (isAggregatableFormula(formula)) {
										scope.setScope(i, i);
										// Count becomes Sum here, since counts of subgroups must
										// be added; the replaced formula is the one stored.
										formula = getAggregateFormula(formula);
									} else {
										scope.addScope((FormulaScope) obj);
									}
								}
							}
						}
					}

					// No child summaries were found, so the group's own detail rows are used.
					if (scope.size() == 0) {
						lastRow--;
						scope.setScope(firstRow, lastRow);
					}

					formulaMatrix.set(row, col, formula);
					scopeMatrix.set(row, col, scope);
				}
			} else if (summaryType == 1024) {
				Formula formula = groupedTable.getGrandFormula(col);

				// Together with isSupportedFormula, only Sum, Max, Min and Product pass this test.
				if (formula != null && !(formula instanceof Formula2)
						&& isSupportedFormula(formula.getName())
						&& isSupportedGrandTotalFormula(formula.getName())
						&& !isPercentage(formula)) {

					FormulaScope scope = new FormulaScope();

					for (int i = 0; i < row; i++) {
						Object obj = scopeMatrix.get(i, col);
						if (obj instanceof FormulaScope) {
							FormulaScope temp = (FormulaScope) obj;
							// Only level 0 group summaries feed the grand total.
							if (temp.getLevel() == 0) {
								if (isAggregatableFormula(formula)) {
									scope.setScope(i, i);
									formula = getAggregateFormula(formula);
								} else {
									scope.addScope((FormulaScope) obj);
								}
							}
						}
					}

					if (scope.size() == 0) {
						// Without level 0 summaries, the grand total covers every row from the end
						// of the header down to the row above it.
						scope.setScope(groupedTable.getHeaderRowCount(), row - 1);
					}

					formulaMatrix.set(row, col, formula);
					scope.setOriginalRow(row);
					scopeMatrix.set(row, col, scope);
				}
			}
		}
	}

	/**
	 * <br>
	 * Makes sure the table summary is support by Excel.
	 * 
	 * @param tableSummary
	 *            the table summary.
	 * @param row
	 *            row index.
	 * @param col
	 *            column index.
	 */
	private void prepareTableSummary(TableSummaryFilter tableSummary, int row, int col) {
		if (tableSummary.isSummaryCol(col)) {
			Formula formula = tableSummary.getGrandFormula(col);

			if (formula != null) {
				if (isSupportedFormula(formula.getName())) {
					formulaMatrix.set(row, col, formula);

					int firstRow = tableSummary.getHeaderRowCount();
					int lastRow = tableSummary.getRowCount() - 2;

					FormulaScope scope = new FormulaScope();
					scope.setOriginalRow(row);
					scope.setScope(firstRow, lastRow);

					scopeMatrix.set(row, col, scope);
				}
			}
		}
	}

	/**
	 * <br>
	 * Checks if the formula is supported in Excel.
	 * 
	 * @param name
	 *            formula name.
	 * @return <code>true</code> if the formula is suppored, <code>false</code>
	 *         otherwise.
	 */
	private boolean isSupportedFormula(String name) {
		// Any name not excluded here is treated as supported.
		return !name.equals("none")
				&& !name.equals("NthMostFrequent")
				&& !name.equals("WeightedAverage")
				&& !name.equals("Concat")
				&& !name.equals("Mode")
				&& !name.equals("DistinctCount")
				&& !name.equals("PopulationVariance")
				&& !name.equals("PopulationStandardDeviation");
	}

	/**
	 * <br>
	 * Check if the grand total formula is supported in Excel.
	 * 
	 * @param name
	 *            formula name.
	 * @return <code>true</code> if the formula is supported, <code>false</code>
	 *         otherwise.
	 */
	private boolean isSupportedGrandTotalFormula(String name) {
		return name.equals("none") || name.equals("Sum")
				|| name.equals("Max") || name.equals("Min")
				|| name.equals("Concat") || name.equals("Product");
	}

	/**
	 * <br>
	 * Check if the specified formula is a percentage formula.
	 * 
	 * @return <code>true</code> if it is a percentage formula,
	 *         <code>false</code> otherwise.
	 */
	private boolean isPercentage(Formula formula) {
		if (formula instanceof PercentageFormula) {
			PercentageFormula pf = (PercentageFormula) formula;
			if (pf.getPercentageType() > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * <br>
	 * Check if the specified formula is aggregatable. A formula is
	 * aggregatable if it can be further summarized at a higher subtotal level.
	 * 
	 * @param formula
	 *            formula to test for aggregatability.
	 * @return <code>true</code> if the formula is aggregatable,
	 *         <code>false</code> otherwise.
	 */
	private boolean isAggregatableFormula(Formula formula) {
		String name = formula.getName();
		return name.equals("Count") || name.equals("Max") || name.equals("Min")
				|| name.equals("Product") || name.equals("Sum") || name.equals("Concat");
	}

	/**
	 * <br>
	 * Returns the native Excel formula counterpart of an aggregatable formula.
	 * 
	 * @param formula
	 *            the formula whose aggregate formula is retrieved.
	 * @return the aggregate formula.
	 */
	private Formula getAggregateFormula(Formula formula) {
		// Count here is just the interface: must change formula to sum
		// as that is the appropriate formula for Excel to aggregate its
		// values on higher levels
		if (formula instanceof CountFormula) {
			SumFormula f = new SumFormula();
			f.setPercentageType(((CountFormula) formula).getPercentageType());
			return f;
		}
		return formula;
	}


    /**
     * Both matrices are indexed by table row and column; entries are written only by prepare.
     */
    private transient SparseMatrix formulaMatrix = new SparseMatrix();
    private transient SparseMatrix scopeMatrix = new SparseMatrix();
}
