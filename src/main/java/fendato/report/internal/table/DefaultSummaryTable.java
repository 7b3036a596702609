package fendato.report.internal.table;

import fendato.report.TableLens;
import fendato.report.filter.DefaultSortedTable;

/**
 * A summary table whose rows are already the groups, as a query that
 * grouped the data returns them: it keeps the group columns as the columns
 * the rows are sorted on, and adds no summary rows.
 */
public class DefaultSummaryTable extends DefaultSortedTable {
   /**
    * Create a summary table of grouped rows.
    * @param table the grouped rows.
    * @param groups the group columns.
    */
   public DefaultSummaryTable(TableLens table, int[] groups) {
      super(table, groups);
   }
}
