package fendato.report.composition.command;

import fendato.report.composition.AnalyzerContext;
import fendato.report.composition.AssetTreeModel;

/**
 * <tt>RefreshTreeCommand2</tt> is a command that refreshs the asset tree of a
 * worksheet.
 *
 */
public class RefreshTreeCommand2 extends RefreshTreeCommand implements DataCommand {
   public RefreshTreeCommand2() {
   }

   /**
    * Creates a new instance of RefreshTreeCommand2.
    */
   public RefreshTreeCommand2(AssetTreeModel model) {
      super(model);
   }

   /**
    * Does nothing here; the tree model is handed to receivers through getData.
    */
   public void execute(AnalyzerContext pool) {
   }

   /**
    * Gets the attachment data for the command.
    */
   public Object getData() {
      // model is inherited from RefreshTreeCommand and is null when the no-argument constructor is
      // used.
      return model;
   }
}
