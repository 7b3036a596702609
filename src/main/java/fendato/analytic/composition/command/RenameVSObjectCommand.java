package fendato.analytic.composition.command;

/**
 * RenameVSObjectCommand is used to notify the client that a vsobject is renamed.
 *
 *
 */
public class RenameVSObjectCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public RenameVSObjectCommand() {
      super();
   }

   /**
    * Constructor.
    * @param oldname the original vsobject name.
    * @param newname the new vsobject name.
    */
   public RenameVSObjectCommand(String oldname, String newname) {
      this();
      // Swapping the two arguments reverses the rename, since the client reads "oname" as the old
      // name and "nname" as the new one.
      put("oname", oldname);
      put("nname", newname);
   }
}
