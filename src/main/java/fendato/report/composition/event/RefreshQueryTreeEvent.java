package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.command.RefreshTreeCommand2;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.util.Catalog;

/**
 * <tt>RefreshQueryTreeEvent</tt> class to refresh the query tree.
 *
 */
public class RefreshQueryTreeEvent extends RefreshTreeEvent {
   /**
    * Constructor.
    */
   public RefreshQueryTreeEvent() {
      super();
   }

   /**
    * Constructor.
    *
    * @param entries the entries passed to the refresh tree event.
    */
   public RefreshQueryTreeEvent(AssetEntry[] entries) {
      super(entries);
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Refresh Query Tree");
   }

   /**
    * Process this event.
    * @param rep asset repository.
    * @param cmd asset command. It is filled with the repository commands
    * after the event is processed.
    */
   public void process(AssetRepository rep, AssetCommand cmd)
      throws Exception
   {

      AssetTreeModel atree = AssetEventUtil.refreshQueryTree(rep, getUser(), this);
      RefreshTreeCommand2 cmd2 = new RefreshTreeCommand2(atree);
      cmd.addCommand(cmd2);
   }
}
