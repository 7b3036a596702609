/*
 * Renames a folder or sheet by building a replacement entry at a new path under the same parent,
 * copying the old entry's properties, and asking the repository to change the old entry into the
 * new one. Before any repository call it rejects a name that collides with another entry. For the
 * types isViewsheetEntry accepts, it also rejects a path with a "My Reports" segment. Both
 * rejections answer with a message command and return early. Outside design time the attempt is
 * audited with the target entry's description. On success the asset tree is rebuilt and a refresh
 * command is queued.
 */
package fendato.report.composition.event;

import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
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
import fendato.util.Tool;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.sql.Date;

/**
 * RenameAssetEvent, base class for rename asset event.
 */
public class RenameAssetEvent extends AssetRepositoryEvent {
   /**
    * Create empty RenameAssetEvent.
    */
   public RenameAssetEvent() {
   }

   /**
    * Create a RenameAssetEvent.
    * @param entry the specified assset entry.
    * @param name the new name of the entry
    * @param evt the refresh tree event
    */
   public RenameAssetEvent(AssetEntry entry, String name, RefreshTreeEvent evt)
   {
      put("entry", entry);
      put("name", name);
      put("event", evt);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Rename Asset");
   }

   public boolean isStorageEvent() {
      return true;
   }

   /**
    * Process the event.
    * @throws Exception if the process operation fails.
    */
   public void process(AssetRepository rep, AssetCommand command)
      throws Exception
   {
      AssetEntry entry = (AssetEntry) get("entry");
      String name = (String) get("name");
      String newPath;

      // Example: renaming "a/b", whose parent path is "a", to "c" gives "a/c". Under the root the
      // new path is just "c".
      if(entry.getParent().isRoot()) {
         newPath = name;
      }
      else {
         newPath = entry.getParentPath() + "/" + name;
      }

      // Scope, type and user are carried over so that the path is the intended difference.
      // copyProperties then brings over the old entry's remaining properties.
      AssetEntry newEntry = new AssetEntry(entry.getScope(), entry.getType(),
                                           newPath, entry.getUser());
      newEntry.copyProperties(entry);
      // When the new entry equals the old one, the duplicate check is skipped because the entry
      // would otherwise match itself.
      boolean isEqual = newEntry.equals(entry);

      if(!isEqual && SUtil.isDuplicatedEntry(getAssetRepository(), newEntry)) {
         MessageCommand msg = new MessageCommand(
            Catalog.getCatalog().getString("common.composition.duplicateName"), 5);
         command.addCommand(msg);
         return;
      }

      // Splitting on '/' gives one element per path segment; for example, "x/My Reports/y" yields
      // three, which are then checked against the reserved name.
      String[] names = Tool.split(newPath, '/');

      if(isViewsheetEntry(entry) && SUtil.contains(names, "My Reports")) {
         MessageCommand cmd = new MessageCommand(
            Catalog.getCatalog().getString("viewer.viewsheet.nameReserved"), 5);
         command.addCommand(cmd);
         return;
      }

      AuditDAO auditDao = null;
      ActionRecord actionRecord = null;

      // At design time no audit DAO or record is created, so nothing is inserted in the finally
      // block.
      if(!ReportEnv.isDesignTime()) {
         auditDao = AuditDAOManager.getAuditDAO();
         Date actionTime = null;
         String objectName = null;
         String objectType = null;
         String actionName = "rename";
         String actionStatus = "failure";
         String actionError = null;
         // Without a principal, the session id is built from the new path, whereas removal uses
         // the entry's own path.
         String sessionId = getUser() == null ? XSessionService.createSessionID("usr_", newPath) :
            ((XPrincipal)getUser()).getSessionID();

         objectName = entry.getDescription();

         objectType = AssetEventUtil.getObjectType(entry);
         actionTime = new java.sql.Date(System.currentTimeMillis());
         actionRecord = new ActionRecord(sessionId, actionName, objectName, objectType, actionTime,
                                         actionStatus, actionError);
      }

      try {
         if(entry.isFolder()) {
            // Folders and sheets use separate repository calls. Both receive the old and new
            // entries, the user and the event's confirmed flag.
            rep.changeFolder(entry, newEntry, getUser(), isConfirmed());
         }
         else {
            rep.changeSheet(entry, newEntry, getUser(), isConfirmed());
         }
         if(actionRecord != null) {
            actionRecord.setActionStatus("success");
            // On success the error field holds the target description, so the audit row shows the
            // entry's new location.
            actionRecord.setActionError("Target Entry: " + newEntry.getDescription());
         }
      }
      catch(Exception ex) {
         // we don't collect confirm exceptions here
         if(ex instanceof ConfirmException) {
            // A confirmation exception produces no audit row but is still rethrown to the caller.
            actionRecord = null;
         }

         if(actionRecord != null) {
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(ex.getMessage() + ", Target Entry:: " +
                                        newEntry.getDescription());
         }

         throw ex;
      }
      finally {
         // Inserts the record after either success or failure, but not after a confirmation
         // exception.
         if(auditDao != null && actionRecord != null) {
            actionRecord.executeInsert(auditDao);
         }
      }

      // This point is reached only when the repository change did not throw.
      RefreshTreeEvent evt = (RefreshTreeEvent) get("event");
      AssetTreeModel model =
         AssetEventUtil.refreshTree(rep, getUser(), evt, isServer());
      RefreshTreeCommand cmd = new RefreshTreeCommand(model);
      command.addCommand(cmd);
   }

   /**
    * Check if a entry is a worksheet entry.
    */
   private boolean isWorksheetEntry(AssetEntry entry) {
      return entry.getType() == 2 || 
             entry.getType() == 1;
   }

   /**
    * Check if a entry is a viewsheet entry.
    */
   private boolean isViewsheetEntry(AssetEntry entry) {
      return entry.getType() == 128 || 
             entry.getType() == 4097 ||
             entry.getType() == 8320;
   }
}
