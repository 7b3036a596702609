/*
 * Command that stores an asset tree model under the key "model" and, when executed against an
 * analyzer context, passes that model to the context as its search result.
 */
package fendato.report.composition.command;

import fendato.report.composition.AnalyzerContext;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetTreeModel;

/**
 * Search Tree Command.
 *
 */
public class SearchTreeCommand extends AssetCommand {
   /**
    * Default Constructor.
    */
   public SearchTreeCommand() {
   }

   /**
    * Constructor.
    */
   public SearchTreeCommand(AssetTreeModel model) {
      super();
      put("model", model);
   }

   /**
    * Invoke this command.
    */
   @Override
   public void execute(AnalyzerContext context) {
      context.setSearchResult((AssetTreeModel) get("model"));
   }
}
