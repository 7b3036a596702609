package fendato.report.internal;

/**
 * An element that shows a data set rather than one value (table, chart, section): its derived
 * data is dropped when its query changes.
 */
public interface NonScalar {
   /**
    * Drop the derived data, so it is computed again.
    */
   public void resetFilter();
}
