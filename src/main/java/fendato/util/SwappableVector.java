package fendato.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * <tt>SwappableVector</tt> is a <tt>Vector</tt> that can be
 * swapped to disk (via an <tt>ObjectSwapper</tt>) when not in use to
 * increase memory efficiency.
 *
 * This class should be used only when you need to keep a long life cycle
 * reference of the objects contained in the container. Always dispose this
 * container when you are done with it.
 */
public final class SwappableVector extends Vector implements ObjectSwapper.ManagedObject {
   ///////////////////////////////////////////////////////////////////////////
   // Implementation of ManagedObject
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Mark the object so it will be swapped out by the <tt>ObjectSwapper</tt>
    * as necessary to save memory.
    */
   public synchronized void swap() {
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
      // Only the element array is saved. elementCount stays in memory, so size() is right even
      // while swapped out.
      out.writeObject(elementData);
   }

   /**
    * Called by the <tt>ObjectSwapper</tt> to restore the
    * object from an <tt>ObjectInputStream</tt> when it is needed again.
    */
   public synchronized void read(ObjectInputStream in) throws IOException {
      try {
         elementData = (Object[]) in.readObject();
      }
      catch(ClassNotFoundException e) {
         throw new IOException(e.toString());
      }
   }

   /**
    * Called by the <tt>ObjectSwapper</tt> to clear any data being
    * used by the object and release the resources. Called otherwise, as
    * <tt>List.clear</tt>, it removes all elements.
    */
   public synchronized void clear() {
      // The swapper holds the lock of the key while it writes and clears the data.
      if(swapKey != null && Thread.holdsLock(swapKey)) {
         // elementCount is left as it is, so the count is still reported while elementData is
         // null.
         elementData = null;
      }
      else {
         removeAllElements();
      }
   }

   ///////////////////////////////////////////////////////////////////////////
   // Methods for restoring and releasing the swapped data
   ///////////////////////////////////////////////////////////////////////////

   /**
    * Instantiate the vector from the swapped data. If the vector is
    * already loaded, it does nothing.
    */
   private synchronized void restore() {
      if(elementData == null) {
         ObjectSwapper.getObjectSwapper().restore(swapKey);
      }
   }

   /**
    * Release the data associated with this vector so it
    * will no longer be swapped out by the <tt>ObjectSwapper</tt>.
    */
   private synchronized void invalidate() {
      // Every mutating method calls this first. It loads the data and unregisters, so after a
      // change the vector stays in memory until swap() is called again.
      if(swapKey != null) {
         restore();
         ObjectSwapper.getObjectSwapper().remove(swapKey);
         swapKey = null;
      }
   }

   /**
    * Release the data associated with this vector so it
    * will no longer be swapped out by the <tt>ObjectSwapper</tt>, and
    * mark the vector as disposed.
    */
   public synchronized void dispose() {
      if(swapKey != null) {
         restore();
         ObjectSwapper.getObjectSwapper().remove(swapKey);
         swapKey = null;
      }

      // Accessors that check this flag throw DisposedException from now on. The data itself is not
      // released here.
      disposed = true;
   }

   /**
    * Check if the vector is disposed.
    */
   public synchronized boolean isDisposed() {
      return disposed;
   }

   public SwappableVector(int initialCapacity, int capacityIncrement) {
      super(initialCapacity, capacityIncrement);
      // Sequence number used only in the DisposedException message. It does not affect hashCode().
      hash = counter++;
   }

   public SwappableVector(int initialCapacity) {
      super(initialCapacity);
      hash = counter++;
   }

   public SwappableVector() {
      super();
      hash = counter++;
   }

   public SwappableVector(Collection c) {
      super(c);
      hash = counter++;
   }

   ///////////////////////////////////////////////////////////////////////////
   // Override methods from Vector, modify them so they can be swapped out
   ///////////////////////////////////////////////////////////////////////////

   public synchronized void copyInto(Object anArray[]) {
      restore();
      super.copyInto(anArray);
   }

   /**
    * While registered, elementData is handled through the swapper, so it is not reallocated here.
    */
   public synchronized void trimToSize() {
      // Do nothing while the data is managed by the swapper.
      if(swapKey == null) {
         super.trimToSize();
      }
   }

   public synchronized void ensureCapacity(int minCapacity) {
      // Invalidate because modification will be made.
      invalidate();

      super.ensureCapacity(minCapacity);
   }

   public synchronized void setSize(int newSize) {
      // Invalidate because modification will be made.
      invalidate();

      super.setSize(newSize);
   }

