package fendato.util;

import java.util.Comparator;

/**
 * Compare strings ignoring case.
 */
public class ICComparator implements Comparator {
   /**
    * Compares its two arguments for order. 
    * @return	   a negative integer, zero, or a positive integer as the
    *           first argument is less than, equal to, or greater than the 
    * 	       second.
    */		     
   @Override
   public int compare(Object o1, Object o2){
      // All ordering, including null handling, comes from Tool.compare. This class only fixes its
      // third argument to false.
      return Tool.compare(o1, o2, false);
   }
}
