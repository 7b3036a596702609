package fendato.sree.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

/**
 * This class holds an instance of the exception thrown by the
 * IDLRepletRepository. 
 *
 */
public final class IDLRepletExceptionHolder implements Streamable {
   /**
    * Starts as null; the no-argument constructor leaves it null until _read or a caller fills it.
    */
   public IDLRepletException value = null;

   /**
    * Create an IDLRepletExceptionHolder with value set to null.
    */
   public IDLRepletExceptionHolder() {
   }

   /**
    * Create an IDLRepletExceptionHolder.
    * @param value value of the held instance.
    */
   public IDLRepletExceptionHolder(IDLRepletException value) {
      this.value = value;
   }

   /**
    * Read corba stream.
    */
   public void _read(InputStream i) {
      // Replaces whatever value held before with the instance decoded from the stream.
      value = IDLRepletExceptionHelper.read(i);
   }     

   /**
    * Write corba stream.
    */
   public void _write(OutputStream o) {
      // Encoding is left to IDLRepletExceptionHelper, so the holder and the helper always agree on
      // the wire format.
      IDLRepletExceptionHelper.write(o, value);
   }

   /**
    * Get the type code.
    */
   public TypeCode _type() {
      return IDLRepletExceptionHelper.type();
   }
}
