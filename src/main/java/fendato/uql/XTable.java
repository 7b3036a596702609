package fendato.uql;

import fendato.report.TableDataDescriptor;

/**
 * XTable is a table of data held by rows and columns, whose first rows are
 * the header rows. Rows are loaded as needed: moreRows() tells whether a row
 * exists, loading it if necessary.
 */
public interface XTable extends Cloneable {
   /**
    * Check if a row exists, loading it if needed.
    */
   public boolean moreRows(int row);

   /**
    * Get the number of rows, or a negative number if not all are loaded.
    */
   public int getRowCount();

   /**
    * Get the number of columns.
    */
   public int getColCount();

   /**
    * Get the number of header rows.
    */
   public int getHeaderRowCount();

   /**
    * Get the number of header columns.
    */
   public int getHeaderColCount();

   /**
    * Get the number of trailer rows.
    */
   public int getTrailerRowCount();

   /**
    * Get the number of trailer columns.
    */
   public int getTrailerColCount();

   /**
    * Check if the values of a column are of a primitive type.
    */
   public boolean isPrimitive(int col);

   /**
    * Check if a cell is null.
    */
   public boolean isNull(int row, int col);

   /**
    * Get the value of a cell.
    */
   public Object getObject(int row, int col);

   /**
    * Get a cell of a primitive column as a double.
    */
   public double getDouble(int row, int col);

   /**
    * Get a cell of a primitive column as a float.
    */
   public float getFloat(int row, int col);

   /**
    * Get a cell of a primitive column as a long.
    */
   public long getLong(int row, int col);

   /**
    * Get a cell of a primitive column as an int.
    */
   public int getInt(int row, int col);

   /**
    * Get a cell of a primitive column as a short.
    */
   public short getShort(int row, int col);

   /**
    * Get a cell of a primitive column as a byte.
    */
   public byte getByte(int row, int col);

   /**
    * Get a cell of a primitive column as a boolean.
    */
   public boolean getBoolean(int row, int col);

   /**
    * Set the value of a cell.
    */
   public void setObject(int row, int col, Object val);

   /**
    * Get the class of the values of a column.
    */
   public Class getColType(int col);

   /**
    * Get the identifier of a column.
    */
   public String getColumnIdentifier(int col);

   /**
    * Set the identifier of a column.
    */
   public void setColumnIdentifier(int col, String identifier);

   /**
    * Get the descriptor of the table data.
    */
   public TableDataDescriptor getDescriptor();

   /**
    * Release the resources of the table.
    */
   public void dispose();

   /**
    * Clone the table.
    */
   public Object clone();
}
