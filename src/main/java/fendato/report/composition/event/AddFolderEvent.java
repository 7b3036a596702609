/*
 * Creates a folder entry in an asset repository under a given parent folder and queues a tree
 * refresh afterwards. process follows the same validate, save, audit and refresh sequence as
 * AddAssetEvent.process, but it calls addFolder instead of setSheet. A null or non-folder parent
 * and a duplicate path each end with a MessageCommand before anything is stored.
 */
package fendato.report.composition.event;

import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.AssetRepositoryEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RefreshTreeCommand;
import fendato.sree.internal.SUtil;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.ConfirmException;
import fendato.uql.util.XSessionService;
import fendato.util.Catalog;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.sql.Date;

/**
 * Adds a folder to the asset repository.
 */
public class AddFolderEvent extends AssetRepositoryEvent {
   /**
    * Create an AddFolderEvent event.
    */
   public AddFolderEvent() {
   }

   /**
    * Create an AddFolderEvent event.
    */
   public AddFolderEvent(String name, AssetEntry parent, AssetEvent event) {
      // Stores the arguments under keys that process reads back with casts; the event argument
      // must be a RefreshTreeEvent.
      put("name", name);
      put("parent", parent);
      put("event", event);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return catalog.getString("Add Folder");
   }

   /**
    * Indicate this event change the storage or not.
    */
   public boolean isStorageEvent() {
      return true;
   }

   /**
    * Process the event.
    */
   public void process(AssetRepository engine, AssetCommand cmd)
      throws Exception
   {
      AssetEntry parent = (AssetEntry) get("parent");
      String name = (String) get("name");

      // A null parent is rejected here with the same invalid-folder message as a non-folder
      // parent.
      if(parent == null || !parent.isFolder()) {
         cmd.addCommand(new MessageCommand(
            catalog.getString("common.composition.event.invalidFolder")));
         return;
      }

      String user = getUser() == null ? null : getUser().getName();
      // Example: a root parent with name "Reports" gives path "Reports", while a parent with path
      // "x" gives "x/Reports".
      String path = parent.isRoot() ? name : parent.getPath() + "/" + name;
      // 1 is the folder entry type
      AssetEntry entry = new AssetEntry(parent.getScope(),
         1, path, parent.getUser());
      entry.copyProperties(parent);

      if(SUtil.isDuplicatedEntry(engine, entry)) {
         cmd.addCommand(
            new MessageCommand(catalog.getString("Duplicate Name")));
         return;
      }

      AuditDAO dao = null;
      ActionRecord acction = null;

      // Auditing happens only outside design time; otherwise dao stays null and the finally block
      // writes nothing.
      if(!ReportEnv.isDesignTime()) {
         dao = AuditDAOManager.getAuditDAO();
         String id = getUser() == null ?
            XSessionService.createSessionID("usr_", path) :
            ((XPrincipal) getUser()).getSessionID();

         acction = new ActionRecord(id, "create",
                                    entry.getDescription(),
                                    AssetEventUtil.getObjectType(entry),
                                    new Date(System.currentTimeMillis()),
                                    "failure", null);
      }

      try {
         engine.addFolder(entry, getUser());

         if(acction != null) {
            acction.setActionStatus("success");
         }
      }
      catch(Exception ex) {
         // A ConfirmException is rethrown without an audit record; any other exception is recorded
         // as a failure with its message.
         if(ex instanceof ConfirmException) {
            acction = null;
         }

         if(acction != null) {
            acction.setActionStatus("failure");
            acction.setActionError(ex.getMessage());
         }

         throw ex;
      }
      finally {
         // Runs after both success and failure, so each audited attempt is written exactly once.
         if(dao != null && acction != null) {
            acction.executeInsert(dao);
         }
      }

      // update tree
      RefreshTreeEvent evt = (RefreshTreeEvent) get("event");
      AssetTreeModel model = AssetEventUtil.refreshTree(engine, getUser(), evt,
         isServer());
      cmd.addCommand(new RefreshTreeCommand(model));
      cmd.addCommand(new MessageCommand("", 0));
   }

   /**
    * Initialized when the object is constructed, from whatever getUser returns at that moment, and
    * then reused by getName and by the messages in process.
    */
   private Catalog catalog = Catalog.getCatalog(getUser());
}
