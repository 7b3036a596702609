package fendato.report.filter;

import fendato.report.TableLens;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Vector;

/**
 * Keeps the top (or bottom) N groups of a level of a grouped table, ranked
 * by the value of a summary column in their summary rows, inside each group
 * of the level above. The kept groups come out in their ranked order; the
 * other rows (headers, outer group headers and summaries) stay in place.
 * Groups past the first N are left out.
 */
public class TopNFilter extends AbstractGroupedTable {
   /**
    * Create a top N filter over a grouped table.
    */
   public TopNFilter(GroupedTable table) {
      super(table);
   }

   /**
    * Set the top N of a group level.
    * @param level the group level.
    * @param n the number of groups to keep.
    * @param sumcols the summary columns to rank by (the first is used).
    * @param top true to keep the largest values, false the smallest.
    * @param others true to also keep the other groups as a rest; they are
    * left out here.
    */
   public void setTopNInfo(int level, int n, int[] sumcols, boolean top, boolean others) {
      this.level = level;
      this.n = n;
      this.sumcol = sumcols == null || sumcols.length == 0 ? -1 : sumcols[0];
      this.top = top;
      invalidate();
   }

   /**
    * Filter again on next access.
    */
   public void refresh() {
      invalidate();
   }

   @Override
   public synchronized void invalidate() {
      map = null;
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   /**
    * Set the group levels after which a page breaks.
    */
   public void setPageBreakLevels(BitSet levels) {
      this.breaks = levels;
   }

   /**
    * Get the group levels after which a page breaks.
    */
   public BitSet getPageBreakLevels() {
      return breaks == null ? new BitSet() : breaks;
   }

   /**
    * Set if the cells of a group value are merged.
    */
   public void setMergeGroupCells(boolean merge) {
      this.merge = merge;
   }

   /**
    * Check if the cells of a group value are merged.
    */
   public boolean isMergeGroupCells() {
      return merge;
   }

   private synchronized int[] getMap() {
      if(map != null) {
         return map;
      }

      GroupedTable gtable = (GroupedTable) table;
      Vector rows = new Vector();
      Vector groups = new Vector(); // int[] {first, last}
      int r = 0;

      for(; gtable.moreRows(r); r++) {
         int first = sumcol < 0 || level < 0 ? -1 : gtable.getGroupFirstRow(r, level);

         if(first < 0 || gtable.isSummaryRow(r) && gtable.getSummaryLevel(r) >= 0 &&
            gtable.getSummaryLevel(r) < level)
         {
            flush(gtable, groups, rows);
            rows.addElement(Integer.valueOf(r));
            continue;
         }

         int last = gtable.getGroupLastRow(r, level);
         groups.addElement(new int[] {first, last});
         r = last;
      }

      flush(gtable, groups, rows);
      int[] arr = new int[rows.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) rows.elementAt(i)).intValue();
      }

