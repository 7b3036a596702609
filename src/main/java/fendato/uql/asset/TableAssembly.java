package fendato.uql.asset;

import fendato.uql.ColumnSelection;

/**
 * A table assembly is a table of a worksheet. It has two column selections:
 * the private one holds all the columns of the table, the public one the
 * columns the table gives to its users (reports, other tables).
 */
public interface TableAssembly extends Assembly {
   /**
    * Get a column selection.
    * @param pub true for the public column selection, false for the private.
    */
   public ColumnSelection getColumnSelection(boolean pub);

   /**
    * Set a column selection.
    * @param columns the column selection.
    * @param pub true for the public column selection, false for the private.
    */
   public void setColumnSelection(ColumnSelection columns, boolean pub);
}
