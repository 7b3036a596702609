package fendato.uql.table;

import fendato.report.ReportLog;

import java.io.Serializable;

/**
 * A list of primitive integers.
 */
public final class XIntList implements Cloneable, Serializable {
   /**
    * Create a list of integers. Its capacity is 10.
    */
   public XIntList() {
      this(10);
   }

   /**
    * Create a list of integers with the specified capacity.
    */
   public XIntList(int capacity) {
      // A negative capacity throws NegativeArraySizeException. The array length serves as the
      // capacity.
      arr = new int[capacity];
   }

   /**
    * Free all the unused memory in the list.
    */
   public void trimToSize() {
      int currcap = arr.length;

      if(size < currcap) {
	 int[] olddata = arr;
	 arr = new int[size];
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
	 int[] olddata = arr;
	 // Grows by half again, and to mincap if that is larger. For example, 10 becomes 15, and from
	 // 0 or 1 it jumps straight to mincap.
	 int newcap = (int) (currcap * 1.5);

	 if(newcap < mincap) {
	    newcap = mincap;
	 }

	 arr = new int[newcap];
	 // Copies only the live elements, the first size.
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
    * Check if the list contains the specified integer.
    */
   public boolean contains(int val) {
      return indexOf(val) >= 0;
   }

   /**
    * Get the index of the first occurrence of the specified integer.
    * @return the index, -1 if the integer doesn't exists in the list.
    */
   public int indexOf(int val) {
      for(int i = 0; i < size; i++) {
	 // Exact int equality, so duplicates are found in index order.
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   /**
    * Get the index of the last occurrence of the specified integer.
    * @return the index, -1 if the integer doesn't exists in the list.
    */
   public int lastIndexOf(int val) {
      for(int i = size - 1; i >= 0; i--) {
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   public Object clone() {
      try {
	 XIntList il = (XIntList) super.clone();

	 // The clone's array has exactly size slots and grows on its first add.
	 il.arr = new int[size];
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
    * Create an integer array including all the elements in the list.
    */
   public int[] toArray() {
      int[] arr = new int[size];
      System.arraycopy(this.arr, 0, arr, 0, size);
      return arr;
   }

   /**
    * Get the raw array.
    */
   public int[] getArray() {
      // Returns the backing array, not a copy. It may be longer than size and is replaced on
      // growth.
      return arr;
   }

   /**
    * Get the element at the specified position.
    */
   public int get(int idx) {
      // idx is checked against the array length only, so slots past size can still be read.
      return arr[idx];
   }

   /**
    * Replace the element at the specified position with a new one.
    * @return the original element.
    */
   public int set(int idx, int val) {
      int oldval = arr[idx];
      arr[idx] = val;
      return oldval;
   }

   /**
    * Append an element to the end of the list.
    */
   public boolean add(int val) {
      ensureCapacity(size + 1);
      arr[size++] = val;
      return true;
   }

   /**
    * Insert an element to the specified position.
    */
   public void add(int idx, int val) {
      ensureCapacity(size + 1);
      // Shifts idx through size-1 right by one; idx must lie in 0 to size.
      System.arraycopy(arr, idx, arr, idx + 1, size - idx);
      arr[idx] = val;
      size++;
   }

   /**
    * Remove the first occurance of the specified element.
    */
   public boolean removeElement(int val) {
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
   public int remove(int idx) {
      int val = arr[idx];
      // Elements after idx. The old last slot keeps its value but lies outside size.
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
      // Leaves the array in place; only the count goes to zero.
      size = 0;
   }

   /**
    * Remove the elements between the specified position range.
    */
   protected void removeRange(int fromIdx, int toIdx) {
      // fromIdx is inclusive and toIdx is exclusive. For example, removing 0 to 2 from 5 moves 3
      // and leaves 3.
      int numMoved = size - toIdx;
      System.arraycopy(arr, toIdx, arr, fromIdx, numMoved);
      size -= toIdx - fromIdx;
   }

   protected int[] arr;
   protected int capacity, size;
}
