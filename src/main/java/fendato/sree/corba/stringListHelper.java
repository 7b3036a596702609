package fendato.sree.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Reads and writes the IDL type stringList, a sequence of strings, as a
 * String array.
 */
public abstract class stringListHelper {
   /**
    * Get the type code of stringList.
    */
   public static synchronized TypeCode type() {
      if(typeCode == null) {
         ORB orb = ORB.init();
         typeCode = orb.create_alias_tc("IDL:fendato/sree/corba/stringList:1.0",
            "stringList", orb.create_sequence_tc(0, orb.create_string_tc(0)));
      }

      return typeCode;
   }

   /**
    * Read a sequence: its length, then each string.
    */
   public static String[] read(InputStream istream) {
      String[] value = new String[istream.read_long()];

      for(int i = 0; i < value.length; i++) {
         value[i] = istream.read_string();
      }

      return value;
   }

   /**
    * Write a sequence; null is written as an empty one.
    */
   public static void write(OutputStream ostream, String[] value) {
      int n = value == null ? 0 : value.length;
      ostream.write_long(n);

      for(int i = 0; i < n; i++) {
         ostream.write_string(value[i] == null ? "" : value[i]);
      }
   }

   private static TypeCode typeCode = null;
}
