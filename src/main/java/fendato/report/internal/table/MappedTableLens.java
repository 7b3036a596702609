package fendato.report.internal.table;

/**
 * A table whose rows and columns are laid out from the rows and columns of
 * a base table.
 */
public interface MappedTableLens {
   /**
    * Get the base table row a row comes from, -1 if none.
    */
   public int getBaseRowIndex(int row);

   /**
    * Get the base table column a column comes from, -1 if none.
    */
   public int getBaseColIndex(int col);
}
