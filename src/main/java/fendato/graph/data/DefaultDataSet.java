package fendato.graph.data;

import java.util.Comparator;

/**
 * DefaultDataSet is a data set held in a two dimensional array: the first
 * row holds the headers, the other rows the values. A column whose values
 * are numbers is a measure; any other column is a dimension.
 */
public class DefaultDataSet implements DataSet {
   /**
    * Create a data set of an array whose first row holds the headers.
    */
   public DefaultDataSet(Object[][] data) {
      this.data = data;
   }

   /**
    * Get a value by column name.
    */
   @Override
   public Object getData(String name, int row) {
      return getData(indexOfHeader(name), row);
   }

   /**
    * Get a value by column index.
    */
   @Override
   public Object getData(int col, int row) {
      return data[row + 1][col];
   }

   /**
    * Get the header of a column.
    */
   @Override
   public String getHeader(int col) {
      Object header = data[0][col];
      return header == null ? null : header.toString();
   }

   /**
    * Get the type of a column: the class of its first value that is not
    * null, String if all are null.
    */
   @Override
   public Class getType(String name) {
      int col = indexOfHeader(name);

      for(int r = 1; col >= 0 && r < data.length; r++) {
         if(data[r][col] != null) {
            return data[r][col].getClass();
         }
      }

      return String.class;
   }

   /**
    * Get the index of a column, -1 if no column has the header.
    */
   @Override
   public int indexOfHeader(String name) {
      for(int i = 0; i < getColCount(); i++) {
         if(name != null && name.equals(getHeader(i))) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Get the comparator of a column, null for the natural order.
    */
   @Override
   public Comparator getComparator(String name) {
      return null;
   }

   /**
    * Check if a column holds numbers.
    */
   @Override
   public boolean isMeasure(String name) {
      return Number.class.isAssignableFrom(getType(name));
   }

   /**
    * Check if a column is a dimension: it does not hold numbers.
    */
   @Override
   public boolean isDimension(String name) {
      return indexOfHeader(name) >= 0 && !isMeasure(name);
   }

   /**
    * Check if a column is aggregated: the values of an array are not.
    */
   @Override
   public boolean isAggregate(String name) {
      return false;
   }

   /**
    * Get the number of rows, the header row left out.
    */
   @Override
   public int getRowCount() {
      return data.length - 1;
   }

   /**
    * Get the number of columns.
    */
   @Override
   public int getColCount() {
      return data.length == 0 ? 0 : data[0].length;
   }

   private Object[][] data;
}
