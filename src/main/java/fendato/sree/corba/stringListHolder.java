/*
 * Carries a String array through CORBA streams, with stringListHelper doing the reading, writing
 * and type code, and _read replacing value.
 */
package fendato.sree.corba;

import org.omg.CORBA.TypeCode;
import org.omg.CORBA.portable.InputStream;
import org.omg.CORBA.portable.OutputStream;
import org.omg.CORBA.portable.Streamable;

public final class stringListHolder implements Streamable {
   /**
    * Null until set, and _write hands it to stringListHelper as it stands.
    */
   public String[] value = null;

   public stringListHolder() {
   }

   public stringListHolder(String[] initial) {
      value = initial;
   }

   public void _read(InputStream i) {
      value = stringListHelper.read(i);
   }

   public void _write(OutputStream o) {
      stringListHelper.write(o, value);
   }

   public TypeCode _type() {
      return stringListHelper.type();
   }

}
