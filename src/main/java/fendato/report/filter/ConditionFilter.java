package fendato.report.filter;

import fendato.report.TableLens;
import fendato.uql.Condition;

/**
 * Keeps the header rows of a table and the rows that meet a condition
 * group.
 */
public class ConditionFilter extends AbstractConditionFilter {
   /**
    * Create a condition filter.
    */
   public ConditionFilter(TableLens table, ConditionGroup group) {
      super(table);
      this.group = group;
   }

   /**
    * Create a filter that keeps some columns of a table, in a given order,
    * and the rows that meet conditions on columns of the table.
    * @param table the table.
    * @param selcols the table column of each column of the filter.
    * @param cols the table column of each condition.
    * @param conds the conditions.
    * @param junctions the junction (JunctionOperator.AND or OR) joining each
    * condition to the one before it.
    */
   public ConditionFilter(TableLens table, int[] selcols, int[] cols, Condition[] conds,
                          int[] junctions)
   {
      this(new ColumnMapFilter(table, selcols), new ConditionGroup(cols, conds, junctions));
      // the conditions name columns of the table, not of the shown columns
      this.base = table;
   }

   /**
    * Check a row against the conditions.
    */
   @Override
   protected boolean checkCondition(int row) {
      return group.evaluate(base == null ? table : base, row);
   }

   private ConditionGroup group;
   private TableLens base;
}
