package fendato.report.filter;

import fendato.report.TableLens;

import java.awt.Dimension;
import java.util.BitSet;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Groups the rows of a sorted table on its group columns. Each group can
 * get a group header row and a summary row with the results of the formulas
 * of the summary columns; a grand summary row closes the table. Header and
 * trailer rows of the table stay at the top and the bottom.
 */
public class GroupFilter extends AbstractGroupedTable {
   /**
    * Group on the sort columns of a sorted table, one level per column,
    * without summaries.
    */
   public GroupFilter(SortedTable table) {
      this(table, levels(table.getSortCols()), new int[0], null, null);
   }

   /**
    * Group a sorted table.
    * @param table the sorted table.
    * @param groups the columns of each group level, outermost first.
    * @param sums the summary columns.
    * @param formulas the formula of each summary column, null for no group
    * summaries.
    * @param grand the grand total formula of each summary column, null for
    * no grand summary.
    */
   public GroupFilter(SortedTable table, int[][] groups, int[] sums,
                      Formula[] formulas, Formula[] grand) {
      super(table);
      this.groups = groups;
      this.sums = sums == null ? new int[0] : sums;
      this.formulas = formulas;
      this.grand = grand;
      this.grandSummary = grand != null;
      this.summarize = new boolean[groups.length];

      for(int i = 0; i < summarize.length; i++) {
         summarize[i] = true;
      }
   }

   private static int[][] levels(int[] cols) {
      int[][] groups = new int[cols.length][];

      for(int i = 0; i < cols.length; i++) {
         groups[i] = new int[] {cols[i]};
      }

      return groups;
   }

   @Override
   public void setTable(TableLens table) {
      super.setTable(table);
      invalidate();
   }

   /**
    * Group again on next access.
    */
   @Override
   public synchronized void invalidate() {
      rows = null;
   }

   /**
    * Group again.
    */
   public void refresh() {
      invalidate();
   }

   /**
    * Set if the formulas give a default result when a group has no value.
    */
   public void setDefaultResult(boolean def) {
      setDefaultResult(formulas, def);
      setDefaultResult(grand, def);
      invalidate();
   }

   private static void setDefaultResult(Formula[] fs, boolean def) {
      for(int i = 0; fs != null && i < fs.length; i++) {
         if(fs[i] != null) {
            fs[i].setDefaultResult(def);
         }
      }
   }

   /**
    * Set if a group level gets summary rows.
    */
   public void setSummarize(int level, boolean sum) {
      summarize[level] = sum;
      invalidate();
   }

   /**
    * Hide (or show) the summary rows of the groups, the grand summary
    * stays.
    */
   public void setSubTotalHidden(boolean hidden) {
      this.subHidden = hidden;
      invalidate();
   }

   /**
    * Set if the grand summary row is added (it needs grand formulas).
    */
   public void setGrandSummary(boolean grandSummary) {
      this.grandSummary = grandSummary && grand != null;
      invalidate();
   }

   @Override
   public boolean hasGrandSummary() {
      return grandSummary;
   }

   /**
    * Set the label of the grand summary row.
    */
   public void setGrandLabel(String label) {
      this.grandLabel = label;
   }

   /**
    * Get the label of the grand summary row.
    */
   public String getGrandLabel() {
      return grandLabel;
   }

   /**
    * Set the label of the group summary rows.
    */
   public void setSummaryLabel(String label) {
      this.sumLabel = label;
   }

