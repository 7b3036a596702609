package fendato.util;

import java.io.Serializable;

/**
 * Interface describes  a class which defines a sort order for objects.
 */
public interface Comparer extends Serializable
{
   /**
    * This function returns a value to indicate how to order two objects.
    * A negative value indicates obj1 is less than obj2, 0 means equal,
    * and a positive value means obj1 is greater than obj2.
    * @param obj1 the first object to be compared.
    * @param obj2 the second object to be compared.
    * @return a negative value, 0 or a positive value.
    */
   int compare(Object obj1, Object obj2);
}
