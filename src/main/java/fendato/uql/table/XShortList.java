package fendato.uql.table;

import fendato.report.ReportLog;

import java.io.Serializable;

/**
 * XShortList, a list of short.
 */
public final class XShortList implements Cloneable, Serializable {
   /**
    * Constructor.
    */
   public XShortList() {
      // Starts with room for 10 shorts; the array grows as elements are added.
      this(10);
   }

   /**
    * Constructor.
    */
   public XShortList(int cap) {
      this.arr = new short[cap];
   }

   /**
    * Minimize memory for this list to the minimum necessary.
    */
   public void trimToSize() {
      int len = arr.length;

      // After trimming, the array length equals size, so the next add has to reallocate.
      if(this.size < len) {
         short[] arr = this.arr;
         this.arr = new short[this.size];
         System.arraycopy(arr, 0, this.arr, 0, this.size);
      }
   }

   /**
    * Ensures the list can handle at least cap (capacity) number
    * of elements.
    */
   public void ensureCapacity(int cap) {
      int len = arr.length;

      // if already satisfied
      if(cap <= len) {
         return;
      }

      // new length grows by 50% or is set to req'ed capacity,
      // whichever is largest
      int newLen = (int) (len * 1.5);

      // A 50% step can fall short of a large request, and is zero when the array is empty, so the
      // exact request wins. E.g. length 10 and cap 12 give 15; length 10 and cap 40 give 40.
      if(newLen < cap) {
         newLen = cap;
      }

      // create and populate new array
      short[] arr = this.arr;
      this.arr = new short[newLen];
      // Only the first size slots are copied; the remaining slots hold zero.
      System.arraycopy(arr, 0, this.arr, 0, this.size);
   }

   /**
    * Get number of elements in list.
    */
   public int size() {
      return size;
   }

   /**
    * Get if list is empty of no elements.
    */
   public boolean isEmpty() {
      return size == 0;
   }

   /**
    * Get if list contains specified element.
    */
   public boolean contains(short e) {
      return indexOf(e) >= 0;
   }

   /**
    * Get index where specified element is located.
    */
   public int indexOf(short e) {
      for(int i = 0; i < size; i++) {
         if(e == arr[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Get index where last occurrence of specified element is
    * located.
    */
   public int lastIndexOf(short e) {
      for(int i = size - 1; i >= 0; i--) {
         if(e == arr[i]) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Create a distinct shallow clone of this list.
    */
   public Object clone() {
      try {
         // The copy gets its own array of exactly size elements, so a change to either list never
         // reaches the other.
         XShortList list = (XShortList) super.clone();
         list.arr = new short[this.size];
         System.arraycopy(arr, 0, list.arr, 0, this.size);

         return list;
      }
      catch(Exception e) {
         ReportLog.print(e, ReportLog.ERROR);
      }

      return null;
   }

   /**
    * Get copy of the elements in the list.
    */
   public short[] toArray() {
      short[] clone = new short[this.size];
      System.arraycopy(arr, 0, clone, 0, this.size);
      return clone;
   }

   /**
    * Get the underlying array of this list.
    */
   public short[] getArray() {
      // Returns the live backing array, not a copy. It may be longer than size, and entries past
      // size are not elements.
      return arr;
   }

   /**
    * Get specified element in list.
    */
   public short get(int i) {
      return arr[i];
   }

   /**
    * Set specified element in list.
    */
   public short set(int i, short e) {
      short old = arr[i];
      arr[i] = e;

      return old;
   }

   /**
    * Add specified element to length of list. This will increase
    * the list length by one.
    */
   public boolean add(short e) {
      ensureCapacity(size + 1);
      arr[size++] = e;
      return true;
   }

   /**
    * Add specified element at specified index. All array elements
    * at specified index onward are shifted up by one.
    */
   public void add(int i, short e) {
      ensureCapacity(size + 1);
      // Elements i..size-1 move up one slot; arraycopy handles the overlapping ranges. Valid i
      // runs from 0 to size.
      System.arraycopy(arr, i, arr, i + 1, size - i);
      arr[i] = e;
      size++;
   }

   /**
    * Remove element in list at first index where specified element
    * is found.
    */
   public boolean removeElement(short e) {
      for(int i = 0; i < size; i++) {
         if(arr[i] == e) {
            this.remove(i);
            return true;
         }
      }

      return false;
   }

   /**
    * Remove element at specified position.
    */
   public short remove(int i) {
      short oldValue = arr[i];

      // Elements after i shift down one slot; removing the last element moves nothing.
      int numMoved = this.size - i - 1;

      if(numMoved > 0) {
         System.arraycopy(arr, i + 1, arr, i, numMoved);
      }
      this.size--;

      return oldValue;
   }

   /**
    * Clear all elements in this list.
    */
   public void clear() {
      // Only the count is reset; the array keeps its length and old values.
      size = 0;
   }

   /**
    * This will remove the elements from i to j-1.
    */
   protected void removeRange(int i, int j) {
      // E.g. size 10, i 2, j 5: elements 5..9 move to 2..6 and size becomes 7.
      int numMoved = this.size - j;
      System.arraycopy(arr, j, arr, i, numMoved);

      int newSize = this.size - (j - i);
      this.size = newSize;
   }

   protected short[] arr;
   protected int size;
   protected int capacity;
}
