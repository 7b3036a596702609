package fendato.analytic.composition.command;

/**
 * InitTableLensCommand is used by the viewsheet to notify that
 * a specific named table lens is initialized.
 *
 *
 */
public class InitTableLensCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public InitTableLensCommand() {
      super();
   }

   /**
    * Constructor.
    * @param name the specified name of the table lens to initialize.
    */
   public InitTableLensCommand(String name) {
      this();
      // Uses the same "name" key as PendingCommand and LoadTableLensCountCommand.
      put("name", name);
   }
}
