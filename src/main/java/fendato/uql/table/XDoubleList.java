package fendato.uql.table;

import fendato.report.ReportLog;

import java.io.Serializable;

/**
 * A list of doubles.
 */
public final class XDoubleList implements Cloneable, Serializable {
   /**
    * Create a list of doubles. Its capacity is 10.
    */
   public XDoubleList() {
      this(10);
   }

   /**
    * Create a list of doubles with the specified capacity.
    */
   public XDoubleList(int capacity) {
      // A negative capacity throws NegativeArraySizeException. The capacity is arr.length.
      arr = new double[capacity];
   }

   /**
    * Free all the unused memory in the list.
    */
   public void trimToSize() {
      int currcap = arr.length;

      if(size < currcap) {
	 double[] olddata = arr;
	 arr = new double[size];
	 System.arraycopy(olddata, 0, arr, 0, size);
      }
   }

   /**
    * Increase the list's capacity if necessary.
    * @param mincap the desired minimum capacity.
    */
   public void ensureCapacity(int mincap) {
      int currcap = arr.length;

      if(mincap > currcap) {
	 double[] olddata = arr;
	 // Grows by half again but never below mincap. For example, 10 becomes 15, while 0 or 1 stays
	 // the same and is raised to mincap.
	 int newcap = (int) (currcap * 1.5);

	 if(newcap < mincap) {
	    newcap = mincap;
	 }

	 arr = new double[newcap];
	 // Only the first size elements are carried over.
	 System.arraycopy(olddata, 0, arr, 0, size);
      }
   }

   /**
    * Get the number of elements in the list.
    */
   public int size() {
      return size;
   }

   /**
    * Check if the list is empty.
    */
   public boolean isEmpty() {
      return size == 0;
   }

   /**
    * Check if the list contains the specified double.
    */
   public boolean contains(double val) {
      return indexOf(val) >= 0;
   }

   /**
    * Get the index of the first occurrence of the specified double.
    * @return the index, -1 if the double doesn't exists in the list.
    */
   public int indexOf(double val) {
      for(int i = 0; i < size; i++) {
	 // Matching uses ==, so NaN is never found and 0.0 matches -0.0.
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   /**
    * Get the index of the last occurrence of the specified double.
    * @return the index, -1 if the double doesn't exists in the list.
    */
   public int lastIndexOf(double val) {
      for(int i = size - 1; i >= 0; i--) {
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   public Object clone() {
      try {
	 XDoubleList fl = (XDoubleList) super.clone();

	 // The copy is trimmed to size, so the first add on the clone grows it.
	 fl.arr = new double[size];
	 System.arraycopy(arr, 0, fl.arr, 0, size);
	 return fl;
      }
      catch(Exception ex) {
         // Any failure is logged and null is returned.
         ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
   }

   /**
    * Create a double array including all the elements in the list.
    */
   public double[] toArray() {
      double[] arr = new double[size];
      System.arraycopy(this.arr, 0, arr, 0, size);
      return arr;
   }

   /**
    * Get the raw array.
    */
   public double[] getArray() {
      // Returns the backing array itself, which may be longer than size. A later growth replaces
      // it, so the caller's reference stops tracking the list.
      return arr;
   }

   /**
    * Get the element at the specified position.
    */
   public double get(int idx) {
      // idx is checked only against the array length, not against size.
      return arr[idx];
   }

   /**
    * Replace the element at the specified position with a new one.
    * @return the original element.
    */
   public double set(int idx, double val) {
      double oldval = arr[idx];
      arr[idx] = val;
      return oldval;
   }

   /**
    * Append an element to the end of the list.
    */
   public boolean add(double val) {
      ensureCapacity(size + 1);
      arr[size++] = val;
      return true;
   }

   /**
    * Insert an element to the specified position.
    */
   public void add(int idx, double val) {
      ensureCapacity(size + 1);
      // Shifts elements idx through size-1 up one slot; idx must be between 0 and size.
      System.arraycopy(arr, idx, arr, idx + 1, size - idx);
      arr[idx] = val;
      size++;
   }

   /**
    * Remove the first occurance of the specified element.
    */
   public boolean removeElement(double val) {
      for(int i = 0; i < size; i++) {
	 if(arr[i] == val) {	
	    remove(i);
	    return true;
	 }
      }

      return false;
   }

   /**
    * Remove the element at the specified position.
    * @return the element removed.
    */
   public double remove(int idx) {
      double val = arr[idx];
      // Number of elements after idx. The last slot keeps its old value but falls outside size.
      int numMoved = size - idx - 1;

      if(numMoved > 0) {
	 System.arraycopy(arr, idx + 1, arr, idx, numMoved);
      }

      size--;
      return val;
   }

   /**
    * Remove all the elements in the list.
    */
   public void clear() {
      // The array and its contents are kept; only the count resets.
      size = 0;
   }

   /**
    * Remove the elements between the specified position range.
    */
   protected void removeRange(int fromIdx, int toIdx) {
      // fromIdx is inclusive and toIdx is exclusive. For example, removing 2 to 5 from 8 elements
      // moves 3 and leaves 5.
      int numMoved = size - toIdx;
      System.arraycopy(arr, toIdx, arr, fromIdx, numMoved);
      size -= toIdx - fromIdx;
   }

   protected double[] arr;
   protected int capacity, size;
}
