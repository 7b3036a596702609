package fendato.graph.data;

import fendato.util.Tool;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

/**
 * A filter that filters data based on a filter condition.
 *
 */
public class SubDataSet extends AbstractDataSetFilter {
   /**
    * Create a filter that filters data by a column filter condition.
    * @param base the base data set.
    * @param cond the map from column name to column value for filtering
    * the base data set.
    */
   public SubDataSet(DataSet base, Map cond) {
      super(base);
      this.dset = base;

      Vector rows = new Vector();

      // Loop once through base, and find rows that match the cond.
      for(int i = 0; i < base.getRowCount(); i++) {
         if(match(base, i, cond)) {
            rows.add(new Integer(i));
         }
      }

      // When no row matches, mapping has zero length and the row count is 0.
      mapping = new int[rows.size()];

      for(int i = 0; i < rows.size(); i++) {
         mapping[i] = ((Integer) rows.get(i)).intValue();
      }
   }

   /**
    * Create a filter with the specified row index mapping.
    * @param base the base data set.
    * @param mapping the specified row index mapping.
    */
   public SubDataSet(DataSet base, int[] mapping) {
      super(base);
      this.dset = base;
      // The array is stored as given, not copied; its entries must be valid base row indices, and
      // later changes to it show through.
      this.mapping = mapping;
   }

   /**
    * Check if a row matches all values in the cond map.
    */
   private boolean match(DataSet base, int row, Map cond) {
      // Every key must match, so an empty map matches every row. Keys must be Strings or the cast
      // throws ClassCastException.
      for(Iterator it = cond.keySet().iterator(); it.hasNext(); ) {
         String header = (String) it.next();

         // Compares the condition value with the cell in the same named column of the base row.
         if(!Tool.equals(cond.get(header), base.getData(header, row))) {
            return false;
         }
      }

      return true;
   }

   /**
    * Get the row count in the dataset.
    */
   public int getRowCount() {
      return mapping.length;
   }

   /**
    * Get the column count in the data set.
    */
   public int getColCount() {
      return dset.getColCount();
   }

   /**
    * Get data at a cell.
    * @param name the field name.
    * @param row zero based row index, where 0 refers to the first row of data.
    */
   public Object getData(String name, int row) {
      // Row is an index into mapping; an out-of-range row throws ArrayIndexOutOfBoundsException.
      return dset.getData(name, mapping[row]);
   }

   /**
    * Get data at a cell.
    * @param col zero based column index, where 0 refers to the first column.
    * @param row zero based row index, where 0 refers to the first row of data.
    */
   public Object getData(int col, int row) {
      return dset.getData(col, mapping[row]);
   }

   /**
    * Get the column name.
    * @param col zero based column index, where 0 refers to the first column.
    */
   public String getHeader(int col) {
      return dset.getHeader(col);
   }

   /**
    * Get the data type at a field.
    * @param name the field name.
    */
   public Class getType(String name) {
      return dset.getType(name);
   }

   /**
    * Get the column with the specified name.
    * @param name the specified column name.
    * @return the column index or -1 if not exists.
    */
   public int indexOfHeader(String name) {
      return dset.indexOfHeader(name);
   }

   /**
    * Get the comparator for a field.
    * @param name the field name.
    * @return the comparator for the field.
    */
   public Comparator getComparator(String name) {
      return dset.getComparator(name);
   }

   /**
    * Check if the field is marked as a measure.
    * @param name the field name.
    */
   public boolean isMeasure(String name) {
      return dset.isMeasure(name);
   }

   /**
    * Check if the field is marked as a dimension.
    * @param name the field name.
    */
   public boolean isDimension(String name) {
      return dset.isDimension(name);
   }

   /**
    * Check if the field is marked as an aggregate field.
    * @param name the field name.
    */
   public boolean isAggregate(String name) {
      return dset.isAggregate(name);
   }

   /**
    * Get the base data set.
    */
   public DataSet getDataSet() {
      return dset;
   }

   /**
    * Get the index of the row in base data set.
    * @return index to the row in base, -1 if not exists.
    */
   public int getBaseRow(int row) {
      // Returns the stored mapping entry; an out-of-range row throws rather than returning -1.
      return mapping[row];
   }

   /**
    * Get the index of the col in base data set.
    * @return index to the column in base.
    */
   public int getBaseCol(int col) {
      // Filtering drops rows only, so column indices pass through unchanged.
      return col;
   }

   private DataSet dset;
   private int[] mapping; // index mapping
}
