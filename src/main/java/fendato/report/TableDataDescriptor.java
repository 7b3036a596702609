package fendato.report;

import fendato.uql.XMetaInfo;

/**
 * Describes the data paths of a table: which row, column and cell belongs
 * to which part (header, detail, group header, summary ...) of the data.
 */
public interface TableDataDescriptor {
   /**
    * Normal table.
    */
   public static final int NORMAL_TABLE = 1;
   /**
    * Grouped table.
    */
   public static final int GROUPED_TABLE = 2;
   /**
    * Crosstab.
    */
   public static final int CROSSTAB_TABLE = 3;
   /**
    * Calc table.
    */
   public static final int CALC_TABLE = 4;

   /**
    * Get the data path of a column.
    */
   public TableDataPath getColDataPath(int col);

   /**
    * Get the data path of a row.
    */
   public TableDataPath getRowDataPath(int row);

   /**
    * Get the data path of a cell.
    */
   public TableDataPath getCellDataPath(int row, int col);

   /**
    * Check if a column matches a column data path.
    */
   public boolean isColDataPath(int col, TableDataPath path);

   /**
    * Check if a row matches a row data path.
    */
   public boolean isRowDataPath(int row, TableDataPath path);

   /**
    * Check if a cell has the type of a cell data path.
    */
   public boolean isCellDataPathType(int row, int col, TableDataPath path);

   /**
    * Check if a cell matches a cell data path.
    */
   public boolean isCellDataPath(int row, int col, TableDataPath path);

   /**
    * Get the group level of a row, -1 if not grouped.
    */
   public int getRowLevel(int row);

   /**
    * Get the table type (NORMAL_TABLE, GROUPED_TABLE, CROSSTAB_TABLE ...).
    */
   public int getType();

   /**
    * Check if the table carries format meta info.
    */
   public boolean containsFormat();

   /**
    * Check if the table carries drill meta info.
    */
   public boolean containsDrill();

   /**
    * Get the meta info (format, drill) of the cells of a data path, null if
    * none.
    */
   public XMetaInfo getXMetaInfo(TableDataPath path);
}
