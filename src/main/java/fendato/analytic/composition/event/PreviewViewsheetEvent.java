/*
 * Previews a viewsheet by opening a separate preview copy in the viewsheet engine and sending it
 * to the client, while writing audit records around the work. The process method first inserts an
 * execution record marked as started. It then opens the preview, loads it and sends it. Whether
 * that succeeds or throws, the same record object, now marked as finished and carrying a status,
 * is inserted a second time.
 */
package fendato.analytic.composition.event;

import fendato.analytic.composition.ViewsheetEvent;
import fendato.analytic.composition.ViewsheetService;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.uql.XPrincipal;
import fendato.uql.asset.AssetEntry;
import fendato.uql.util.XSessionService;
import fendato.util.Catalog;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;
import fendato.util.audit.ExecutionRecord;

import java.sql.Date;

/**
 * This class previews a viewsheet.
 *
 */
public class PreviewViewsheetEvent extends ViewsheetEvent {
   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Preview Viewsheet");
   }

   /**
    * Determine if the event can be undone.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Get the assemblies referenced in the event.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Process the event.
    * @param viewsheet the viewsheet instance.
    * @param command the asset command instance.
    */
   public void process(RuntimeViewsheet viewsheet, AssetCommand command)
      throws Exception
   {
      ViewsheetService engine = getViewsheetEngine();
      // With no user, a fresh session ID is generated; otherwise the user must be an XPrincipal,
      // or the cast fails.
      String id = getUser() == null ? XSessionService.createSessionID("usr_", null)
         : ((XPrincipal) getUser()).getSessionID();
      AssetEntry entry = viewsheet.getEntry();
      String name = entry.getDescription(false);
      String event = XSessionService.createSessionID("ev_", entry.getName());
      String type = "view";
      String stage = "start";
      Date timeStamp = new Date(System.currentTimeMillis());
      AuditDAO auditDao = AuditDAOManager.getAuditDAO();
      ExecutionRecord historyRecord = new ExecutionRecord(event, id, name,
         type, stage, timeStamp, "success", null);
      historyRecord.executeInsert(auditDao);
      // The first insert already logged the start, so the record is switched to its finish type
      // before the work; the finally block then logs a second entry with the same event ID.
      historyRecord.setExecType("finish");

      try {
         // The preview gets its own runtime ID, derived from this event's viewsheet ID, and the
         // command is pointed at it so later client calls address the preview rather than the
         // source.
         String pid = engine.openPreviewViewsheet(getID(), getUser());

         command.setID(pid);
         engine.getViewsheet(pid, getUser());
         VSEventUtil.openViewsheet(engine, this, getUser(), pid, getLinkURI(), command);
         historyRecord.setExecTimestamp(new Date(System.currentTimeMillis()));
         historyRecord.setExecStatus("success");
      }
      catch(Exception e) {
         // The failure timestamp, status and message are recorded before the exception is rethrown
         // unchanged to the caller.
         historyRecord.setExecTimestamp(new Date(System.currentTimeMillis()));
         historyRecord.setExecStatus("failure");
         historyRecord.setExecError(e.getMessage());
         throw e;
      }
      finally {
         // Running the insert in finally writes the finish record on both the success and the
         // failure path.
         historyRecord.executeInsert(auditDao);
      }
   }
}
