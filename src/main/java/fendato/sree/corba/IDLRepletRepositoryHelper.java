package fendato.sree.corba;

import org.omg.CORBA.BAD_PARAM;
import org.omg.CORBA.ORB;
import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.ObjectImpl;
import org.omg.CORBA.portable.OutputStream;

/**
 * Reads and writes a reference to an IDLRepletRepository on a CORBA stream.
 */
public abstract class IDLRepletRepositoryHelper {
   /**
    * Get the type code of the interface.
    */
   public static synchronized TypeCode type() {
      if(typeCode == null) {
         typeCode = ORB.init().create_interface_tc(_id, "IDLRepletRepository");
      }

      return typeCode;
   }

   /**
    * Read a reference.
    */
   public static IDLRepletRepository read(InputStream istream) {
      return narrow(istream.read_Object());
   }

   /**
    * Write a reference.
    */
   public static void write(OutputStream ostream, IDLRepletRepository value) {
      ostream.write_Object(value);
   }

   /**
    * Get the repository id of the interface.
    */
   public static String id() {
      return _id;
   }

   /**
    * Narrow a reference to the repository it is: a servant of this process
    * as it is, a remote object of the interface through a client stub.
    */
   public static IDLRepletRepository narrow(org.omg.CORBA.Object obj) {
      if(obj == null || obj instanceof IDLRepletRepository) {
         return (IDLRepletRepository) obj;
      }

      if(!obj._is_a(_id)) {
         throw new BAD_PARAM("Not an " + _id);
      }

      _IDLRepletRepositoryStub stub = new _IDLRepletRepositoryStub();
      stub._set_delegate(((ObjectImpl) obj)._get_delegate());
      return stub;
   }

   private static String _id = "IDL:fendato/sree/corba/IDLRepletRepository:1.0";
   private static TypeCode typeCode = null;
}
