package fendato.report.filter;

import fendato.util.Comparer;

/**
 * The natural order of values: numbers by value, dates by time, comparable
 * values by their order, others by their text; null comes first.
 */
public class DefaultComparer implements Comparer {
   /**
    * Compare two values in their natural order.
    */
   @Override
   public int compare(Object v1, Object v2) {
      return SortFilter.compareValues(v1, v2);
   }
}
