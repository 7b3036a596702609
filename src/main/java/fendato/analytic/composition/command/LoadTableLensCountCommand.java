package fendato.analytic.composition.command;

/**
 * LoadTableLensCountCommand is used to load the row count of a table lens
 * from the viewsheet.
 *
 *
 */
public class LoadTableLensCountCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public LoadTableLensCountCommand() {
      super();
   }

   /**
    * Constructor.
    * @param name the specified name of the table lens.
    * @param count row counts.
    * @param completed whether the count is complete.
    */
   public LoadTableLensCountCommand(String name, int count, boolean completed) {
      this();
      put("name", name);
      // Both values are stored as text, e.g. count 120 becomes "120" and completed true becomes
      // "true".
      put("count", count + "");
      put("completed", completed + "");
   }
}
