package fendato.report.filter;

import fendato.report.TableLens;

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
    * Check a row against the conditions.
    */
   @Override
   protected boolean checkCondition(int row) {
      return group.evaluate(table, row);
   }

   private ConditionGroup group;
}