      return map = arr;
   }

   /**
    * Rank the collected groups, add the rows of the first N, and clear the
    * collection.
    */
   private void flush(GroupedTable gtable, Vector groups, Vector rows) {
      if(groups.size() == 0) {
         return;
      }

      int[][] arr = new int[groups.size()][];
      groups.copyInto(arr);
      Arrays.sort(arr, (a, b) -> {
         int rc = SortFilter.compareValues(value(gtable, a), value(gtable, b));
         return top ? -rc : rc;
      });

      for(int i = 0; i < Math.min(n, arr.length); i++) {
         for(int k = arr[i][0]; k <= arr[i][1]; k++) {
            rows.addElement(Integer.valueOf(k));
         }
      }

      groups.removeAllElements();
   }

   /**
    * The value of a group: the summary column in its summary row.
    */
   private Object value(GroupedTable gtable, int[] group) {
      int last = group[1];
      return gtable.isSummaryRow(last) ? gtable.getObject(last, sumcol) : null;
   }

   @Override
   public int getBaseRowIndex(int row) {
      return getMap()[row];
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : getBaseRowIndex(r);
   }

   @Override
   public boolean moreRows(int row) {
      return row < getMap().length;
   }

   @Override
   public int getRowCount() {
      return getMap().length;
   }

   @Override
   public Object getObject(int r, int c) {
      return table.getObject(getBaseRowIndex(r), c);
   }

   private GroupedTable getGroupedTable() {
      return (GroupedTable) table;
   }

   /**
    * Get the first (or last) row of the group of a row at a level: the
    * rows around it whose base rows are in the same group.
    */
   private int groupEnd(int row, int level, int step) {
      GroupedTable gtable = getGroupedTable();
      int[] map = getMap();
      int first = level < 0 ? -1 : gtable.getGroupFirstRow(map[row], level);

      if(first < 0) {
         return -1;
      }

      int r = row;

      while(r + step >= 0 && r + step < map.length &&
            gtable.getGroupFirstRow(map[r + step], level) == first)
      {
         r += step;
      }

      return r;
   }

   private int innermost(int row) {
      int[] levels = getAvailableLevels(row);
      return levels.length == 0 ? -1 : levels[levels.length - 1];
   }

   @Override
   public int getGroupFirstRow(int row, int level) {
      return groupEnd(row, level, -1);
   }

   @Override
   public int getGroupFirstRow(int row) {
      return getGroupFirstRow(row, innermost(row));
   }

   @Override
   public int getGroupLastRow(int row, int level) {
      return groupEnd(row, level, 1);
   }

   @Override
   public int getGroupLastRow(int row) {
      return getGroupLastRow(row, innermost(row));
   }

   @Override
   public int[] getAvailableLevels(int row) {
      return getGroupedTable().getAvailableLevels(getBaseRowIndex(row));
   }

   @Override
   public int getGroupLevel(int row) {
      return getGroupedTable().getGroupLevel(getBaseRowIndex(row));
   }

   @Override
   public int getSummaryLevel(int row) {
      return getGroupedTable().getSummaryLevel(getBaseRowIndex(row));
   }

   @Override
   public boolean isGroupHeaderRow(int row) {
      return getGroupedTable().isGroupHeaderRow(getBaseRowIndex(row));
   }

   @Override
   public boolean isGroupHeaderCell(int row, int col) {
      return getGroupedTable().isGroupHeaderCell(getBaseRowIndex(row), col);
   }

   @Override
   public boolean isSummaryRow(int row) {
      return getGroupedTable().isSummaryRow(getBaseRowIndex(row));
   }

   @Override
   public int getGroupColCount() {
      return getGroupedTable().getGroupColCount();
   }

   @Override
   public int getGroupColumns(int level) {
      return getGroupedTable().getGroupColumns(level);
   }

   @Override
   public int getGroupColLevel(int col) {
      return getGroupedTable().getGroupColLevel(col);
   }

   @Override
   public boolean isSummaryCol(int col) {
      return getGroupedTable().isSummaryCol(col);
   }

   @Override
   public boolean hasGrandSummary() {
      return getGroupedTable().hasGrandSummary();
   }

   @Override
   public Formula getGroupFormula(int col) {
      return getGroupedTable().getGroupFormula(col);
   }

   @Override
   public Formula getGrandFormula(int col) {
      return getGroupedTable().getGrandFormula(col);
   }

   @Override
   public boolean isShowGroupColumns() {
      return getGroupedTable().isShowGroupColumns();
   }

   @Override
   public void setShowGroupColumns(boolean show) {
      getGroupedTable().setShowGroupColumns(show);
   }

   @Override
   public boolean isAddGroupHeader() {
      return getGroupedTable().isAddGroupHeader();
   }

   @Override
   public void setAddGroupHeader(boolean add) {
      getGroupedTable().setAddGroupHeader(add);
   }

   @Override
   public int getGroupHeaderStyle() {
      return getGroupedTable().getGroupHeaderStyle();
   }

   @Override
   public void setGroupHeaderStyle(int style) {
      getGroupedTable().setGroupHeaderStyle(style);
   }

   private int level = -1;
   private int n = Integer.MAX_VALUE;
   private int sumcol = -1;
   private boolean top = true;
   private boolean merge;
   private BitSet breaks;
   private transient int[] map;
}
