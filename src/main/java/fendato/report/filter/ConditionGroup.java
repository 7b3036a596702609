package fendato.report.filter;

import fendato.report.TableLens;
import fendato.report.internal.Util;
import fendato.uql.ConditionItem;
import fendato.uql.ConditionList;
import fendato.uql.HierarchyItem;
import fendato.uql.JunctionOperator;
import fendato.uql.XCondition;
import fendato.uql.erm.DataRef;

import java.io.Serializable;

/**
 * Evaluates a condition list on the rows of a table. The list alternates
 * conditions and junctions (AND, OR); a junction of a lower level joins
 * looser than one of a higher level, and at one level AND joins before OR.
 * Each condition tests the column of its attribute, or one column for the
 * whole list.
 */
public class ConditionGroup implements Serializable {
   /**
    * Create a group whose conditions test the columns named by their
    * attributes.
    */
   public ConditionGroup(TableLens table, ConditionList list) {
      this.list = list;
      this.cols = new int[list.getSize()];

      for(int i = 0; i < cols.length; i++) {
         cols[i] = -1;

         if(list.isConditionItem(i)) {
            DataRef ref = list.getConditionItem(i).getAttribute();

            if(ref != null) {
               cols[i] = Util.findColumn(table, ref.getAttribute());

               if(cols[i] < 0) {
                  cols[i] = Util.findColumn(table, ref.getName());
               }
            }
         }
      }
   }

   /**
    * Create a group whose conditions all test one column.
    */
   public ConditionGroup(int col, ConditionList list) {
      this.list = list;
      this.cols = new int[list.getSize()];
      java.util.Arrays.fill(cols, col);
   }

   /**
    * Create a group of conditions each on its own column, joined one after
    * another.
    * @param cols the column of each condition.
    * @param conds the conditions.
    * @param junctions the junction (JunctionOperator.AND or OR) joining each
    * condition to the one before it; the first is not used.
    */
   public ConditionGroup(int[] cols, XCondition[] conds, int[] junctions) {
      this.list = new ConditionList();
      this.cols = new int[conds.length == 0 ? 0 : conds.length * 2 - 1];

      for(int i = 0; i < conds.length; i++) {
         if(i > 0) {
            list.append(new JunctionOperator(junctions[i], 0));
            this.cols[i * 2 - 1] = -1;
         }

         list.append(new ConditionItem(null, conds[i], 0));
         this.cols[i * 2] = cols[i];
      }
   }

   /**
    * Check if a row of a table meets the conditions; an empty list is met
    * by every row.
    */
   public boolean evaluate(TableLens table, int row) {
      return list.getSize() == 0 || evaluate(table, row, 0, list.getSize());
   }

   /**
    * Evaluate the items [from, to).
    */
   private boolean evaluate(TableLens table, int row, int from, int to) {
      int level = Integer.MAX_VALUE;

      for(int i = from; i < to; i++) {
         if(list.isJunctionOperator(i)) {
            level = Math.min(level, list.getItem(i).getLevel());
         }
      }

      if(level == Integer.MAX_VALUE) {
         for(int i = from; i < to; i++) {
            if(list.isConditionItem(i)) {
               return test(table, row, i);
            }
         }

         return true;
      }

      // OR of AND terms at the lowest level
      boolean result = false;
      boolean term = true;
      int start = from;

      for(int i = from; i <= to; i++) {
         boolean end = i == to;
         HierarchyItem item = end ? null : list.getItem(i);

         if(end || item instanceof JunctionOperator && item.getLevel() == level) {
            term = term && evaluate(table, row, start, i);

            if(end || ((JunctionOperator) item).getJunction() == JunctionOperator.OR) {
               result = result || term;
               term = true;
            }

            start = i + 1;
         }
      }

      return result;
   }

   /**
    * Test a condition item on its column of a row; a condition whose column
    * is not in the table fails.
    */
   private boolean test(TableLens table, int row, int idx) {
      int col = cols[idx];

      if(col < 0 || col >= table.getColCount()) {
         return false;
      }

      XCondition cond = ((ConditionItem) list.getItem(idx)).getXCondition();
      return cond == null || test(cond, table.getObject(row, col));
   }

   /**
    * Test a condition on a value.
    */
   protected boolean test(XCondition cond, Object val) {
      return cond.evaluate(val);
   }

   private ConditionList list;
   private int[] cols;
}
