/*
 * Deletes a folder or sheet entry from an asset repository for the event's user, then rebuilds the
 * asset tree and queues a refresh command. The constructor stores the entry and the refresh event
 * in the event's key map, and process reads them back by the same keys. Outside design time an
 * audit record is created marked as a failure, switched to success after the repository call, and
 * inserted in the finally block. Any exception is rethrown, so the tree refresh only happens after
 * a removal that did not throw.
 */
package fendato.report.composition.event;

import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.AssetRepositoryEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.command.RefreshTreeCommand;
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
 * RemoveAssetEvent, base class for remove asset event.
 */
public class RemoveAssetEvent extends AssetRepositoryEvent {
   /**
    * Create empty RemoveAssetEvent.
    */
   public RemoveAssetEvent() {
   }

   /**
    * Create a RemoveAssetEvent.
    * @param entry the specified assset entry.
    * @param evt the refresh tree event
    */
   public RemoveAssetEvent(AssetEntry entry, AssetEvent evt) {
      // The keys "entry" and "event" must match the ones process reads back.
      put("entry", entry);
      put("event", evt);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Remove");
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
      AuditDAO auditDao = null;
      ActionRecord actionRecord = null;

      // At design time auditDao and actionRecord stay null, so the finally block writes nothing.
      if(!ReportEnv.isDesignTime()) {
         auditDao = AuditDAOManager.getAuditDAO();
         Date actionTime = null;
         String objectName = null;
         String objectType = null;
         String actionName = "delete";
         // Starting as a failure means any path that never reaches the success update is recorded
         // as a failure.
         String actionStatus = "failure";
         String actionError = null;
         // Without a user principal, a session id is generated from the "usr_" prefix and the
         // entry path.
         String sessionId = getUser() == null ? XSessionService.createSessionID("usr_", entry.getPath()) :
            ((XPrincipal)getUser()).getSessionID();

         objectName = entry.getDescription();

         objectType = AssetEventUtil.getObjectType(entry);
         actionTime = new java.sql.Date(System.currentTimeMillis());
         actionRecord = new ActionRecord(sessionId, actionName, objectName, objectType,
                                         actionTime, actionStatus, actionError);
      }

      try {
         // entries of scope 0 are not removed and the tree is not refreshed
         if(entry.getScope() == 0) {
            return;
         }

         if(entry.isFolder()) {
            // Unlike the rename path, which passes isConfirmed(), removal always passes false as
            // the last argument.
            rep.removeFolder(entry, getUser(), false);
         }
         else {
            rep.removeSheet(entry, getUser(), false);
         }

         if(actionRecord != null) {
            actionRecord.setActionStatus("success");
         }
      }
      catch(Exception ex) {
         // we don't collect confirm exceptions here
         if(ex instanceof ConfirmException) {
            // Dropping the record means a confirmation exception leaves no audit row, while the
            // exception itself is still rethrown.
            actionRecord = null;
         }

         if(actionRecord != null) {
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(ex.getMessage());
         }

         throw ex;
      }
      finally {
         // This also runs on the scope-0 early return, so when auditing is on, a record still
         // marked as a failure is inserted there.
         if(auditDao != null && actionRecord != null) {
            actionRecord.executeInsert(auditDao);
         }
      }

      // The rebuilt tree model is wrapped in a command and appended to the caller's command.
      RefreshTreeEvent evt = (RefreshTreeEvent) get("event");
      AssetTreeModel model =
         AssetEventUtil.refreshTree(rep, getUser(), evt, isServer());
      RefreshTreeCommand cmd = new RefreshTreeCommand(model);
      command.addCommand(cmd);
   }
}
