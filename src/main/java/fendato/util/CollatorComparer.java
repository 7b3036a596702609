package fendato.util;

import java.text.Collator;

/**
 * CollatorComparer is used to compare strings in a collated order.
 *
 */

public class CollatorComparer implements Comparer
{
   /**
    * Construct a CollatorComparer.
    */
   public CollatorComparer()
   {
      // Uses the collator for the default locale.
      collator = Collator.getInstance();
   }
   
   /**
    * Create a CollatorComparer.
    * @param collator sort rule.
    */
   public CollatorComparer(Collator collator)
   {
      this.collator = collator;
   }

   /**
    * Compare the string forms of two Objects regarding the collated order.
    */
   public int compare(Object obj1, Object obj2)
   {
      // Without a collator, falls back to String.compareTo, which orders by character code. Both
      // arguments must be non-null because toString is called on each.
      return (collator != null) ? collator.compare(obj1.toString(), 
         obj2.toString()) : obj1.toString().compareTo(obj2.toString());
   }

   private transient Collator collator;
}
