package fendato.report.filter;

import fendato.report.TableFilter;
import fendato.util.Comparer;

/**
 * A table whose rows are sorted on some columns.
 */
public interface SortedTable extends TableFilter {
   /**
    * Get the sort columns.
    */
   public int[] getSortCols();

   /**
    * Get the sort direction of each sort column, true for ascending.
    */
   public boolean[] getOrders();

   /**
    * Set the comparer of a column, null to compare the values by their
    * natural order.
    */
   public void setComparer(int col, Comparer comp);

   /**
    * Get the comparer of a column.
    */
   public Comparer getComparer(int col);
}
