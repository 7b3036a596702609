package fendato.report;

/**
 * A table lens that filters (sorts, groups, summarizes ...) another table.
 */
public interface TableFilter extends TableLens {
   /**
    * Get the filtered table.
    */
   public TableLens getTable();

   /**
    * Set the table to filter.
    */
   public void setTable(TableLens table);

   /**
    * Discard the cached result so that it is computed again from the table.
    */
   public void invalidate();

   /**
    * Get the row index in the filtered table of a row of this filter, -1 if
    * the row has no base row.
    */
   public int getBaseRowIndex(int row);

   /**
    * Get the column index in the filtered table of a column of this filter,
    * -1 if the column has no base column.
    */
   public int getBaseColIndex(int col);
}
