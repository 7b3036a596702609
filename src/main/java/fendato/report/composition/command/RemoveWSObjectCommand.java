package fendato.report.composition.command;

import fendato.report.composition.WSContext;

/**
 * <tt>RemoveWSObjectCommand</tt> is a command that deletes a table.
 *
 */
public class RemoveWSObjectCommand extends WorksheetCommand {
   /**
    * Creates a new instance of <tt>RemoveWSObjectCommand</tt>.
    */
   public RemoveWSObjectCommand() {
   }

   /**
    * Create a new instance of RemoveWSObjectCommand.
    */
   public RemoveWSObjectCommand(String name) {
      // showStar defaults to true.
      this(name, true);
   }

   /**
    * Create a new instance of RemoveWSObjectCommand.
    */
   public RemoveWSObjectCommand(String name, boolean showStar) {
      this();
      put("name", name);
      // Stored as "true" or "false"; execute does not read it.
      put("showStar", showStar ? "true" : "false");
   }

   /**
    * Deletes a table.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      // Only the name is needed to remove the object.
      pool.removeObject((String) get("name"));
   }
}
