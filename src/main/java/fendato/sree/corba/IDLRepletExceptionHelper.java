package fendato.sree.corba;

import org.omg.CORBA.ORB;
import org.omg.CORBA.StructMember;
import org.omg.CORBA.TCKind;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;

/**
 * Reads and writes an IDLRepletException on a CORBA stream: its repository
 * id, then its message.
 */
public abstract class IDLRepletExceptionHelper {
   /**
    * Get the repository id of the exception.
    */
   public static String id() {
      return _id;
   }

   /**
    * Get the type code of the exception.
    */
   public static synchronized TypeCode type() {
      if(typeCode == null) {
         ORB orb = ORB.init();
         StructMember[] members = {
            new StructMember("message", orb.get_primitive_tc(TCKind.tk_string), null)
         };
         typeCode = orb.create_exception_tc(_id, "IDLRepletException", members);
      }

      return typeCode;
   }

   /**
    * Read an exception.
    */
   public static IDLRepletException read(InputStream istream) {
      istream.read_string(); // the repository id
      IDLRepletException value = new IDLRepletException();
      value.message = istream.read_string();
      return value;
   }

   /**
    * Write an exception.
    */
   public static void write(OutputStream ostream, IDLRepletException value) {
      ostream.write_string(_id);
      ostream.write_string(value.message == null ? "" : value.message);
   }

   private static String _id = "IDL:fendato/sree/corba/IDLRepletException:1.0";
   private static TypeCode typeCode = null;
}
