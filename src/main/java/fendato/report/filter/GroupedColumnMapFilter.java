/*
 * Shows a chosen subset and order of a grouped table's columns while keeping its grouping. Each
 * column index here is translated through cols to the grouped table's column before a column-based
 * group query, while row-based queries go to the grouped table with the row unchanged. Settings
 * such as group headers, header style, merging and group column display are read from and written
 * to the grouped table itself, so changing them here changes them for every view of it.
 */
package fendato.report.filter;

/**
 * Keeps and orders the columns of a grouped table, keeping its groups: the
 * group and summary columns are those of the grouped table that are kept.
 */
public class GroupedColumnMapFilter extends ColumnMapFilter implements GroupedTable {
   /**
    * Create a column map of a grouped table.
    * @param table the grouped table.
    * @param cols the column of the grouped table shown in each column.
    */
   public GroupedColumnMapFilter(GroupedTable table, int[] cols) {
      super(table, cols);
      this.gtable = table;
      this.cols = cols;
   }

   @Override
   public int getGroupColCount() {
      return gtable.getGroupColCount();
   }

   /**
    * Get the number of kept columns of a group level.
    */
   @Override
   public int getGroupColumns(int level) {
      // Counts the kept columns whose grouped-table column sits at the level. A level whose
      // columns were all dropped gives 0, and a column kept twice counts twice.
      int n = 0;

      for(int i = 0; i < cols.length; i++) {
         if(gtable.getGroupColLevel(cols[i]) == level) {
            n++;
         }
      }

      return n;
   }

   @Override
   public int getGroupColLevel(int col) {
      // col indexes cols, so it must be 0 to cols.length - 1; an index outside that range throws
      // instead of returning -1.
      return gtable.getGroupColLevel(cols[col]);
   }

   @Override
   public int getGroupLevel(int row) {
      // Row numbers are passed to the grouped table unchanged.
      return gtable.getGroupLevel(row);
   }

   @Override
   public int getSummaryLevel(int row) {
      return gtable.getSummaryLevel(row);
   }

   @Override
   public int[] getAvailableLevels(int row) {
      return gtable.getAvailableLevels(row);
   }

   @Override
   public int getGroupFirstRow(int row) {
      return gtable.getGroupFirstRow(row);
   }

   @Override
   public int getGroupFirstRow(int row, int level) {
      return gtable.getGroupFirstRow(row, level);
   }

   @Override
   public int getGroupLastRow(int row) {
      return gtable.getGroupLastRow(row);
   }

   @Override
   public int getGroupLastRow(int row, int level) {
      return gtable.getGroupLastRow(row, level);
   }

   @Override
   public boolean isGroupHeaderRow(int row) {
      return gtable.isGroupHeaderRow(row);
   }

   @Override
   public boolean isGroupHeaderCell(int row, int col) {
      // Only the column is mapped; the row is passed as is.
      return gtable.isGroupHeaderCell(row, cols[col]);
   }

   @Override
   public boolean isSummaryRow(int row) {
      return gtable.isSummaryRow(row);
   }

   @Override
   public boolean isSummaryCol(int col) {
      return gtable.isSummaryCol(cols[col]);
   }

   @Override
   public boolean hasGrandSummary() {
      return gtable.hasGrandSummary();
   }

   @Override
   public Formula getGroupFormula(int col) {
      // Both copies of a summary column kept twice get what the grouped table gives for that one
      // column.
      return gtable.getGroupFormula(cols[col]);
   }

   @Override
   public Formula getGrandFormula(int col) {
      return gtable.getGrandFormula(cols[col]);
   }

   @Override
   public boolean isShowGroupColumns() {
      return gtable.isShowGroupColumns();
   }

   @Override
   public void setShowGroupColumns(boolean show) {
      // Changes the grouped table, not just this view.
      gtable.setShowGroupColumns(show);
   }

   @Override
   public boolean isAddGroupHeader() {
      return gtable.isAddGroupHeader();
   }

   @Override
   public void setAddGroupHeader(boolean add) {
      gtable.setAddGroupHeader(add);
   }

   @Override
   public int getGroupHeaderStyle() {
      return gtable.getGroupHeaderStyle();
   }

   @Override
   public void setGroupHeaderStyle(int style) {
      gtable.setGroupHeaderStyle(style);
   }

   @Override
   public boolean isMergeGroupCells() {
      return gtable.isMergeGroupCells();
   }

   @Override
   public void setMergeGroupCells(boolean merge) {
      gtable.setMergeGroupCells(merge);
   }

   private GroupedTable gtable;
   private int[] cols;
}
