package fendato.graph.data;

import java.util.Comparator;

/**
 * A data set filter used to sort the base data set.
 */
public class SortedDataSet extends AbstractDataSetFilter {
   /**
    * Creates a sorted data set.
    * @param base the specified data set.
    * @param column the specified column name to sort.
    */
   public SortedDataSet(DataSet base, String column) {
      super(base);
      this.base = base;
      // The comparator comes from the base for this column; if it is null, compare always returns
      // 0 and rows keep their base order.
      comp = base.getComparator(column);
      col = base.indexOfHeader(column);
      // Starts as the identity mapping, sized to the base row count at construction; rows added to
      // the base later are not seen.
      mapping = new int[base.getRowCount()];

      for(int i = 0; i < mapping.length; i++) {
         mapping[i] = i;
      }
   }

   /**
    * Set the sort comparator.
    */
   public void setComparator(Comparator comp) {
      // Only affects the order if called before the first data access, since the sort runs once
      // and the flag is never reset.
      this.comp = comp;
   }

   /**
    * Get the sort comparator.
    */
   public Comparator getComparator() {
      return comp;
   }

   /**
    * Sort the data set lazily, using a merge sort on the row mapping.
    */
   private void sort() {
      if(sorted) {
         return;
      }

      sorted = true;

      int[] src = mapping;
      // The clone is scratch space and the sorted order ends up in mapping, the dest argument.
      // Both arrays must start with equal content because the recursion swaps their roles at each
      // level.
      int[] dest = src.clone();
      mergeSort(dest, src, 0, mapping.length);
   }

   private void mergeSort(int[] src, int[] dest, int low, int high) {
      int length = high - low;

      // Insertion sort on smallest arrays
      if(length < 7) {
         for(int i = low; i < high; i++) {
            for(int j = i; j > low && compare(dest[j - 1], dest[j]) > 0; j--) {
               swap(dest, j, j - 1);
            }
         }
         return;
      }

      // Recursively sort halves of dest into src
      int mid = (low + high) >> 1;
      mergeSort(dest, src, low, mid);
      mergeSort(dest, src, mid, high);

      // If list is already sorted, just copy from src to dest.  This is an
      // optimization that results in faster sorts for nearly ordered lists.
      if(compare(src[mid - 1], src[mid]) <= 0) {
         System.arraycopy(src, low, dest, low, length);
         return;
      }

      // Merge sorted halves (now in src) into dest
      int p1 = low;
      int p2 = mid;

      for(int i = low; i < high; i++) {
         // On ties the left half wins, which keeps the sort stable: equal keys keep their base row
         // order.
         if(p2 >= high || (p1 < mid && compare(src[p1], src[p2]) <= 0)) {
            dest[i] = src[p1++];
         }
         else {
            dest[i] = src[p2++];
         }
      }
   }

   private int compare(int a, int b) {
      return compare(base.getData(col, a), base.getData(col, b));
   }

   protected int compare(Object a, Object b) {
      return comp != null ? comp.compare(a, b) : 0;
   }

   private void swap(int[] a, int i, int j) {
      int t = a[i];
      a[i] = a[j];
      a[j] = t;
   }

   /**
    * Get data at a cell.
    * @param name the field name.
    * @param row zero based row index, where 0 refers to the first row of data.
    */
   public Object getData(String name, int row) {
      sort();
      return base.getData(name, mapping[row]);
   }

   /**
    * Get data at a cell.
    * @param col zero based column index, where 0 refers to the first column.
    * @param row zero based row index, where 0 refers to the first row of data.
    */
   public Object getData(int col, int row) {
      sort();
      return base.getData(col, mapping[row]);
   }

   /**
    * Get the column name.
    * @param col zero based column index, where 0 refers to the first column.
    */
   public String getHeader(int col) {
      return base.getHeader(col);
   }

   /**
    * Get the data type at a field.
    * @param name the field name.
    */
   public Class getType(String name) {
      return base.getType(name);
   }

   /**
    * Get the column with the specified name.
    * @param name the specified column name.
    * @return the column index or -1 if not exists.
    */
   public int indexOfHeader(String name) {
      return base.indexOfHeader(name);
   }

   /**
    * Get the comparator for a field.
    * @param name the field name.
    * @return the comparator for the field.
    */
   public Comparator getComparator(String name) {
      return base.getComparator(name);
   }

   /**
    * Check if the field is marked as a measure.
    * @param name the field name.
    */
   public boolean isMeasure(String name) {
      return base.isMeasure(name);
   }

   /**
    * Check if the field is marked as a dimension.
    * @param name the field name.
    */
   public boolean isDimension(String name) {
      return base.isDimension(name);
   }

   /**
    * Check if the field is marked as an aggregate field.
    * @param name the field name.
    */
   public boolean isAggregate(String name) {
      return base.isAggregate(name);
   }

   /**
    * Get the row count in the dataset.
    */
   public int getRowCount() {
      sort();
      return mapping.length;
   }

   /**
    * Get the column count in the data set.
    */
   public int getColCount() {
      return base.getColCount();
   }

   /**
    * Get the base data set.
    */
   public DataSet getDataSet() {
      return base;
   }

   /**
    * Get the index of the row in base data set.
    * @return index to the row in base.
    */
   public int getBaseRow(int row) {
      // Any row access triggers the sort first; an out-of-range row throws
      // ArrayIndexOutOfBoundsException.
      sort();
      return mapping[row];
   }

   /**
    * Get the index of the col in base data set.
    * @return index to the column in base.
    */
   public int getBaseCol(int col) {
      return col;
   }

   private DataSet base;
   private int col;
   private Comparator comp;
   private int[] mapping;
   private boolean sorted;
}
