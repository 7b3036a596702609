package fendato.util;

import java.util.LinkedHashSet;

/**
 * A set that keeps its items in the order they were added.
 */
public class OrderedSet extends LinkedHashSet {
   /**
    * Create an empty set.
    */
   public OrderedSet() {
      super();
   }
}
