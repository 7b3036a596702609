package fendato.sree.corba;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Reads and writes the IDL type serializable, a sequence of octets that
 * carries a serialized Java object.
 */
public abstract class serializableHelper {
   /**
    * Read a sequence: its length, then the bytes.
    */
   public static byte[] read(InputStream istream) {
      byte[] value = new byte[istream.read_long()];
      istream.read_octet_array(value, 0, value.length);
      return value;
   }

   /**
    * Write a sequence; null is written as an empty one.
    */
   public static void write(OutputStream ostream, byte[] value) {
      int n = value == null ? 0 : value.length;
      ostream.write_long(n);

      if(n > 0) {
         ostream.write_octet_array(value, 0, n);
      }
   }
}
