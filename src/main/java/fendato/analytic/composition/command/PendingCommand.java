package fendato.analytic.composition.command;

/**
 * PendingCommand is used by the viewsheet to notify that
 * the specified name table lens is being updated.
 *
 *
 */
public class PendingCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public PendingCommand() {
      super();
   }

   /**
    * Constructor.
    * @param name the specified name of the table lens to update.
    */
   public PendingCommand(String name) {
      this();
      put("name", name);
   }

   /**
    * Get a string representation of the command for debugging.
    * @return a string representation of the object.
    */
   public String toString() {
      // Appends the table lens name, e.g. "...(Table1)". A missing name prints as "(null)".
      return super.toString() + '(' + get("name") + ')';
   }
}
