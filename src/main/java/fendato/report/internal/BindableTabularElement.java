package fendato.report.internal;

import fendato.report.TableLens;

/**
 * A bound element whose data is a table: the base table goes through the binding's filters
 * (requester 1 for the filter base, 2 for the filtered table) and its column selection.
 */
public interface BindableTabularElement extends BindableElement {
   /**
    * Set the data of the element.
    */
   public void setData(TableLens table);

   /**
    * Check if the data is embedded in the element.
    */
   public boolean isEmbedded();

   /**
    * Set whether the data is embedded in the element.
    */
   public void setEmbedded(boolean embedded);

   /**
    * Set the base table; the derived tables are computed again.
    */
   public void setTable(TableLens table);

   /**
    * Get the base table.
    */
   public TableLens getBaseTable();

   /**
    * Drop the derived tables.
    */
   public void resetFilter();

   /**
    * Get the top table as last computed, or null.
    */
   public TableLens getTopTable();

   /**
    * Get the table the element shows.
    */
   public TableLens getTable();

   /**
    * Get the filtered table with the column selection applied.
    */
   public TableLens getVisibleTable();

   /**
    * Apply the column selection to a table.
    */
   public TableLens applyVisible(TableLens table);

   /**
    * Get the filtered table.
    */
   public TableLens getFilterTable();

   /**
    * Apply the binding's filters for a requester to a table.
    */
   public TableLens applyFilters(TableLens table, int requester);

   /**
    * Get the table of the base filters.
    */
   public TableLens getFilterBaseTable();
}
