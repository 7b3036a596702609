/*
 * Saves the current runtime viewsheet as a snapshot asset under a parent folder and audits the
 * attempt. The constructor puts the name, the parent entry and the ViewsheetInfo into the event's
 * properties. process builds the target path, stops with a prompt on a duplicate entry unless the
 * event is confirmed, and otherwise hands a VSSnapshot to the viewsheet engine. An ActionRecord
 * starts as "failure" and becomes "success" only after setSnapshot returns. The finally block
 * inserts the record unless it was set to null or there is no audit DAO.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.ViewsheetService;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.command.MessageCommand;
import fendato.sree.internal.SUtil;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.ConfirmException;
import fendato.uql.util.XSessionService;
import fendato.uql.viewsheet.VSSnapshot;
import fendato.uql.viewsheet.Viewsheet;
import fendato.uql.viewsheet.ViewsheetInfo;
import fendato.util.Catalog;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.sql.Date;

/**
 * Event to save a viewsheet as a snapshot.
 */
public class SaveSnapshotEvent extends ViewsheetEvent {
   /**
    * Create a new instance of SaveSnapshotEvent.
    */
   public SaveSnapshotEvent() {
      super();
   }

   /**
    * Create a new instance of SaveSnapshotEvent.
    */
   public SaveSnapshotEvent(String name, AssetEntry parent, ViewsheetInfo info) {
      this();
      put("name", name);
      put("parent", parent);
      put("info", info);
   }

   /**
    * Get the name of the event.
    */
   @Override
   public String getName() {
      return Catalog.getCatalog().getString("Save snapshot");
   }

   /**
    * Check if this event is a undoable event.
    */
   @Override
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies.
    */
   @Override
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Get the assembly that the event acts on.
    */
   @Override
   protected String getAssembly() {
      return null;
   }

   /**
    * Check if this event is a storage event.
    */
   @Override
   public boolean isStorageEvent() {
      return true;
   }

   /**
    * Process the event
    * @param rvs the specified runtime viewsheet.
    * @param acmd the specified asset command.
    */
   @Override
   public void process(RuntimeViewsheet rvs, AssetCommand acmd) throws Exception {
      String name = (String) get("name");
      ViewsheetInfo info = (ViewsheetInfo) get("info");
      AssetEntry parent = (AssetEntry) get("parent");
      ViewsheetService engine = getViewsheetEngine();
      AuditDAO auditDAO = AuditDAOManager.getAuditDAO();
      // With no user, a new session ID with the "usr_" prefix is the audit user; otherwise the
      // principal's session ID is used.
      String auditUser = getUser() == null ? XSessionService.createSessionID("usr_", null) :
         ((XPrincipal) getUser()).getSessionID();
      String auditAction = "create";
      // For example, a parent description "Reports" and the name "Q1" give "Reports/Q1".
      String auditObject = parent.getDescription() + "/" + name;
      String auditObjectType = "snapshot";
      Date auditTimeStamp = new Date(System.currentTimeMillis());
      ActionRecord actionRecord = new ActionRecord(auditUser, auditAction,
         auditObject, auditObjectType, auditTimeStamp, "failure", null);

      try {
         // A parent that is not a folder is rejected; the record carries the message, so the
         // finally block still inserts it.
         if(!parent.isFolder()) {
            String message = catalog.getString("common.composition.event.invalidFolder");
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(message);
            acmd.addCommand(new MessageCommand(message));
            return;
         }

         // don't use '/' if in root
         String path = parent.isRoot() ? name : parent.getPath() + "/" + name;
         // The owner is null when the event has no user.
         String owner = getUser() == null ? null : getUser().getName();
         AssetEntry entry = new AssetEntry(parent.getScope(), 8320, path, owner);
         entry.copyProperties(parent);

         // confirm overwrite if duplicate
         if(!isConfirmed() && SUtil.isDuplicatedEntry(getAssetRepository(), entry)) {
            // A duplicate prompt writes no audit row. Once isConfirmed() is true, this check is
            // skipped, and the flag also goes to setSnapshot.
            actionRecord = null;
            // If the repository already holds the entry, the user is asked whether to overwrite
            // it; otherwise only a duplicate-name message is shown.
            MessageCommand message = getAssetRepository().containsEntry(entry) ?
               new MessageCommand(name + " " + catalog.getString("common.alreadyExists") +
               ", " + catalog.getString("common.overwriteIt") + "?",
                  6) :
               new MessageCommand(catalog.getString("Duplicate Name"));

            message.addEvent(this);
            acmd.addCommand(message);
            return;
         }

         Viewsheet vs = rvs.getViewsheet();

         // vs deleted?
         if(vs == null) {
            // Returning here leaves the record as "failure" with no error text, and the finally
            // block still inserts it.
            return;
         }

         @SuppressWarnings("deprecation")
         AssetEntry ventry = vs.getRuntimeEntry();
         // Stored as the string "true" or "false" on the runtime entry before the snapshot is
         // built from it.
         ventry.setProperty("onReport", info.isOnReport() + "");
         VSSnapshot shot = new VSSnapshot(ventry, vs);

         // A runtime entry with scope 8 gets an error message and a failure record, and no
         // snapshot is stored.
         if(ventry.getScope() == 8) {
            String message = catalog.getString("common.viewsheet.saveViewsheetDependence");
            acmd.addCommand(new MessageCommand(message, MessageCommand.ERROR));
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(message);
         }
         else {
            // An exception from setSnapshot skips the success status and goes to the catch block.
            engine.setSnapshot(shot, entry, getUser(), isConfirmed());
            actionRecord.setActionStatus("success");
            acmd.addCommand(new MessageCommand("", MessageCommand.OK));
         }
      }
      catch(Exception ex) {
         // A ConfirmException drops the record, so it is not audited. Any other exception writes
         // its message as the error before the exception is rethrown.
         if(ex instanceof ConfirmException) {
            actionRecord = null;
         }

         if(actionRecord != null) {
            actionRecord.setActionStatus("failure");
            actionRecord.setActionError(ex.getMessage());
         }

         throw ex;
      }
      finally {
         // Nothing is inserted after a duplicate prompt, after a ConfirmException, or when there
         // is no audit DAO.
         if(actionRecord != null && auditDAO != null) {
            actionRecord.executeInsert(auditDAO);
         }
      }
   }

   /**
    * Set from Catalog.getCatalog() when the instance is created, and used for message text in
    * process.
    */
   Catalog catalog = Catalog.getCatalog();
}
