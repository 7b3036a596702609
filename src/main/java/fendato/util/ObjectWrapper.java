package fendato.util;

import java.io.Serializable;

/**
 * An object that stands for another one (such as an image kept in a
 * serializable form).
 */
public interface ObjectWrapper extends Serializable {
   /**
    * Get the wrapped object.
    */
   public Object unwrap();
}
