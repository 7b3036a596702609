package fendato.graph.data;

import java.io.Serializable;
import java.util.Comparator;

/**
 * DataSet represents a data table.
 */
public interface DataSet extends Cloneable, Serializable {
   /**
    * Get data at a cell.
    * @param name the field name.
    * @param row zero based row index, where 0 refers to the first row of data.
    */
   Object getData(String name, int row);

   /**
    * Get data at a cell.
    * @param col zero based column index, where 0 refers to the first column.
    * @param row zero based row index, where 0 refers to the first row of data.
    */
   Object getData(int col, int row);

   /**
    * Get the column name.
    * @param col zero based column index, where 0 refers to the first column.
    */
   String getHeader(int col);

   /**
    * Get the data type at a field.
    * @param name the field name.
    */
   Class getType(String name);

   /**
    * Get the column with the specified name.
    * @param name the specified column name.
    * @return the column index or -1 if not exists.
    */
   int indexOfHeader(String name);

   /**
    * Get the comparator for a field.
    * @param name the field name.
    * @return the comparator for the field.
    */
   Comparator getComparator(String name);

   /**
    * Check if the field is marked as a measure.
    * @param name the field name.
    */
   boolean isMeasure(String name);

   /**
    * Check if the field is marked as a dimension.
    * @param name the field name.
    */
   boolean isDimension(String name);

   /**
    * Check if the field is marked as an aggregate field.
    * @param name the field name.
    */
   boolean isAggregate(String name);

   /**
    * Get the row count in the dataset.
    */
   int getRowCount();

   /**
    * Get the column count in the data set.
    */
   int getColCount();
}
