package fendato.report.composition.command;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetTreeModel;

import org.w3c.dom.Element;

/**
 * RefreshTreeCommand gives the client the asset tree to show again.
 */
public class RefreshTreeCommand extends AssetCommand {
   /**
    * Create a refresh tree command.
    */
   public RefreshTreeCommand() {
      super();
   }

   /**
    * Create a refresh tree command.
    * @param model the asset tree.
    */
   public RefreshTreeCommand(AssetTreeModel model) {
      this();
      this.model = model;
      put("model", model);
   }

   /**
    * Get the asset tree.
    */
   public AssetTreeModel getModel() {
      return model;
   }

   /**
    * Parse the values; the tree is the "model" value.
    */
   protected void parseContents(Element elem) throws Exception {
      super.parseContents(elem);
      model = (AssetTreeModel) get("model");
   }

   protected AssetTreeModel model;
}
