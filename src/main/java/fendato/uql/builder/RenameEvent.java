/*
 * Carries a rename notification: the source object plus the name before and after, both set at
 * construction and read back through the getters.
 */
package fendato.uql.builder;

import java.util.EventObject;

public class RenameEvent extends EventObject {
   public RenameEvent(Object source, String oname, String name) {
      super(source);
      this.oname = oname;
      this.name = name;
   }

   public String getOldName() {
      return oname;
   }

   public String getNewName() {
      return name;
   }

   public String toString() {
      return "RenameEvent[" + this.getSource() + ", " + oname + ", " +
         name + "]";
   }

   /**
    * Package-private, so code in this package can read or replace either name directly.
    */
   String oname;
   String name;
}
