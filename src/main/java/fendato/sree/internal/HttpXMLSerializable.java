package fendato.sree.internal;

import fendato.util.XMLSerializable;

/**
 * XMLSerializable interface indicates the class can be serialized into
 * an xml format.
 */
public interface HttpXMLSerializable extends XMLSerializable {
   /**
    * Encode the serialized object into a byte encoded string to be used
    * as an attribute value. This method is invoked when this element
    * is written to an output stream.
    */
   public String byteEncode(String v);

   /**
    * Decode a byte encoded string into a serialized object. This method is
    * invoked when an xml is parsed into this object.
    */
   public String byteDecode(String v);

   /**
    * Get whether this content is encoded. Some Http XMLSerializable objects may
    * have multiple output methods (depending on what the caller's needs),
    * this method indicates whether the content is encoded or not.
    * @return whether the content is encoded.
    */
   public boolean isEncoding();

   /**
    * Set an encoding flag.
    * @param b set whether the content is encoded.
    */
   public void setEncoding(boolean b);
}
