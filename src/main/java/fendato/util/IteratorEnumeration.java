package fendato.util;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * An enumeration over an iterator. It is also an iterator itself.
 */
public class IteratorEnumeration implements Enumeration, Iterator {
   /**
    * Create an enumeration over an iterator.
    */
   public IteratorEnumeration(Iterator iterator) {
      this.iterator = iterator;
   }

   /**
    * Check if there are more elements.
    */
   public boolean hasMoreElements() {
      return iterator.hasNext();
   }

   /**
    * Get the next element.
    */
   public Object nextElement() {
      return iterator.next();
   }

   /**
    * Check if there are more elements.
    */
   public boolean hasNext() {
      return iterator.hasNext();
   }

   /**
    * Get the next element.
    */
   public Object next() {
      return iterator.next();
   }

   /**
    * Remove the last element from the underlying collection.
    */
   public void remove() {
      iterator.remove();
   }

   private Iterator iterator;
}