   /**
    * Get the label of the group summary rows.
    */
   public String getSummaryLabel() {
      return sumLabel;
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
    * Set if a page breaks after a section.
    */
   public void setBreakAfterSection(boolean brk) {
      this.breakSection = brk;
   }

   /**
    * Check if a page breaks after a section.
    */
   public boolean isBreakAfterSection() {
      return breakSection;
   }

   @Override
   public boolean isShowGroupColumns() {
      return showGroupCols;
   }

   @Override
   public void setShowGroupColumns(boolean show) {
      this.showGroupCols = show;
   }

   @Override
   public boolean isAddGroupHeader() {
      return addHeader;
   }

   @Override
   public void setAddGroupHeader(boolean add) {
      this.addHeader = add;
      invalidate();
   }

   @Override
   public int getGroupHeaderStyle() {
      return headerStyle;
   }

   @Override
   public void setGroupHeaderStyle(int style) {
      this.headerStyle = style;
      invalidate();
   }

   @Override
   public boolean isMergeGroupCells() {
      return merge;
   }

   @Override
   public void setMergeGroupCells(boolean merge) {
      this.merge = merge;
   }

   @Override
   public int getGroupColCount() {
      return groups.length;
   }

   @Override
   public int getGroupColumns(int level) {
      return groups[level].length;
   }

   @Override
   public int getGroupColLevel(int col) {
      for(int i = 0; i < groups.length; i++) {
         for(int j = 0; j < groups[i].length; j++) {
            if(groups[i][j] == col) {
               return i;
            }
         }
      }

      return -1;
   }

   @Override
   public boolean isSummaryCol(int col) {
      return sumIndex(col) >= 0;
   }

   private int sumIndex(int col) {
      for(int i = 0; i < sums.length; i++) {
         if(sums[i] == col) {
            return i;
         }
      }

      return -1;
   }

   @Override
   public Formula getGroupFormula(int col) {
      int idx = sumIndex(col);
      return idx < 0 || formulas == null ? null : formulas[idx];
   }

   @Override
   public Formula getGrandFormula(int col) {
      int idx = sumIndex(col);
      return idx < 0 || grand == null ? null : grand[idx];
   }

   @Override
   public int getRowCount() {
      return getRows().length;
   }

   @Override
   public boolean moreRows(int row) {
      return row < getRows().length;
   }

   @Override
   public int getTrailerRowCount() {
      return table.getTrailerRowCount() + (grandSummary ? 1 : 0);
   }

   @Override
   public int getBaseRowIndex(int row) {
      Row info = getRows()[row];
      return info.type == DETAIL || info.type == HEADER || info.type == TRAILER ?
         info.base : -1;
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : getRows()[r].base;
   }

   @Override
   public boolean isGroupHeaderRow(int row) {
      return getRows()[row].type == GROUP_HEADER;
   }

   @Override
   public boolean isSummaryRow(int row) {
      int type = getRows()[row].type;
      return type == SUMMARY || type == GRAND;
   }

   @Override
   public int getSummaryLevel(int row) {
      Row info = getRows()[row];
      return info.type == SUMMARY ? info.level : -1;
   }

   @Override
   public int getGroupLevel(int row) {
      Row info = getRows()[row];

      if(info.type == GROUP_HEADER) {
         return info.level;
      }

      if(info.type == DETAIL) {
         for(int i = 0; i < groups.length; i++) {
            if(info.first[i] >= 0 && firstDetail(info.first[i], i) == row) {
               return i;
            }
         }
      }

      return -1;
   }

   @Override
   public int[] getAvailableLevels(int row) {
      Row info = getRows()[row];
      Vector levels = new Vector();

      for(int i = 0; info.first != null && i < groups.length; i++) {
         if(info.first[i] >= 0) {
            levels.addElement(Integer.valueOf(i));
         }
      }

      int[] arr = new int[levels.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) levels.elementAt(i)).intValue();
      }

