package fendato.report.composition.graph;

import fendato.graph.data.DataSet;
import fendato.report.TableLens;

import java.util.Comparator;

/**
 * VSDataSet is the data of a viewsheet chart: the rows of a table lens below
 * its header row, whose cells name the columns. A column of numbers is a
 * measure; any other column is a dimension.
 */
public class VSDataSet implements DataSet {
   /**
    * Create the data of a table.
    */
   public VSDataSet(TableLens table) {
      this.table = table;
   }

   /**
    * Get the table.
    */
   public TableLens getTable() {
      return table;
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
      return table.getObject(row + table.getHeaderRowCount(), col);
   }

   /**
    * Get the header of a column: the cell of the header row, or the column
    * identifier of a table without one.
    */
   @Override
   public String getHeader(int col) {
      Object header = table.getHeaderRowCount() > 0 ? table.getObject(0, col) :
         table.getColumnIdentifier(col);
      return header == null ? null : header.toString();
   }

   /**
    * Get the type of a column.
    */
   @Override
   public Class getType(String name) {
      int col = indexOfHeader(name);
      Class type = col < 0 ? null : table.getColType(col);
      return type == null ? String.class : type;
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
    * Check if a column is aggregated: a measure of the chart is.
    */
   @Override
   public boolean isAggregate(String name) {
      return isMeasure(name);
   }

   /**
    * Get the number of rows below the header rows.
    */
   @Override
   public int getRowCount() {
      table.moreRows(Integer.MAX_VALUE);
      return table.getRowCount() - table.getHeaderRowCount();
   }

   /**
    * Get the number of columns.
    */
   @Override
   public int getColCount() {
      return table.getColCount();
   }

   private TableLens table;
}
