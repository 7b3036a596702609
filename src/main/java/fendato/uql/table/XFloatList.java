package fendato.uql.table;

import fendato.report.ReportLog;

import java.io.Serializable;

/**
 * A list of floats.
 */
public final class XFloatList implements Cloneable, Serializable {
   /**
    * Create a list of floats. Its capacity is 10.
    */
   public XFloatList() {
      this(10);
   }

   /**
    * Create a list of floats with the specified capacity.
    */
   public XFloatList(int capacity) {
      // A negative capacity throws NegativeArraySizeException. arr.length is the real capacity.
      arr = new float[capacity];
   }

   /**
    * Free all the unused memory in the list.
    */
   public void trimToSize() {
      int currcap = arr.length;

      if(size < currcap) {
	 float[] olddata = arr;
	 arr = new float[size];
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
	 float[] olddata = arr;
	 // Grows by half again but at least to mincap. For example, 10 becomes 15, and 0 or 1 is
	 // raised to mincap.
	 int newcap = (int) (currcap * 1.5);

	 if(newcap < mincap) {
	    newcap = mincap;
	 }

	 arr = new float[newcap];
	 // Only the first size elements are copied.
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
    * Check if the list contains the specified float.
    */
   public boolean contains(float val) {
      return indexOf(val) >= 0;
   }

   /**
    * Get the index of the first occurrence of the specified float.
    * @return the index, -1 if the float doesn't exists in the list.
    */
   public int indexOf(float val) {
      for(int i = 0; i < size; i++) {
	 // Matching uses ==, so NaN never matches and 0.0f equals -0.0f.
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   /**
    * Get the index of the last occurrence of the specified float.
    * @return the index, -1 if the float doesn't exists in the list.
    */
   public int lastIndexOf(float val) {
      for(int i = size - 1; i >= 0; i--) {
	 if(val == arr[i]) {
	    return i;
	 }
      }

      return -1;
   }

   public Object clone() {
      try {
	 XFloatList fl = (XFloatList) super.clone();

	 // The copy holds exactly size slots, so the clone grows on its first add.
	 fl.arr = new float[size];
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
    * Create a float array including all the elements in the list.
    */
   public float[] toArray() {
      float[] arr = new float[size];
      System.arraycopy(this.arr, 0, arr, 0, size);
      return arr;
   }

   /**
    * Get the raw array.
    */
   public float[] getArray() {
      // Returns the live backing array, possibly longer than size. Growth swaps it out, so an old
      // reference goes stale.
      return arr;
   }

   /**
    * Get the element at the specified position.
    */
   public float get(int idx) {
      // Bounds are checked only against the array length, not against size.
      return arr[idx];
   }

   /**
    * Replace the element at the specified position with a new one.
    * @return the original element.
    */
   public float set(int idx, float val) {
      float oldval = arr[idx];
      arr[idx] = val;
      return oldval;
   }

   /**
    * Append an element to the end of the list.
    */
   public boolean add(float val) {
      ensureCapacity(size + 1);
      arr[size++] = val;
      return true;
   }

   /**
    * Insert an element to the specified position.
    */
   public void add(int idx, float val) {
      ensureCapacity(size + 1);
      // Moves idx through size-1 up one slot; idx must be between 0 and size.
      System.arraycopy(arr, idx, arr, idx + 1, size - idx);
      arr[idx] = val;
      size++;
   }

   /**
    * Remove the first occurance of the specified element.
    */
   public boolean removeElement(float val) {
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
   public float remove(int idx) {
      float val = arr[idx];
      // Elements after idx to shift down. The vacated last slot keeps its value outside size.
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
      // The array is kept; only size resets.
      size = 0;
   }

   /**
    * Remove the elements between the specified position range.
    */
   protected void removeRange(int fromIdx, int toIdx) {
      // toIdx is exclusive. For example, removing 1 to 3 from 6 moves 3 elements and leaves 4.
      int numMoved = size - toIdx;
      System.arraycopy(arr, toIdx, arr, fromIdx, numMoved);
      size -= toIdx - fromIdx;
   }

   protected float[] arr;
   protected int capacity, size;
}
