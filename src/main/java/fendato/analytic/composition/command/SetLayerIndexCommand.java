package fendato.analytic.composition.command;

/**
 * SetLayerIndexCommand changes the index of a feature layer.
 *
 */
public class SetLayerIndexCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public SetLayerIndexCommand() {
      super();
   }

   /**
    * Constructor.
    * @param name layer name.
    * @param index the index of a feature layer.
    */
   public SetLayerIndexCommand(String name, int index) {
      this();
      put("name", name);
      // The index is stored as a decimal string, for example 3 becomes "3".
      put("index", index + "");
   }
}
