package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.lens.AttributeTableLens;

import java.util.Vector;

/**
 * Summarizes a sorted table into one row per group: the group columns and
 * the results of the formulas of the summary columns. With the hierarchy
 * kept, each outer group also gets a subtotal row after its inner groups.
 * An optional grand total row closes the table.
 */
public class SummaryFilter extends AttributeTableLens {
   /**
    * Create a summary filter.
    * @param table the table sorted on the group columns.
    * @param groups the group columns, outermost first.
    * @param sums the summary columns.
    * @param formulas the formula of each summary column.
    * @param grand the grand total formulas, null for no grand total.
    */
   public SummaryFilter(SortedTable table, int[] groups, int[] sums, Formula[] formulas,
                        Formula[] grand) {
      this(table, groups, sums, formulas, grand, false);
   }

   /**
    * Create a summary filter with one formula for all summary columns.
    */
   public SummaryFilter(SortedTable table, int[] groups, int[] sums, Formula formula,
                        Formula grand) {
      this(table, groups, sums, fill(formula, sums.length), grand == null ? null :
           fill(grand, sums.length));
   }

   /**
    * Create a summary filter.
    * @param hierarchy true to add subtotal rows of the outer groups.
    */
   public SummaryFilter(SortedTable table, int[] groups, int[] sums, Formula[] formulas,
                        Formula[] grand, boolean hierarchy) {
      super(table);
      int[][] levels = new int[groups.length][];

      for(int i = 0; i < groups.length; i++) {
         levels[i] = new int[] {groups[i]};
      }

      this.groups = groups;
      this.sums = sums;
      this.hierarchy = hierarchy;
      this.group = new GroupFilter(table, levels, sums, formulas, grand);
   }

   private static Formula[] fill(Formula f, int n) {
      Formula[] fs = new Formula[n];

      for(int i = 0; i < n; i++) {
         try {
            fs[i] = i == 0 ? f : (Formula) f.clone();
         }
         catch(CloneNotSupportedException ex) {
            fs[i] = f;
         }
      }

      return fs;
   }

   /**
    * Check if the subtotal rows of the outer groups are added.
    */
   public boolean isKeepHierarchy() {
      return hierarchy;
   }

   /**
    * Set the label of the grand total row.
    */
   public void setGrandLabel(String label) {
      group.setGrandLabel(label);
   }

   /**
    * Set the label of the subtotal rows.
    */
   public void setSummaryLabel(String label) {
      group.setSummaryLabel(label);
   }

   /**
    * Set if the formulas give a default result when a group has no value.
    */
   public void setDefaultResult(boolean def) {
      group.setDefaultResult(def);
   }

   /**
    * Set the order of a group column: values the order puts in one range or
    * named group are one group.
    */
   public void setGroupOrder(int col, SortOrder order) {
      group.setGroupOrder(new int[] {col}, order);
      invalidate();
   }

   /**
    * Keep only the top N groups of a group column, ranked by the value of
    * a summary column (applied as a TopNFilter over the groups).
    * @param col the group column in the table.
    * @param sumcol the index of the summary column.
    * @param n the number of groups to keep.
    * @param reverse true to keep the smallest values, false the largest.
    * @param dup a flag the callers pass as false; it changes nothing here.
    * @param others true to keep the other groups as a rest (TopNFilter
    * leaves them out).
    */
   public void setTopN(int col, int sumcol, int n, boolean reverse,
                       boolean dup, boolean others)
   {
      int level = -1;

      for(int i = 0; i < groups.length; i++) {
         if(groups[i] == col) {
            level = i;
         }
      }

      if(level < 0 || sumcol < 0 || sumcol >= sums.length) {
         return;
      }

      if(topn == null) {
         topn = new TopNFilter(group);
      }

      topn.setTopNInfo(level, n, new int[] {sums[sumcol]}, !reverse, others);
      invalidate();
   }

   /**
    * The groups this table shows: the group filter, or the top N of it.
    */
   private GroupedTable view() {
      return topn != null ? (GroupedTable) topn : group;
   }

   @Override
   public synchronized void invalidate() {
      rows = null;

      if(group != null) {
         group.invalidate();
      }

      if(topn != null) {
         topn.invalidate();
      }
   }

   private synchronized int[] getRows() {
      if(rows != null) {
         return rows;
      }

      Vector list = new Vector();
      int inner = groups.length - 1;

      for(int r = 0; view().moreRows(r); r++) {
         if(r < view().getHeaderRowCount()) {
            list.addElement(Integer.valueOf(r));
         }
         else if(view().isSummaryRow(r)) {
            int lvl = view().getSummaryLevel(r);

            if(lvl == inner || lvl < 0 || hierarchy) {
               list.addElement(Integer.valueOf(r));
            }
         }
      }

      int[] arr = new int[list.size()];

      for(int i = 0; i < arr.length; i++) {
         arr[i] = ((Integer) list.elementAt(i)).intValue();
      }

      return rows = arr;
   }

   /**
    * Get the level of a group column of this table, -1 for summary columns.
    */
   public int getGroupColLevel(int col) {
      return col < groups.length ? col : -1;
   }

   /**
    * Check if a row is a subtotal or grand total row of an outer level.
    */
   public boolean isSummaryRow(int row) {
      int lvl = view().getSummaryLevel(getRows()[row]);
      return row >= getHeaderRowCount() && lvl != groups.length - 1;
   }

   @Override
   public int getBaseRowIndex(int row) {
      return -1;
   }

   @Override
   protected int getAttributeRow(int r) {
      return r < 0 ? r : Math.min(r, table.getHeaderRowCount());
   }

   @Override
   public boolean moreRows(int row) {
      return row < getRows().length;
   }

   @Override
   public int getRowCount() {
      return getRows().length;
   }

   @Override
   public int getColCount() {
      return groups.length + sums.length;
   }

   @Override
   public int getHeaderColCount() {
      return groups.length;
   }

   @Override
   public int getTrailerRowCount() {
      return view().hasGrandSummary() ? 1 : 0;
   }

   @Override
   public int getTrailerColCount() {
      return 0;
   }

   @Override
   public Object getObject(int r, int c) {
      return view().getObject(getRows()[r], c < groups.length ? groups[c] : sums[c - groups.length]);
   }

   @Override
   public Class getColType(int col) {
      return col < groups.length ? table.getColType(groups[col]) : Object.class;
   }

   @Override
   public String getColumnIdentifier(int col) {
      return table.getColumnIdentifier(col < groups.length ? groups[col] : sums[col - groups.length]);
   }

   private int[] groups;
   private int[] sums;
   private boolean hierarchy;
   private GroupFilter group;
   private TopNFilter topn;
   private transient int[] rows;
}
