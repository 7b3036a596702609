package fendato.sree.corba;

import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Reads and writes the IDL type intList, a sequence of longs, as an int array.
 */
public abstract class intListHelper {
   /**
    * Read a sequence: its length, then the values.
    */
   public static int[] read(InputStream istream) {
      int[] value = new int[istream.read_long()];
      istream.read_long_array(value, 0, value.length);
      return value;
   }

   /**
    * Write a sequence; null is written as an empty one.
    */
   public static void write(OutputStream ostream, int[] value) {
      int n = value == null ? 0 : value.length;
      ostream.write_long(n);

      if(n > 0) {
         ostream.write_long_array(value, 0, n);
      }
   }
}
