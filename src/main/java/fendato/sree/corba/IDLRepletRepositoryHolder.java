/*
 * Carries one IDLRepletRepository reference for CORBA out and inout parameters, and passes
 * marshalling and the type code to IDLRepletRepositoryHelper; value stays null until it is set or
 * read.
 */
package fendato.sree.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * This is a helper class for holding streamable instances.
 *
 * @see org.omg.CORBA.portable.Streamable
 *
 */
public final class IDLRepletRepositoryHolder implements Streamable {
   public IDLRepletRepository value = null;

   public IDLRepletRepositoryHolder() {
   }

   public IDLRepletRepositoryHolder(IDLRepletRepository value) {
      this.value = value;
   }

   /**
    * Replaces value with whatever reference the helper reads from the stream.
    */
   public void _read(InputStream i) {
      value = IDLRepletRepositoryHelper.read(i);
   }     

   public void _write(OutputStream o) {
      IDLRepletRepositoryHelper.write(o, value);
   }

   public TypeCode _type() {
      return IDLRepletRepositoryHelper.type();
   }
}
