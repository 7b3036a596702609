package fendato.analytic.composition.command;

/**
 * RemoveVSObjectCommand is used to notify the client that a vsobject is removed.
 *
 *
 */
public class RemoveVSObjectCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public RemoveVSObjectCommand() {
      super();
   }

   /**
    * Constructor.
    * @param vsrname vsobject expected to be removed.
    */
   public RemoveVSObjectCommand(String vsrname) {
      this();
      // The name of the removed vsobject goes under "name".
      put("name", vsrname);
   }
}
