package fendato.util;

/**
 * An object that can be compared with another by its content (rather than
 * by identity or equals).
 */
public interface ContentObject {
   /**
    * Check if another object has the same content.
    */
   public boolean equalsContent(Object obj);
}
