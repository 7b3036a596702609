package fendato.uql.table;

import fendato.report.ReportLog;

import java.io.Serializable;

/**
 * A list of primitive longs.
 */
public final class XLongList implements Cloneable, Serializable {
   /**
    * Create a list of longs. Its capacity is 10.
    */
   public XLongList() {
      this(10);
   }

   /**
    * Create a list of longs with the specified capacity.
    */
   public XLongList(int capacity) {
      // A negative capacity throws NegativeArraySizeException. Capacity is arr.length.
      arr = new long[capacity];
   }

   /**
    * Free all the unused memory in the list.
    */
   public void trimToSize() {
      int currcap = arr.length;

      if(size < currcap) {
	 long[] olddata = arr;
	 arr = new long[size];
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
	 long[] olddata = arr;
	 // Grows by half again and never below mincap. For example, 10 becomes 15, and 0 or 1 is
	 // raised to mincap.
	 int newcap = (int) (currcap * 1.5);

	 if(newcap < mincap) {
	    newcap = mincap;
	 }

	 arr = new long[newcap];
	 // Only the first size elements survive the move.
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
    * Check if the list contains the specified long.
    */
   public boolean contains(long val) {
      return indexOf(val) >= 0;
   }

   /**
    * Get the index of the first occurrence of the specified long.
    * @return the index, -1 if the long doesn't exists in the list.
    */
   public int indexOf(long val) {
      for(int i = 0; i < size; i++) {
	 // Exact long equality; the first match in index order wins.
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   /**
    * Get the index of the last occurrence of the specified long.
    * @return the index, -1 if the long doesn't exists in the list.
    */
   public int lastIndexOf(long val) {
      for(int i = size - 1; i >= 0; i--) {
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   public Object clone() {
      try {
	 XLongList il = (XLongList) super.clone();

	 // The clone holds exactly size slots and grows on its first add.
	 il.arr = new long[size];
	 System.arraycopy(arr, 0, il.arr, 0, size);
	 return il;
      }
      catch(Exception ex) {
         // Any failure is logged and null is returned.
         ReportLog.print(ex, ReportLog.ERROR);
	 return null;
      }
   }

   /**
    * Create a long array including all the elements in the list.
    */
   public long[] toArray() {
      long[] arr = new long[size];
      System.arraycopy(this.arr, 0, arr, 0, size);
      return arr;
   }

   /**
    * Get the raw array.
    */
   public long[] getArray() {
      // Returns the backing array itself, possibly longer than size. Growth replaces it, so old
      // references stop tracking the list.
      return arr;
   }

   /**
    * Get the element at the specified position.
    */
   public long get(int idx) {
      // Checked against the array length only, not against size.
      return arr[idx];
   }

   /**
    * Replace the element at the specified position with a new one.
    * @return the original element.
    */
   public long set(int idx, long val) {
      long oldval = arr[idx];
      arr[idx] = val;
      return oldval;
   }

   /**
    * Append an element to the end of the list.
    */
   public boolean add(long val) {
      ensureCapacity(size + 1);
      arr[size++] = val;
      return true;
   }

   /**
    * Insert an element to the specified position.
    */
   public void add(int idx, long val) {
      ensureCapacity(size + 1);
      // Shifts idx through size-1 up one slot; idx must be in 0 to size.
      System.arraycopy(arr, idx, arr, idx + 1, size - idx);
      arr[idx] = val;
      size++;
   }

   /**
    * Remove the first occurance of the specified element.
    */
   public boolean removeElement(long val) {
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
   public long remove(int idx) {
      long val = arr[idx];
      // Count of elements after idx. The old last slot keeps its value outside size.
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
      // Keeps the array; only size goes to zero.
      size = 0;
   }

   /**
    * Remove the elements between the specified position range.
    */
   protected void removeRange(int fromIdx, int toIdx) {
      // toIdx is exclusive. For example, removing 3 to 4 from 7 moves 3 elements and leaves 6.
      int numMoved = size - toIdx;
      System.arraycopy(arr, toIdx, arr, fromIdx, numMoved);
      size -= toIdx - fromIdx;
   }

   protected long[] arr;
   protected int capacity, size;
}
