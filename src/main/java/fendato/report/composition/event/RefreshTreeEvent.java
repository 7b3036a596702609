package fendato.report.composition.event;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetRepositoryEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.command.RefreshTreeCommand;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.util.Catalog;

/**
 * <tt>RefreshTreeEvent</tt> refreshes the asset tree of the client: the
 * root folders and the folders the client has expanded.
 */
public class RefreshTreeEvent extends AssetRepositoryEvent {
   /**
    * Constructor.
    */
   public RefreshTreeEvent() {
      super();
   }

   /**
    * Constructor.
    * @param entries the folders expanded in the client's tree.
    */
   public RefreshTreeEvent(AssetEntry[] entries) {
      this();
      put("entries", entries);
   }

   /**
    * Get the folders expanded in the client's tree.
    */
   public AssetEntry[] getEntries() {
      AssetEntry[] entries = (AssetEntry[]) get("entries");
      return entries == null ? new AssetEntry[0] : entries;
   }

   /**
    * Get the name of this event.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Refresh Tree");
   }

   /**
    * Send the asset tree.
    * @param rep asset repository.
    * @param cmd the command to add the tree to.
    */
   public void process(AssetRepository rep, AssetCommand cmd) throws Exception {
      cmd.addCommand(new RefreshTreeCommand(
         AssetEventUtil.refreshTree(rep, getUser(), this, isServer())));
   }
}
