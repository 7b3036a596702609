package fendato.report.filter;

import fendato.report.TableFilter;

/**
 * A table whose rows are grouped on group columns, with optional group
 * header rows, summary rows after each group and a grand summary row.
 * Group levels count from 0, the outermost group.
 */
public interface GroupedTable extends TableFilter {
   /**
    * Group header in rows of its own.
    */
   public static final int GROUP_HEADER_ROWS = 1;
   /**
    * Group header in place: the group value shows on the first row of its
    * group only.
    */
   public static final int GROUP_HEADER_IN_PLACE = 2;

   /**
    * Get the number of group levels.
    */
   public int getGroupColCount();

   /**
    * Get the number of columns of a group level.
    */
   public int getGroupColumns(int level);

   /**
    * Get the group level of a column, -1 if it is not a group column.
    */
   public int getGroupColLevel(int col);

   /**
    * Get the group level of a group header row, or of the innermost group
    * starting at a row; -1 if no group starts at the row.
    */
   public int getGroupLevel(int row);

   /**
    * Get the summary level of a summary row: the group level, -1 for the
    * grand summary and for other rows.
    */
   public int getSummaryLevel(int row);

   /**
    * Get the levels of the groups a row belongs to.
    */
   public int[] getAvailableLevels(int row);

   /**
    * Get the first row of the innermost group of a row.
    */
   public int getGroupFirstRow(int row);

   /**
    * Get the first row of the group of a level that contains a row, -1 if
    * the row is in no group.
    */
   public int getGroupFirstRow(int row, int level);

   /**
    * Get the last row (the summary row, if any) of the innermost group of a
    * row.
    */
   public int getGroupLastRow(int row);

   /**
    * Get the last row (the summary row, if any) of the group of a level that
    * contains a row, -1 if the row is in no group.
    */
   public int getGroupLastRow(int row, int level);

   /**
    * Check if a row is a group header row.
    */
   public boolean isGroupHeaderRow(int row);

   /**
    * Check if a cell shows a group value as a group header.
    */
   public boolean isGroupHeaderCell(int row, int col);

   /**
    * Check if a row is a summary row (group or grand).
    */
   public boolean isSummaryRow(int row);

   /**
    * Check if a column is summarized.
    */
   public boolean isSummaryCol(int col);

   /**
    * Check if there is a grand summary row.
    */
   public boolean hasGrandSummary();

   /**
    * Get the group formula of a column, null if none.
    */
   public Formula getGroupFormula(int col);

   /**
    * Get the grand total formula of a column, null if none.
    */
   public Formula getGrandFormula(int col);

   /**
    * Check if group columns show their values in detail rows.
    */
   public boolean isShowGroupColumns();

   /**
    * Set if group columns show their values in detail rows.
    */
   public void setShowGroupColumns(boolean show);

   /**
    * Check if group header rows are added.
    */
   public boolean isAddGroupHeader();

   /**
    * Set if group header rows are added.
    */
   public void setAddGroupHeader(boolean add);

   /**
    * Get the group header style, GROUP_HEADER_ROWS or GROUP_HEADER_IN_PLACE.
    */
   public int getGroupHeaderStyle();

   /**
    * Set the group header style.
    */
   public void setGroupHeaderStyle(int style);

   /**
    * Check if the cells of a group value are merged into one cell.
    */
   public boolean isMergeGroupCells();

   /**
    * Set if the cells of a group value are merged into one cell.
    */
   public void setMergeGroupCells(boolean merge);
}
