package fendato.uql.util;

import fendato.report.ReportLog;
import fendato.report.TableDataDescriptor;
import fendato.report.lens.DefaultTableDataDescriptor;
import fendato.uql.XTable;

/**
 * DefaultTable is a simple implementation of the XTable interface.
 */

public class DefaultTable implements XTable {
   /**
    * Construct a table with the specified data.
    * Note the data is not cloned. This constructor assumed the data
    * will not be changed after it's passed in.
    * @param data a two dimensional array.
    */
   public DefaultTable(Object[][] data) {
      // The array is kept by reference and never copied, so later changes by the caller show
      // through this table.
      this.data = data;
      identifiers = new XIdentifierContainer(this);
   }

   /**
    * Check if it has more rows.
    */
   public boolean moreRows(int row) {
      // Every row is already in memory, so this is a plain bounds check on the array.
      return row < data.length;
   }

   /**
    * Get the number of rows, including the header rows, in this table.
    */
   public int getRowCount() {
      return data.length;
   }

   /**
    * Get the number of columns in this table.
    */
   public int getColCount() {
      // The width comes from the first row, so every row is assumed to be as long as row 0. An
      // empty array has 0 columns.
      return data.length > 0 ? data[0].length: 0;
   }

   /**
    * Get the number of heading rows in the table. The method
    * getObject() must return meta-data for these rows.
    */
   public int getHeaderRowCount() {
      // Row 0 is the header whenever there is at least one row; an empty table has no header.
      return Math.min(1, data.length);
   }

   /**
    * Get the number of heading columns in the table. The method
    * getObject() must return meta-data for these columns.
    */
   public int getHeaderColCount() {
      return 0;
   }

   /**
    * Get the number of trailer rows in the table. The method
    * getObject() must return meta-data for these rows.
    */
   public int getTrailerRowCount() {
      return 0;
   }

   /**
    * Get the number of trailer columns in the table. The method
    * getObject() must return meta-data for these columns.
    */
   public int getTrailerColCount() {
      return 0;
   }

   /**
    * Check if the specified column contains primitive data.
    */
   public final boolean isPrimitive(int col) {
      // No column counts as primitive, so the typed getters below always return 0 or false. Read
      // cell values through getObject.
      return false;
   }

   /**
    * Check if a cell is in the null state.
    */
   public final boolean isNull(int row, int col) {
      // An index outside the array throws ArrayIndexOutOfBoundsException.
      return data[row][col] == null;
   }

   /**
    * Get the data in the specified cell.
    */
   public Object getObject(int row, int col) {
      return data[row][col];
   }

   /**
    * Get data in a primitive column.
    * @exception RuntimeException if the column is not primitive.
    */
   public final double getDouble(int row, int col) {
      return 0;
   }

   /**
    * Get data in a primitive column.
    * @exception RuntimeException if the column is not primitive.
    */
   public final float getFloat(int row, int col) {
      return 0;
   }

   /**
    * Get data in a primitive column.
    * @exception RuntimeException if the column is not primitive.
    */
   public final long getLong(int row, int col) {
      return 0;
   }

   /**
    * Get data in a primitive column.
    * @exception RuntimeException if the column is not primitive.
    */
   public final int getInt(int row, int col) {
      return 0;
   }

   /**
    * Get data in a primitive column.
    * @exception RuntimeException if the column is not primitive.
    */
   public final short getShort(int row, int col) {
      return 0;
   }

   /**
    * Get data in a primitive column.
    * @exception RuntimeException if the column is not primitive.
    */
   public final byte getByte(int row, int col) {
      return 0;
   }

   /**
    * Get data in a primitive column.
    * @exception RuntimeException if the column is not primitive.
    */
   public final boolean getBoolean(int row, int col) {
      return false;
   }

   /**
    * Set the data in the specified cell.
    */
   public void setObject(int row, int col, Object val) {
      // The table is read-only; every call throws.
      throw new RuntimeException("Not implemented method: setObject");
   }

   /**
    * Scan a column for the class of the elements in the column,
    * and return the class object.
    */
   public Class getColType(int col) {
      Object val = null;

      // The scan skips the header and looks at no more than 1000 rows. With one header row it
      // checks rows 1 to 1000.
      for(int i = getHeaderRowCount(), s = i + 1000; i < s && moreRows(i); i++)
      {
         val = getObject(i, col);

         if(val != null) {
            break;
         }
      }

      // A column that is empty or all null within the scanned rows is reported as String.
      return val == null ? String.class : val.getClass();
   }

   /**
    * Get the identifier of a specified column. It returns null if
    * no identifier is defined.
    */
   @Override
   public String getColumnIdentifier(int col) {
      return identifiers.getColumnIdentifier(col);
   }

   /**
    * Set the identifier of a specified column.
    */
   @Override
   public void setColumnIdentifier(int col, String identifier) {
      identifiers.setColumnIdentifier(col, identifier);
   }

   /**
    * Dispose this table.
    */
   public void dispose() {
   }

   /**
    * Clone this object.
    */
   @Override
   public Object clone() {
      try {
         DefaultTable obj = (DefaultTable) super.clone();
         // super.clone shares the data array, but the identifiers get their own copy so renaming a
         // column in one table leaves the other unchanged.
         obj.identifiers = (XIdentifierContainer) identifiers.clone();
         // The copied container must point at the new table, not at the original.
         obj.identifiers.setTable(obj);
         return obj;
      }
      catch(Exception ex) {
         // Any failure is logged and the method returns null.
         ReportLog.print(ex, ReportLog.ERROR);
      }

      return null;
   }

   @Override
   public TableDataDescriptor getDescriptor() {
      return new DefaultTableDataDescriptor(this);
   }

   // data
   private Object[][] data;
   // identifiers
   private XIdentifierContainer identifiers;
}