      return arr;
   }

   @Override
   public int getGroupFirstRow(int row) {
      return getGroupFirstRow(row, innermost(row));
   }

   @Override
   public int getGroupFirstRow(int row, int level) {
      Row info = getRows()[row];
      return level < 0 || info.first == null ? -1 : info.first[level];
   }

   @Override
   public int getGroupLastRow(int row) {
      return getGroupLastRow(row, innermost(row));
   }

   @Override
   public int getGroupLastRow(int row, int level) {
      Row info = getRows()[row];
      return level < 0 || info.first == null ? -1 : info.last[level];
   }

   private int innermost(int row) {
      int[] levels = getAvailableLevels(row);
      return levels.length == 0 ? -1 : levels[levels.length - 1];
   }

   @Override
   public boolean isGroupHeaderCell(int row, int col) {
      Row info = getRows()[row];
      int level = getGroupColLevel(col);

      if(level < 0) {
         return false;
      }

      if(info.type == GROUP_HEADER) {
         return level == info.level;
      }

      return info.type == DETAIL && headerStyle == GROUP_HEADER_IN_PLACE &&
         info.first[level] >= 0 && row == firstDetail(info.first[level], level);
   }

   /**
    * Get the first detail row of a group starting at a row.
    */
   private int firstDetail(int first, int level) {
      Row[] rows = getRows();

      while(first < rows.length && rows[first].type == GROUP_HEADER) {
         first++;
      }

      return first;
   }

   @Override
   public Object getObject(int r, int c) {
      Row info = getRows()[r];
      int level = getGroupColLevel(c);

      switch(info.type) {
      case HEADER:
      case TRAILER:
         return table.getObject(info.base, c);
      case GROUP_HEADER:
         return level == info.level ? table.getObject(info.base, c) : null;
      case DETAIL:
         if(level >= 0) {
            if(headerStyle == GROUP_HEADER_IN_PLACE) {
               return r == firstDetail(info.first[level], level) ?
                  table.getObject(info.base, c) : null;
            }

            return showGroupCols ? table.getObject(info.base, c) : null;
         }

         return table.getObject(info.base, c);
      case SUMMARY:
         if(isSummaryCol(c)) {
            return info.values[sumIndex(c)];
         }
         else if(level >= 0 && level <= info.level) {
            return table.getObject(info.base, c);
         }

         return c == labelCol() ? sumLabel : null;
      case GRAND:
         if(isSummaryCol(c)) {
            return info.values[sumIndex(c)];
         }

         return c == labelCol() ? grandLabel : null;
      }

      return null;
   }

   /**
    * The column of the summary labels: the first column that is neither a
    * group nor a summary column, else column 0 if it is no summary column.
    */
   private int labelCol() {
      for(int c = 0; c < getColCount(); c++) {
         if(getGroupColLevel(c) < 0 && !isSummaryCol(c)) {
            return c;
         }
      }

      return isSummaryCol(0) ? -1 : 0;
   }

   /**
    * With merged group cells, the group value cell spans the detail rows of
    * its group.
    */
   @Override
   public Dimension getSpan(int r, int c) {
      if(merge) {
         Row info = getRows()[r];
         int level = getGroupColLevel(c);

         if(info.type == DETAIL && level >= 0 &&
            r == firstDetail(info.first[level], level))
         {
            int last = info.last[level];
            Row[] rows = getRows();

            while(last > r && rows[last].type != DETAIL) {
               last--;
            }

            return last > r ? new Dimension(1, last - r + 1) : null;
         }
      }

      return super.getSpan(r, c);
   }

   /**
    * Get the rows, grouping the table on first use.
    */
   private synchronized Row[] getRows() {
      if(rows != null) {
         return rows;
      }

      int n = 0;

      while(table.moreRows(n)) {
         n++;
      }

      int hrows = Math.min(n, table.getHeaderRowCount());
      int trows = Math.min(n - hrows, table.getTrailerRowCount());
      Vector list = new Vector();

      for(int i = 0; i < hrows; i++) {
         list.addElement(new Row(HEADER, i, -1, groups.length));
      }

      allFrom = hrows;
      allTo = n - trows;
      group(list, 0, hrows, n - trows, hrows, n - trows);

      if(grandSummary) {
         Row row = new Row(GRAND, Math.max(hrows, n - trows - 1), -1, groups.length);
         row.values = summarize(grand, hrows, n - trows, hrows, n - trows,
                                hrows, n - trows);
         list.addElement(row);
      }

      for(int i = n - trows; i < n; i++) {
         list.addElement(new Row(TRAILER, i, -1, groups.length));
      }

      Row[] arr = new Row[list.size()];
      list.copyInto(arr);
      return rows = arr;
   }

   /**
    * Group the base rows [from, to) at a level; they are in one group of the
    * levels above, which spans [pfrom, pto).
    */
   private void group(Vector list, int level, int from, int to, int pfrom, int pto) {
      if(level == groups.length) {
         for(int i = from; i < to; i++) {
            Row row = new Row(DETAIL, i, -1, groups.length);
            list.addElement(row);
         }

         return;
      }

      int s = from;

      while(s < to) {
         int e = s + 1;

         while(e < to && sameGroup(s, e, level)) {
            e++;
         }

         int start = list.size();

         if(addHeader && headerStyle == GROUP_HEADER_ROWS) {
            Row row = new Row(GROUP_HEADER, s, level, groups.length);
            list.addElement(row);
         }

         group(list, level + 1, s, e, s, e);

         if(formulas != null && summarize[level] && !subHidden) {
            Row row = new Row(SUMMARY, s, level, groups.length);
            row.values = summarize(formulas, s, e, pfrom, pto, allFrom, allTo);
            list.addElement(row);
         }

         int end = list.size() - 1;

         for(int i = start; i <= end; i++) {
            Row row = (Row) list.elementAt(i);

            row.first[level] = start;
            row.last[level] = end;
         }

         s = e;
      }

   }

   /**
    * Set the order of the columns of a group: values the order puts in one
    * range or named group are one group.
    */
   public void setGroupOrder(int[] cols, SortOrder order) {
      if(orders == null) {
         orders = new Hashtable();
      }

      for(int i = 0; i < cols.length; i++) {
         if(order == null) {
            orders.remove(Integer.valueOf(cols[i]));
         }
         else {
            orders.put(Integer.valueOf(cols[i]), order);
         }
      }

      invalidate();
   }

   /**
    * Check if two base rows are in the same group at a level: their values
    * of the group columns of this and the outer levels are equal.
    */
   private boolean sameGroup(int r1, int r2, int level) {
      SortedTable stable = (SortedTable) table;

      for(int i = 0; i <= level; i++) {
         for(int j = 0; j < groups[i].length; j++) {
            int col = groups[i][j];
            Object v1 = table.getObject(r1, col);
            Object v2 = table.getObject(r2, col);
            SortOrder order = orders == null ? null :
               (SortOrder) orders.get(Integer.valueOf(col));
            int rc = order != null ? order.compare(v1, v2) :
               stable.getComparer(col) != null ?
               stable.getComparer(col).compare(v1, v2) :
               SortFilter.compareValues(v1, v2);

            if(rc != 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Compute the formulas of the summary columns over the base rows
    * [from, to). A percentage formula is divided by the result over the
    * enclosing group [pfrom, pto) or over all rows [afrom, ato).
    */
   private Object[] summarize(Formula[] fs, int from, int to, int pfrom, int pto,
                              int afrom, int ato) {
      Object[] vals = new Object[sums.length];

      for(int i = 0; i < sums.length; i++) {
         if(fs == null || fs[i] == null) {
            continue;
         }

         vals[i] = compute(fs[i], sums[i], from, to);
         int ptype = fs[i] instanceof PercentageFormula ?
            ((PercentageFormula) fs[i]).getPercentageType() : 0;

         if(ptype != 0 && vals[i] instanceof Number) {
            Object total = ptype == PercentageFormula.PERCENTAGE_OF_GROUP ?
               compute(fs[i], sums[i], pfrom, pto) : compute(fs[i], sums[i], afrom, ato);
            double d = total instanceof Number ? ((Number) total).doubleValue() : 0;
            vals[i] = d == 0 ? null : Double.valueOf(((Number) vals[i]).doubleValue() / d);
         }
      }

      return vals;
   }

   private Object compute(Formula f, int col, int from, int to) {
      f.reset();

      for(int r = from; r < to; r++) {
         if(f instanceof Formula2) {
            int[] cols = ((Formula2) f).getSecondaryColumns();
            Object[] vals = new Object[cols.length + 1];
            vals[0] = table.getObject(r, col);

            for(int k = 0; k < cols.length; k++) {
               vals[k + 1] = table.getObject(r, cols[k]);
            }

            ((Formula2) f).addValue(vals);
         }
         else {
            f.addValue(table.getObject(r, col));
         }
      }

      return f.getResult();
   }

   /**
    * A row of the grouped table.
    */
   private static class Row {
      Row(int type, int base, int level, int levels) {
         this.type = type;
         this.base = base;
         this.level = level;
         this.first = new int[levels];
         this.last = new int[levels];
         java.util.Arrays.fill(first, -1);
         java.util.Arrays.fill(last, -1);
      }

      int type;
      int base;
      int level;
      int[] first;
      int[] last;
      Object[] values;
   }

   private static final int HEADER = 0, DETAIL = 1, GROUP_HEADER = 2,
      SUMMARY = 3, GRAND = 4, TRAILER = 5;

   private int[][] groups;
   private int[] sums;
   private Formula[] formulas;
   private Formula[] grand;
   private boolean[] summarize;
   private boolean grandSummary;
   private boolean subHidden;
   private boolean showGroupCols = true;
   private boolean addHeader;
   private int headerStyle = GROUP_HEADER_ROWS;
   private boolean merge;
   private boolean breakSection;
   private String grandLabel;
   private String sumLabel;
   private BitSet breaks;
   private Hashtable orders;
   private transient int allFrom, allTo;
   private transient Row[] rows;
}
