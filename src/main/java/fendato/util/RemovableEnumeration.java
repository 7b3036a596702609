package fendato.util;

import java.util.Enumeration;

/**
 * An enumeration that can remove the element it gave last from its source.
 */
public interface RemovableEnumeration extends Enumeration {
   /**
    * Remove the element given last by nextElement.
    * @return the element removed.
    */
   public Object removeElement();
}
