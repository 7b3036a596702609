package fendato.report.filter;

/**
 * Sorts the rows of a crosstab by the values of one column. The column
 * header rows and the total row stay in place, as in any sort filter.
 */
public class CrossTabSortFilter extends SortFilter {
   /**
    * Create a sort filter of a crosstab.
    * @param table the crosstab.
    * @param col the column sorted by.
    * @param asc true for ascending order.
    */
   public CrossTabSortFilter(CrossTabFilter table, int col, boolean asc) {
      super(table, new int[] {col}, asc);
   }
}
