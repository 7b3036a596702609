package fendato.sree.corba;

import org.omg.CORBA.portable.InputStream;

/**
 * Reads the IDL type intList, a sequence of longs, as an int array.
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
}
