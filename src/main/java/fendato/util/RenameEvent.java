package fendato.util;

import java.util.EventObject;

/**
 * RenameEvent, this event indicates a new name.
 */
public class RenameEvent extends EventObject {
   /**
    * Creates a rename event with the source, old name and the new
    * name of the rename operation.
    */
   public RenameEvent(Object source, String oname, String name) {
      super(source);
      this.oname = oname;
      this.name = name;
   }

   /**
    * Creates a rename event with the source, old name, the new
    * name of the rename operation and the type of operation.
    */
   public RenameEvent(Object source, String oname, String name, String type) {
      // Type is optional. The three-argument constructor leaves it null, and toString then prints
      // "null".
      super(source);
      this.oname = oname;
      this.name = name;
      this.type = type;
   }

   /**
    * return old name
    * @return old name
    */
   public String getOldName() {
      return oname;
   }

   /**
    * return new name
    * @return new name
    */
   public String getNewName() {
      return name;
   }

   /**
    * Get the type of operation.
    * @return the type of the rename operation.
    */
   public String getType() {
      return type;
   }

   /**
    * Get string description.
    */
   @Override
   public String toString() {
      return "RenameEvent[" + getSource() + ", " + oname +
	 ", " + name + ", " + type + "]";
   }

   String oname;
   String name;
   String type;
}
