package fendato.report.internal;

/**
 * An element that shows a data set rather than one value (table, chart, section): its derived
 * data is dropped when its query changes.
 */
public interface NonScalar extends fendato.report.ReportElement {
   /**
    * Get the data of the element before its filters.
    */
   public fendato.report.TableLens getBaseTable();

   /**
    * Drop the derived data, so it is computed again.
    */
   public void resetFilter();
}
