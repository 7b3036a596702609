package fendato.report.filter;

import fendato.report.TableLens;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Vector;

/**
 * Sorts the detail rows of a grouped table within their groups. Group
 * headers and summaries stay where they are, so the group structure, which
 * is by row position, is that of the grouped table; only the detail rows
 * shown at those positions change.
 */
public class GroupedSortFilter extends AbstractGroupedTable {
   /**
    * Create a sort filter of a grouped table; add the sort columns with
    * setSortInfo.
    */
   public GroupedSortFilter(GroupedTable table) {
      super(table);
      this.gtable = table;
   }

   /**
    * Add a sort column; the first added sorts first.
    * @param col the column.
    * @param asc true for ascending order.
    */
   public void setSortInfo(int col, boolean asc) {
      cols.addElement(Integer.valueOf(col));
      ascs.addElement(Boolean.valueOf(asc));
      invalidate();
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      gtable = (GroupedTable) table;
      invalidate();
   }

   /**
    * Sort again on next access.
    */
   @Override
   public synchronized void invalidate() {
      rowmap = null;
   }

   @Override
   public int getBaseRowIndex(int row) {
      int[] map = getRowMap();
      return row < 0 || row >= map.length ? row : map[row];
   }

   @Override
   protected int getAttributeRow(int r) {
      return getBaseRowIndex(r);
   }

   /**
    * Get a value: a group column cell shows the group at its position, the
    * other cells are those of the sorted row.
    */
   @Override
   public Object getObject(int r, int c) {
      return table.getObject(gtable.getGroupColLevel(c) >= 0 ? r : getBaseRowIndex(r), c);
   }

   /**
    * Get the span of a cell: group column cells span by position.
    */
   @Override
   public Dimension getSpan(int r, int c) {
      return gtable.getGroupColLevel(c) >= 0 ? table.getSpan(r, c) : super.getSpan(r, c);
   }

   @Override
   public void setObject(int r, int c, Object val) {
      table.setObject(getBaseRowIndex(r), c, val);
   }

   /**
    * Get the map from rows of this filter to rows of the grouped table:
    * each run of detail rows of one group is sorted.
    */
   private synchronized int[] getRowMap() {
      if(rowmap != null) {
         return rowmap;
      }

      int n = 0;

      while(table.moreRows(n)) {
         n++;
      }

      int[] map = new int[n];

      for(int i = 0; i < n; i++) {
         map[i] = i;
      }

      int hrows = Math.min(n, table.getHeaderRowCount());
      int start = -1;

      for(int r = hrows; r <= n; r++) {
         boolean detail = r < n && !gtable.isGroupHeaderRow(r) && !gtable.isSummaryRow(r);

         if(detail && start >= 0 && gtable.getGroupFirstRow(r) != gtable.getGroupFirstRow(start)) {
            sortRun(map, start, r);
            start = -1;
         }

         if(detail && start < 0) {
            start = r;
         }
         else if(!detail && start >= 0) {
            sortRun(map, start, r);
            start = -1;
         }
      }

      return rowmap = map;
   }

   /**
    * Sort the rows from start (inclusive) to end (exclusive).
    */
   private void sortRun(int[] map, int start, int end) {
      Integer[] rows = new Integer[end - start];

      for(int i = 0; i < rows.length; i++) {
         rows[i] = Integer.valueOf(start + i);
      }

      Arrays.sort(rows, (a, b) -> {
         for(int k = 0; k < cols.size(); k++) {
            int col = ((Integer) cols.elementAt(k)).intValue();
            int rc = SortFilter.compareValues(table.getObject(a.intValue(), col),
                                              table.getObject(b.intValue(), col));

            if(rc != 0) {
               return ((Boolean) ascs.elementAt(k)).booleanValue() ? rc : -rc;
            }
         }

         return 0;
      });

      for(int i = 0; i < rows.length; i++) {
         map[start + i] = rows[i].intValue();
      }
   }

   @Override
   public int getGroupColCount() {
      return gtable.getGroupColCount();
   }

   @Override
   public int getGroupColumns(int level) {
      return gtable.getGroupColumns(level);
   }

   @Override
   public int getGroupColLevel(int col) {
      return gtable.getGroupColLevel(col);
   }

   @Override
   public int getGroupLevel(int row) {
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
      return gtable.isGroupHeaderCell(row, col);
   }

   @Override
   public boolean isSummaryRow(int row) {
      return gtable.isSummaryRow(row);
   }

   @Override
   public boolean isSummaryCol(int col) {
      return gtable.isSummaryCol(col);
   }

   @Override
   public boolean hasGrandSummary() {
      return gtable.hasGrandSummary();
   }

   @Override
   public Formula getGroupFormula(int col) {
      return gtable.getGroupFormula(col);
   }

   @Override
   public Formula getGrandFormula(int col) {
      return gtable.getGrandFormula(col);
   }

   @Override
   public boolean isShowGroupColumns() {
      return gtable.isShowGroupColumns();
   }

   @Override
   public void setShowGroupColumns(boolean show) {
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
   private Vector cols = new Vector();
   private Vector ascs = new Vector();
   private transient int[] rowmap;
}
