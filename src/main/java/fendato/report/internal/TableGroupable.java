package fendato.report.internal;

import fendato.report.TableLens;

/**
 * A table-like element (table, section) whose grouping may be changed in a viewer.
 */
public interface TableGroupable extends BindableElement {
   /**
    * Check if the element may be changed in a viewer.
    */
   public boolean isAdhocEnabled();

   /**
    * Get the table the element shows.
    */
   public TableLens getTable();

   /**
    * Get the table bound to the element, before its filters.
    */
   public TableLens getBaseTable();

   /**
    * Set the table of the element.
    */
   public void setTable(TableLens table);

   /**
    * Set the filtered table of the element (the grouped data of a viewer).
    */
   public void setFilterTable(TableLens table);

   /**
    * Get the filtered table of the element.
    */
   public TableLens getFilterTable();

   /**
    * Clone the element.
    */
   public Object clone();
}
