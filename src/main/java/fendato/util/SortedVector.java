package fendato.util;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Sorted Vector is a sorted vector with a comparator. The sorted
 * vector is sorted internally by the comparator and cannot be sorted
 * externally. When applying add operation, the object will be inserted
 * to the correct position. When applying set operation, the existing
 * object at the index may be removed, then the new object will be added.
 */
public class SortedVector extends Vector {
   /**
    * Create a sorted vector.
    */
   public SortedVector(Comparator comparator) {
      super();
      this.comparator = comparator;
   }

   /**
    * Add the object, ignore the given index.
    */
   @Override
   public synchronized void add(int index, Object obj) {
      // Position is decided by the comparator; index has no effect.
      add(obj);
   }

   /**
    * Add all of the objects. Those objects will be sorted after
    * insertion.
    */
   @Override
   public synchronized boolean addAll(Collection coll) {
      // Each element is inserted at its sorted place. Returns true even for an empty collection.
      Object[] objs = coll.toArray();

      for(int i = 0; i < objs.length; i++) {
	 add(objs[i]);
      }

      return true;
   }

   /**
    * Add all of the objects, ignore the given index, just call addAll(coll).
    */
   @Override
   public synchronized boolean addAll(int index, Collection coll) {
      return addAll(coll);
   }

   /**
    * Add one object to the sorted vector.
    */
   @Override
   public synchronized boolean add(Object obj) {
      // The binary search relies on the vector staying sorted, which holds as long as every insert
      // goes through here. A miss returns -(insertionPoint)-1, so -3 gives index 2. A null
      // comparator means natural ordering.
      int index = Collections.binarySearch(this, obj, comparator);

      if(index < 0) {
	 index = -(index + 1);
      }

      insertElementAt(obj, index);
      return true;
   }

   /**
    * Update an object at given index to a new value. Unless the new value
    * is found at the given index, the object at the index is removed
    * first. The new object is then added at its sorted position.
    */
   @Override
   public synchronized Object set(int index, Object obj) {
      // If obj compares equal to the element at index, that element stays and obj is added beside
      // it. Otherwise the element at index is removed first. Returns the new object.
      int idx = Collections.binarySearch(this, obj, comparator);

      if(idx != index) {
         removeElementAt(index);
      }

      add(obj);

      return obj;
   }

   private Comparator comparator;
}
