/*
 * Builds a grouped summary table from the rows of a physical view. A filter of equality, IN, OR
 * and range conditions on column indices is turned into a RowSet through the view's per-column
 * indexes; without a filter every view row is used. The chosen rows are grouped by the leading
 * columns, and each group runs its own clones of the given formulas over the summary columns. All
 * of this runs once in the constructor, and getObject then reads the stored array below a single
 * header row of column names. isSimpleCondition is the static check for filters of the shape
 * getRowSet can turn into index lookups.
 */
package fendato.report.composition.emv;

import fendato.report.TableLens;

import fendato.util.Comparer;
import fendato.report.ReportLog;
import fendato.report.filter.Formula;
import fendato.report.filter.Formula2;
import fendato.report.filter.SortedTable;
import fendato.report.lens.AbstractTableLens;
import fendato.uql.XNode;
import fendato.uql.jdbc.XBinaryCondition;
import fendato.uql.jdbc.XFilterNode;
import fendato.uql.jdbc.XSet;
import fendato.util.Tool;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Groups and summarizes rows of a physical table. It only supports
 * simple conditions.
 */
class SimpleConditionTableLens extends AbstractTableLens implements SortedTable {
   /**
    * The first columns.length - sumcols.length entries of columns are the grouping columns, and
    * the trailing positions of each output row hold formula results. sumcols and formulas are read
    * by the same index. All grouping and summing happens in process, so an IOException from
    * reading the view is thrown from the constructor.
    */
   public SimpleConditionTableLens(PhysicalEMV view, int[] columns,
      XFilterNode filter, int[] sumcols, Formula[] formulas)
   throws IOException
   {
      this.view = view;
      this.columns = columns;
      this.filter = filter;
      this.sumcols = sumcols;
      this.formulas = formulas;
      process();
   }

   /**
    * Get the number of header rows.
    * @return the number of header rows.
    */
   public int getHeaderRowCount() {
      return 1;
   }

   /**
    * Get the number of rows in the table lens.
    * @return the number of rows.
    */
   public int getRowCount() {
      // One header row plus one row per distinct group, so a filter that matches no rows still
      // gives a count of 1.
      return sumrows.length + 1;
   }

   /**
    * Get the number of cols in the table lens.
    * @return the number of cols.
    */
   public int getColCount() {
      return columns.length;
   }

