package fendato.report.composition.command;

import fendato.report.composition.WSContext;

/**
 * <tt>RenameWSObjectCommand</tt> is a command that renames a table.
 *
 */
public class RenameWSObjectCommand extends WorksheetCommand {
   /**
    * Creates a new instance of <tt>RenameWSObjectCommand</tt>.
    */
   public RenameWSObjectCommand() {
   }

   /**
    * Creates a new instance of <tt>RenameWSObjectCommand</tt>.
    */
   public RenameWSObjectCommand(String oname, String nname) {
      this();
      // Both names are stored as strings under their own keys.
      put("oname", oname);
      put("nname", nname);
   }

   /**
    * Renames a table.
    * @param pool the specified <tt>WSContext</tt>.
    */
   public void execute(WSContext pool) {
      // oname and nname are passed in that order.
      pool.renameObject((String) get("oname"), (String) get("nname"));
   }
}
