package fendato.util;

/**
 * An XML serializable object that is written under the name of another
 * class, which reads it back.
 */
public interface CustomXMLSerializable {
   /**
    * Get the class written as the class of this object.
    */
   public Class getSerializedClass();
}
