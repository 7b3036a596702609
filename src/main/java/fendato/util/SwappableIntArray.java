package fendato.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * It is a regular int array that can be swapped to disk if it is not used.
 */
public final class SwappableIntArray implements Serializable, ObjectSwapper.ManagedObject {
   /**
    * Keeps the caller's array by reference. Later writes through the caller's reference are not
    * tracked.
    */
   public SwappableIntArray(int[] arr) {
      this.arr = arr;
      length = arr.length;
   }

   /**
    * Get number of int items.
    * @return number of integers.
    */
   public synchronized int length() {
      // Reloads the data if it was swapped out, because restore() also refreshes length.
      if(arr == null) {
	 arr = restore();
      }

      return length;
   }

   /**
    * Get value at the specified index.
    * @param idx the specified index.
    * @return value of int type.
    */
   public synchronized int get(int idx) {
      // restore() returns arr after the swapper has called read(), which sets the field.
      int[] ar = arr;

      if(ar == null) {
	 ar = restore();
      }

      return ar[idx];
   }

   /**
    * Set value at the specified index.
    * @param idx the specified index.
    * @param intv new value of int type.
    */
   public synchronized void set(int idx, int intv) {
      // invalidate() reloads the data and unregisters from the swapper before the write. After any
      // set(), the array is no longer swapped until swap() is called again.
      invalidate();
      arr[idx] = intv;
   }

   ///////////////////////////////////////////////////////////////////////////
   // implementation for ManagedObject
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Mark the object so it will be swapped out by the <tt>ObjectSwapper</tt>
    * as necessary to save memory.
    */
   public synchronized void swap() {
      // Registers only once. Repeated calls keep the same key.
      if(swapKey == null) {
	 ObjectSwapper swapper = ObjectSwapper.getObjectSwapper();
	 swapKey = swapper.add(this);
      }
   }

   /**
    * Called by <tt>ObjectSwapper</tt> to save the object to an
    * <tt>ObjectOutputStream</tt> when necessary.
    */
   public synchronized void write(ObjectOutputStream out) throws IOException {
      out.writeObject(arr);
   }

   /**
    * Called by the <tt>ObjectSwapper</tt> to restore the
    * object from an <tt>ObjectInputStream</tt> when it is needed again.
    */
   public synchronized void read(ObjectInputStream in) throws IOException {
      try {
	 arr = (int[]) in.readObject();
	 length = arr.length;
      }
      catch(ClassNotFoundException e) {
	 throw new IOException(e.toString());
      }
   }

   /**
    * Called by the <tt>ObjectSwapper</tt> to clear any data being
    * used by the object and release the resources.
    */
   public synchronized void clear() {
      // Data is dropped only while registered, because the key is what lets restore() reload it.
      if(swapKey != null) {
	 arr = null;
	 length = 0;
      }
   }

   /**
    * To get the raw array. This could be used to avoid getting the value
    * one at a time so the setting should be very careful and avoid
    * changing the content of the array.
    *
    * @return the int array.
    */
   public int[] getArray() {
      // Writes into the returned array skip invalidate(), so the swapper registration stays in
      // place.
      return restore();
   }

   ///////////////////////////////////////////////////////////////////////////
   // methods for restoring and releasing the swapped data

   /**
    * Instantiate the int array from the swapped data. If the array is
    * already loaded, it does nothing.
    */
   private synchronized int[] restore() {
      if(arr == null) {
	 // The swapper reloads through read(). If arr is still null afterwards, length becomes 0.
	 ObjectSwapper.getObjectSwapper().restore(swapKey);
      }

      length = arr == null ? 0 : arr.length;
      return arr;
   }

   /**
    * Release the data associated with this int array so it
    * will no longer be swapped out by the <tt>ObjectSwapper</tt>.
    */
   private synchronized void invalidate() {
      if(swapKey != null) {
	 restore();
	 ObjectSwapper.getObjectSwapper().remove(swapKey);
	 swapKey = null;
      }
   }

   /**
    * Release the data associated with this int array so it
    * will no longer be swapped out by the <tt>ObjectSwapper</tt>.
    */
   public synchronized void dispose() {
      // Loads the data before removing the key, so the values stay in memory after the array stops
      // being swapped.
      if(swapKey != null) {
	 restore();
	 ObjectSwapper.getObjectSwapper().remove(swapKey);
	 swapKey = null;
      }
   }

   /**
    * Null only while the data is swapped out, since clear() drops it only when swapKey is set.
    */
   private int[] arr;
   private int length;
   private ObjectSwapper.SwapKey swapKey;
}
