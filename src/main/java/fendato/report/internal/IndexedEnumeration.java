package fendato.report.internal;

import java.util.Enumeration;

/**
 * An enumeration (of report pages) that can also be read by index.
 */
public interface IndexedEnumeration extends Enumeration {
   /**
    * Get an item by index.
    */
   public Object get(int idx);

   /**
    * Get the number of items known so far.
    */
   public int size();

   /**
    * Start the enumeration again from the first item.
    */
   public void reset();

   /**
    * Release the items.
    */
   public void dispose();
}