   /**
    * Reads elementData without restoring it, so this returns 0 while swapped out.
    */
   public synchronized int capacity() {
      return (elementData == null ? 0 : elementData.length);
   }

   /**
    * The data is loaded again, if needed, each time an element is read.
    */
   public Enumeration elements() {
      return new Enumeration() {
         int count = 0;

         public boolean hasMoreElements() {
            return count < elementCount;
         }

         public Object nextElement() {
            synchronized(SwappableVector.this) {
               if(count < elementCount) {
                  restore();
                  return elementData[count++];
               }
            }

            throw new NoSuchElementException("Vector Enumeration");
         }
      };
   }

   public synchronized Iterator iterator() {
      restore();
      return super.iterator();
   }

   public synchronized ListIterator listIterator() {
      restore();
      return super.listIterator();
   }

   public synchronized ListIterator listIterator(int index) {
      restore();
      return super.listIterator(index);
   }

   public synchronized int indexOf(Object elem, int index) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      restore();
      return super.indexOf(elem, index);
   }

   public synchronized int lastIndexOf(Object elem, int index) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      restore();
      return super.lastIndexOf(elem, index);
   }

   public synchronized Object elementAt(int index) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // touch() is called only while registered. An unregistered vector reads elementData
      // directly.
      if(swapKey != null) {
         restore();
         swapKey.touch();
      }

      // Unlike Vector, the index is checked only against the array length. For example, with size
      // 3 and capacity 10, index 5 returns null instead of throwing.
      return elementData == null ? null : elementData[index];
   }

   public synchronized Object firstElement() {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      restore();
      return super.firstElement();
   }

   public synchronized Object lastElement() {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      restore();
      return super.lastElement();
   }

   public synchronized void setElementAt(Object obj, int index) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      super.setElementAt(obj, index);
   }

   public synchronized void removeElementAt(int index) {
      // Invalidate because modification will be made.
      invalidate();

      super.removeElementAt(index);
   }

   public synchronized void insertElementAt(Object obj, int index) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      super.insertElementAt(obj, index);
   }

   public synchronized void addElement(Object obj) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      super.addElement(obj);
   }

   public synchronized boolean removeElement(Object obj) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      return super.removeElement(obj);
   }

   public synchronized void removeAllElements() {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      super.removeAllElements();
   }

   /**
    * Invalidating first means the clone copies loaded data and a null swapKey, so the clone and
    * the original never share a swapper entry.
    */
   public synchronized Object clone() {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate before the vector is cloned
      invalidate();

      return super.clone();
   }

   public synchronized Object[] toArray() {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      restore();
      return super.toArray();
   }

   public synchronized Object[] toArray(Object[] a) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      restore();
      return super.toArray(a);
   }

   public synchronized Object get(int index) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      if(swapKey != null) {
         restore();
         swapKey.touch();
      }

      // Same bounds rule as elementAt: an index below capacity but at or above size() returns
      // null.
      return elementData == null ? null : elementData[index];
   }

   public synchronized Object set(int index, Object element) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      return super.set(index, element);
   }

   public synchronized boolean add(Object o) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      return super.add(o);
   }

   public synchronized Object remove(int index) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      return super.remove(index);
   }

   public synchronized boolean addAll(Collection c) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      return super.addAll(c);
   }

   public synchronized boolean addAll(int index, Collection c) {
      if(disposed) {
         throw new DisposedException("I am disposed: " + getClass().getName() +
                                     hash);
      }

      // Invalidate because modification will be made.
      invalidate();

      return super.addAll(index, c);
   }

   protected void removeRange(int fromIndex, int toIndex) {
      // the superclass works on elementData directly, so load it first
      invalidate();
      super.removeRange(fromIndex, toIndex);
   }


   /**
    * Load and unregister the data before any class in the hierarchy is written.
    */
   private Object writeReplace() {
      invalidate();
      return this;
   }

   /**
    * Write out the vector, invalidates it first.
    */
   private synchronized void writeObject(ObjectOutputStream o) throws IOException {
      // Invalidate because state may be changing in read or write.
      invalidate();

      // invalidate() ran first, so the data is loaded and swapKey is written as null. Serializing
      // also ends swapping for this instance.
      o.defaultWriteObject();
   }

   /**
    * Shared by all instances. Each constructor takes the next value.
    */
   private static int counter = 0;
   private ObjectSwapper.SwapKey swapKey = null;
   private boolean disposed = false;
   private int hash = 0;
}