   /**
    * Get the value at a specific position.
    * @param r the row id.
    * @param c the column id.
    * @return the value at (r, c) position.
    */
   public Object getObject(int r, int c) {
      if(r == 0) {
         // The header shows the view's name for the view column that lens column c maps to.
         return view.getColumnName(columns[c]);
      }

      // An r or c out of range throws from the array access; it is logged and null is returned.
      try {
         return sumrows[r - 1][c];
      }
      catch(Exception ex) {
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   private void process() throws IOException {
      // Null when there is no filter, which selects the full scan below.
      RowSet rset = getRowSet(filter);
      // The TreeMap orders keys by GroupNode.compareTo, so rows with equal group values share one
      // node and groups come out sorted ascending by their group values.
      Map total = new TreeMap();

      if(rset != null) {
         // The loop treats nextRow(from) as the next selected row at or after from, and a negative
         // value as the end of the set.
         for(int r = rset.nextRow(0); r >= 0; r = rset.nextRow(r + 1)) {
            addRow(total, getRow(r));
         }
      }
      else {
         for(int r = 0; r < view.getRowCount(); r++) {
            addRow(total, getRow(r));
         }
      }

      Iterator it = total.keySet().iterator();
      // Rows are filled in the map's key order, so summary row k is the k-th smallest group.
      sumrows = new Object[total.size()][];
      int idx = 0;

      while(it.hasNext()) {
         Object[] row = new Object[columns.length];
         GroupNode node = (GroupNode) it.next();
         node.copyInto(row);
         sumrows[idx] = row;
         idx++;
      }
   }

   private void addRow(Map total, Object[] row) {
      // The new node is only a probe for the lookup; the first row of a group makes it the stored
      // node, and every row, including that first one, is then added to the stored node's sums.
      GroupNode node = new GroupNode(row);
      GroupNode node0 = (GroupNode) total.get(node);

      if(node0 == null) {
         node0 = node;
         total.put(node, node);
      }

      node0.addRow(row);
   }

   private synchronized Object[] getRow(int i) throws IOException {
      // Asking for the same index twice in a row returns the cached array without reading the view
      // again.
      if(lastR == i) {
         return lastRow;
      }

      PhysicalEMV view = this.view;
      lastR = i;
      return lastRow = view.getRow(i);
   }

   private RowSet getRowSet(XFilterNode filter) {
      if(filter == null) {
         return null;
      }

      // isSimpleCondition accepts only filters that normalize to an XSet, and this cast relies on
      // that.
      XSet root = (XSet) normalizeCondition(filter);
      RowSet total = null;
      Vector range = new Vector();

      // Each non-range child yields a RowSet that is intersected into total; for example col 2 =
      // "A" and col 5 IN (1, 2) leave only rows where both hold.
      for(int i = 0; i < root.getChildCount(); i++) {
         RowSet set0 = null;

         if(root.getChild(i) instanceof XBinaryCondition) {
            XBinaryCondition cond = (XBinaryCondition) root.getChild(i);

            // Range bounds are held back so that a lower and an upper bound on one column can be
            // resolved in a single index walk.
            if(isRangeBinaryCondition(cond)) {
               range.add(cond);
               continue;
            }
            else {
               set0 = getRowSet0(cond);
            }
         }
         else if(root.getChild(i) instanceof XSet) {
            XSet set = (XSet) root.getChild(i);
            set0 = getRowSet1(set);
         }

         if(total == null) {
            total = set0;
         }
         else {
            total = total.and(set0);
         }
      }

      // Pairs each range condition with the next one on the same column (same expression1 value).
      // A column with one bound, or with a third bound, has nothing to pair with and is scanned
      // with that bound alone.
      while(range.size() > 0) {
         XBinaryCondition cond1 = (XBinaryCondition) range.get(0);
         XBinaryCondition cond2 = null;
         Object val1 = cond1.getExpression1().getValue();

         for(int i = 1; i < range.size(); i++) {
            XBinaryCondition cond = (XBinaryCondition) range.get(i);

            // Example: range holds [col 3 > 10, col 4 < 5, col 3 <= 20]; the first pass pairs
            // entries 0 and 2, and the next pass finds no partner for col 4 < 5.
            if(val1.equals(cond.getExpression1().getValue())) {
               cond2 = cond;
               // Index i is removed before index 0 because removing 0 first would shift the
               // matched element down to i - 1.
               range.removeElementAt(i);
               range.removeElementAt(0);
               break;
            }
         }

         if(cond2 == null) {
            // A lone bound is passed as both arguments; getRowSet2 reads its operator twice and
            // sets the same bound each time.
            cond2 = cond1;
            range.removeElementAt(0);
         }

         RowSet set0 = getRowSet2(cond1, cond2);

         if(total == null) {
            total = set0;
         }
         else {
            total = total.and(set0);
         }
      }

      // Still null when the normalized set has no children, in which case process scans every row.
      return total;
   }

   /**
    * expression1 holds the column index as a Number. "=" looks up one value and IN looks up each
    * element of the array; the per-value results are unioned, values the index has no entry for
    * are skipped, and any other operator throws.
    */
   private RowSet getRowSet0(XBinaryCondition cond) {
      Number col = (Number) cond.getExpression1().getValue();
      Vector vals = new Vector();

      if("=".equals(cond.getOp())) {
         vals.add(cond.getExpression2().getValue());
      }
      else if("IN".equalsIgnoreCase(cond.getOp())) {
         Object[] arr = (Object[]) cond.getExpression2().getValue();

         for(int i = 0; i < arr.length; i++) {
            vals.add(arr[i]);
         }
      }
      else {
         throw new RuntimeException("Unsupported condition: " + cond.getOp());
      }

      EMVIndex index = view.getIndex(col.intValue());
      RowSet set = null;

      for(int i = 0; i < vals.size(); i++) {
         RowSet set0 = index.selectWhere(vals.get(i));

         if(set0 != null) {
            set = set == null ? set0 : set.or(set0);
         }
      }

      // An empty RowSet rather than null, so callers can always combine it with and or or.
      return set == null ? new RowSet() : set;
   }

   /**
    * Unions its children. A nested set is taken as a conjunction of binary conditions whatever its
    * relation, so (a = 1 AND b = 2) OR c = 3 becomes rows(a=1) ∩ rows(b=2), unioned with
    * rows(c=3). The union starts from an empty RowSet.
    */
   private RowSet getRowSet1(XSet cond) {
      if(!"OR".equalsIgnoreCase(cond.getRelation())) {
         throw new RuntimeException("Unsupported subcondition: " + cond.getRelation());
      }

      RowSet set = new RowSet();

      for(int i = 0; i < cond.getChildCount(); i++) {
         XNode child = cond.getChild(i);

         if(child instanceof XBinaryCondition) {
            set = set.or(getRowSet0((XBinaryCondition) child));
         }
         else if(child instanceof XSet) {
            RowSet set0 = null;

            for(int j = 0; j < child.getChildCount(); j++) {
               RowSet setx = getRowSet0(
                  (XBinaryCondition) child.getChild(j));

               if(set0 == null) {
                  set0 = setx;
               }
               else {
                  set0 = set0.and(setx);
               }
            }

            set = set.or(set0);
         }
      }

      return set;
   }

   /**
    * val1 is the lower bound with gt marking it inclusive, and val2 is the upper bound with st
    * marking it inclusive. Example: "> 10" with "<= 20" gives val1 = 10, gt = false, val2 = 20, st
    * = true. If both conditions bound the same side, the second one wins. The column comes from
    * cond1 alone, since pairing matched both on it.
    */
   private RowSet getRowSet2(XBinaryCondition cond1, XBinaryCondition cond2) {
      Object val1 = null, val2 = null;
      boolean gt = true, st = true;
      XBinaryCondition[] conds = new XBinaryCondition[] {cond1, cond2};

      for(int i = 0; i < conds.length; i++) {
         if("<".equals(conds[i].getOp())) {
            val2 = conds[i].getExpression2().getValue();
            st = false;
         }
         else if("<=".equals(conds[i].getOp())) {
            val2 = conds[i].getExpression2().getValue();
            st = true;
         }
         else if(">".equals(conds[i].getOp())) {
            val1 =  conds[i].getExpression2().getValue();
            gt = false;
         }
         else if(">=".equals(conds[i].getOp())) {
            val1 =  conds[i].getExpression2().getValue();
            gt = true;
         }
      }

      final Number col = (Number) cond1.getExpression1().getValue();
      final EMVIndex index = view.getIndex(col.intValue());
      // A one-element array lets the anonymous visitors replace the accumulated set while the
      // local reference stays final.
      final RowSet[] set = { new RowSet() };

      // A lower bound alone has no end key, so the keys above it are picked from all keys.
      if(val2 == null) {
         final Object low = val1;
         final boolean inclusive = gt;

         index.acceptAscending(new IndexVisitor() {
               public void visit(Object val, RowSet cset) {
                  // k > 0 takes keys strictly above the bound and k == 0 adds the bound itself
                  // when inclusive; with low = 10 and ">", key 10 is skipped and 11 is taken.
                  int k = Tool.compare(val, low);

                  if(k > 0 || inclusive && k == 0) {
                     set[0] = set[0].or(cset);
                  }
               }
            });

         return set[0];
      }

      // With only an upper bound, val1 is null here and gt keeps its default of true.
      index.acceptBetween(new IndexVisitor() {
            public void visit(Object val, RowSet cset) {
               set[0] = set[0].or(cset);
            }
         }, val1, val2, gt, st);

      return set[0];
   }

   /**
    * A lone binary condition is wrapped in a new XSet. A set is flattened in place: each child set
    * with the same relation is replaced by its children, appended at the end, so AND(a, AND(b, c))
    * becomes AND(a, b, c). i-- revisits the slot the removal shifted into, and passes repeat until
    * one makes no change. Any other node is returned unchanged.
    */
   private static XFilterNode normalizeCondition(XFilterNode filter) {
      if(!(filter instanceof XSet)) {
         if(filter instanceof XBinaryCondition) {
            XSet set = new XSet();
            set.addChild(filter);
            return set;
         }

         return filter;
      }

      XSet set = (XSet) filter;
      boolean again = true;

      while(again) {
         again = false;

         for(int i = 0; i < set.getChildCount(); i++) {
            if(set.getChild(i) instanceof XSet) {
               XSet set0 = (XSet) set.getChild(i);

               // if relations are the same, flatten them
               if(Tool.equals(set0.getRelation(), set.getRelation())) {
                  for(int j = 0; j < set0.getChildCount(); j++) {
                     set.addChild(set0.getChild(j), false, false);
                  }

                  set.removeChild(i);
                  i--;
                  again = true;
               }
            }
         }
      }

      return set;
   }

   /**
    * Null counts as simple, meaning no filtering. The root must be AND, or hold a single child.
    * Its binary children must be equality, IN or range conditions. Its set children must be OR
    * sets whose members are equality or IN conditions, or sets made up only of such conditions.
    */
   public static boolean isSimpleCondition(XFilterNode filter) {
      if(filter == null) {
         return true;
      }

      // normalizeCondition rewrites its argument in place, so it works on a copy to leave the
      // caller's filter as it was.
      filter = (XFilterNode) filter.clone();

      filter = normalizeCondition(filter);

      if(!(filter instanceof XSet)) {
         return false;
      }

      XSet set = (XSet) filter;

      if(!"AND".equalsIgnoreCase(set.getRelation()) &&
         set.getChildCount() > 1)
      {
         return false;
      }

      for(int i = 0; i < set.getChildCount(); i++) {
         XNode child = set.getChild(i);

         if(child instanceof XBinaryCondition) {
            if(isSimpleBinaryCondition((XBinaryCondition) child) ||
               isRangeBinaryCondition((XBinaryCondition) child))
            {
               continue;
            }

            return false;
         }
         else {
            if(!(child instanceof XSet)) {
               return false;
            }

            // Normalizing flattens nested OR sets, so OR(x, OR(y, z)) is checked as OR(x, y, z);
            // range conditions are not accepted inside it.
            XSet subset = (XSet) normalizeCondition((XFilterNode) child);

            if("OR".equalsIgnoreCase(subset.getRelation())) {
               for(int j = 0; j < subset.getChildCount(); j++) {
                  child = subset.getChild(j);

                  if(child instanceof XBinaryCondition) {
                     if(isSimpleBinaryCondition((XBinaryCondition) child)) {
                        continue;
                     }

                     return false;
                  }
                  else if(child instanceof XSet) {
                     // The nested set's relation is not checked here, which matches getRowSet1
                     // intersecting its members.
                     for(int k = 0; k < child.getChildCount(); k++) {
                        XNode child0 = child.getChild(k);

                        if(!(child0 instanceof XBinaryCondition)) {
                           return false;
                        }

                        if(!isSimpleBinaryCondition((XBinaryCondition) child0)) {
                           return false;
                        }
                     }
                  }
                  else {
                     return false;
                  }
               }
            }
            else {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * "=" is matched case-sensitively and IN without regard to case; expression1 must be a Number
    * because it is used as the view column index.
    */
   private static boolean isSimpleBinaryCondition(XBinaryCondition cond) {
      if(!"IN".equalsIgnoreCase(cond.getOp()) &&
         !"=".equals(cond.getOp()))
      {
         return false;
      }

      if(!(cond.getExpression1().getValue() instanceof Number)) {
         return false;
      }

      return true;
   }

   /**
    * Only the four comparison operators, again with a Number column index in expression1.
    */
   private static boolean isRangeBinaryCondition(XBinaryCondition cond) {
      if(!(">".equals(cond.getOp())) &&
         !("<".equals(cond.getOp())) &&
         !(">=".equals(cond.getOp())) &&
         !("<=".equals(cond.getOp())))
      {
         return false;
      }

      if(!(cond.getExpression1().getValue() instanceof Number)) {
         return false;
      }

      return true;
   }

   public int[] getSortCols() {
      // The grouping columns are the leading entries of columns; with columns {0, 3, 7} and one
      // sum column this returns {0, 3}.
      int[] arr = new int[columns.length - sumcols.length];
      System.arraycopy(columns, 0, arr, 0, arr.length);
      return arr;
   }

   public boolean[] getOrders() {
      // One ascending flag, matching the TreeMap order of the groups.
      return new boolean[] { true };
   }

   public void setComparer(int column, Comparer comparer) {
      // Groups are ordered only by Tool.compare, so a custom comparer is always rejected.
      throw new RuntimeException("Comparer not supported.");
   }

   public Comparer getComparer(int column) {
      return null;
   }

   /**
    * The rows come from a physical view, not from a table lens.
    */
   public TableLens getTable() {
      return null;
   }

   /**
    * The rows come from a physical view; no table lens is taken.
    */
   public void setTable(TableLens table) {
   }

   /**
    * The rows are computed once, when the lens is created.
    */
   public void invalidate() {
   }

   /**
    * A summary row stands for many rows of the view, so it has no one base
    * row.
    */
   public int getBaseRowIndex(int row) {
      return -1;
   }

   /**
    * Get the column of the view a column of the lens shows.
    */
   public int getBaseColIndex(int col) {
      return columns[col];
   }

   /**
    * Key for one group plus its running formula state; ordering and equality use only the group
    * values.
    */
   private class GroupNode implements Comparable {
      public GroupNode(Object[] row) {
         this.gvals = new Object[columns.length - sumcols.length];

         for(int i = 0; i < gvals.length; i++) {
            this.gvals[i] = row[columns[i]];
         }
      }

      private void initSums() {
         // Sums are created on first use. Each formula is cloned and reset so every group starts
         // empty and the shared prototypes in formulas are left untouched.
         if(this.sums != null) {
            return;
         }

         this.sums = new Formula[formulas.length];

         for(int i = 0; i < sums.length; i++) {
            if(formulas[i] != null) {
               try {
                  sums[i] = (Formula) formulas[i].clone();
                  sums[i].reset();
               }
               catch(Exception ex) {
                  ReportLog.print(ex, ReportLog.ERROR);
               }
            }
         }
      }

      public void addRow(Object[] row) {
         initSums();

         for(int i = 0; i < sums.length; i++) {
            if(sums[i] instanceof Formula2) {
               // A Formula2 gets the summary column's value at objs[0], followed by the values of
               // its secondary view columns in order.
               int seccols[] = ((Formula2) sums[i]).getSecondaryColumns();
               Object objs[] = new Object[seccols.length + 1];
               objs[0] = row[sumcols[i]];

               for(int j = 0; j < seccols.length; j++) {
                  objs[j+1] = row[seccols[j]];
               }

               ((Formula2) sums[i]).addValue(objs);
            }
            else {
               sums[i].addValue(row[sumcols[i]]);
            }
         }
      }

      public void copyInto(Object[] row) {
         initSums();
         // Output layout is the group values first, then one formula result per summary column.
         System.arraycopy(gvals, 0, row, 0, gvals.length);

         for(int i = 0; i < sums.length; i++) {
            row[i + gvals.length] = sums[i].getResult();
         }
      }

      public int hashCode() {
         // A cached value of 0 means not computed yet, so a group whose hash sums to 0 recomputes
         // it on each call; null values add nothing.
         if(hash == 0) {
            for(int i = 0; i < gvals.length; i++) {
               if(gvals[i] != null) {
                  hash += gvals[i].hashCode();
               }
            }
         }

         return hash;
      }

      public boolean equals(Object obj) {
         try {
            GroupNode node = (GroupNode) obj;

            if(gvals.length != node.gvals.length) {
               return false;
            }

            for(int i = 0; i < gvals.length; i++) {
               // Values are compared element by element with Tool.equals.
               if(!Tool.equals(gvals[i], node.gvals[i])) {
                  return false;
               }
            }

            return true;
         }
         catch(ClassCastException ex) {
            return false;
         }
      }

      public int compareTo(Object obj) {
         try {
            GroupNode node = (GroupNode) obj;

            if(gvals.length != node.gvals.length) {
               // Nodes built in this class all have the same length, so this branch only orders
               // nodes of different shapes, shorter first.
               return gvals.length - node.gvals.length;
            }

            for(int i = 0; i < gvals.length; i++) {
               int val = Tool.compare(gvals[i], node.gvals[i]);

               if(val != 0) {
                  return val;
               }
            }

            return 0;
         }
         catch(ClassCastException ex) {
            // Anything that is not a GroupNode sorts after this node.
            return 1;
         }
      }

      public String toString() {
         return "Node:[" + Arrays.asList(gvals) + "]";
      }

      private Object[] gvals;
      private Formula[] sums;
      private int hash = 0;
   }

   private XFilterNode filter = null;
   private int[] columns = new int[0]; // physical cols, including sums
   private Object[][] sumrows; // groups + sums
   private int[] sumcols; // the aggragate columns
   private Formula[] formulas; // the aggragate based on sumcols
   /**
    * Cache for getRow: the last row array read from the view and its index, where -1 means nothing
    * is cached yet.
    */
   private transient Object[] lastRow;
   private transient int lastR = -1;
   private PhysicalEMV view;
}
