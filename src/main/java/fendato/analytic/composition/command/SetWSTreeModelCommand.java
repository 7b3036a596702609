package fendato.analytic.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetTreeModel;

/**
 * Change the ws tree model.
 *
 * 
 */
public class SetWSTreeModelCommand extends AssetCommand {
   /**
    * Constructor.
    */
   public SetWSTreeModelCommand() {
      super();
   }

   /**
    * Constructor.
    * @param model the specified tree model.
    */
   public SetWSTreeModelCommand(AssetTreeModel model) {
      // The model is stored under "model". The superclass constructor still runs implicitly.
      put("model", model);
   }
}
