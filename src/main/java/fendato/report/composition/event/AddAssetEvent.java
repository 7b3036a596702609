/*
 * Saves one assembly of the open worksheet as a new worksheet entry under a parent folder,
 * together with the assemblies that getDependedAssemblies returns for it, then refreshes the asset
 * tree. process reads back the name, parent, wname and refresh event that the four-argument
 * constructor stores, so the event must be built with those values. A missing assembly ends
 * processing silently. A parent that is not a folder, or a path that is already taken, ends it
 * with a MessageCommand and nothing is stored. Outside design time an audit record follows the
 * save attempt, and only a successful save queues the tree refresh.
 */
package fendato.report.composition.event;

import fendato.report.ReportEnv;
import fendato.report.composition.AssetCommand;
import fendato.report.composition.AssetEvent;
import fendato.report.composition.AssetTreeModel;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEvent;
import fendato.report.composition.WorksheetService;
import fendato.report.composition.command.MessageCommand;
import fendato.report.composition.command.RefreshTreeCommand;
import fendato.sree.internal.SUtil;
import fendato.uql.XPrincipal;
import fendato.uql.asset.Assembly;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.ConfirmException;
import fendato.uql.asset.WSAssembly;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.util.XSessionService;
import fendato.util.Catalog;
import fendato.util.audit.ActionRecord;
import fendato.util.audit.AuditDAO;
import fendato.util.audit.AuditDAOManager;

import java.security.Principal;
import java.sql.Date;

/**
 * Saves an assembly of a worksheet, with the assemblies it depends on, as a
 * new worksheet.
 */
public class AddAssetEvent extends WorksheetEvent {
   public AddAssetEvent() {
      super();
   }

   /**
    * Stores the arguments under keys that process reads back with casts; the event argument must
    * be a RefreshTreeEvent or the cast in process throws ClassCastException.
    */
   public AddAssetEvent(String name, AssetEntry parent, String wname,
                        AssetEvent event)
   {
      this();
      put("name", name);
      put("parent", parent);
      put("wname", wname);
      put("event", event);
   }

   /**
    * Get the event name.
    */
   public String getName() {
      return Catalog.getCatalog().getString("Add Worksheet");
   }

   /**
    * Get the name of assemblies changed by the event processing.
    */
   public String[] getAssemblies() {
      return new String[0];
   }

   /**
    * Indicate this event change the storage or not.
    */
   public boolean isStorageEvent() {
      return true;
   }

   /**
    * Check if this event is undoable.
    */
   public boolean isUndoable() {
      return false;
   }

   /**
    * Process the event.
    */
   public void process(RuntimeWorksheet rws, AssetCommand cmd)
      throws Exception
   {
      Worksheet ws = rws.getWorksheet();
      WorksheetService engine = getWorksheetEngine();
      String name = (String) get("name");
      AssetEntry parent = (AssetEntry) get("parent");
      String wname = (String) get("wname");
      RefreshTreeEvent evt = (RefreshTreeEvent) get("event");
      WSAssembly assembly = (WSAssembly) ws.getAssembly(name);
      final Catalog catalog = Catalog.getCatalog();

      // An unknown assembly name ends processing without any command, so the client gets no
      // message at all.
      if(assembly == null) {
         return;
      }

      if(!parent.isFolder()) {
         cmd.addCommand(new MessageCommand(
            catalog.getString("common.composition.event.invalidFolder")));
         return;
      }

      // Example: a root parent with wname "Sales" gives path "Sales", while a parent with path
      // "a/b" gives "a/b/Sales".
      String path = parent.isRoot() ? wname : parent.getPath() + "/" + wname;
      String user = getUser() == null ? null : getUser().getName();
      // 2 is the worksheet entry type
      AssetEntry entry = new AssetEntry(parent.getScope(),
         2, path, parent.getUser());
      // The duplicate check and the later save both use this entry after it has taken on the
      // parent's properties.
      entry.copyProperties(parent);

      if(SUtil.isDuplicatedEntry(engine.getAssetRepository(), entry)) {
         cmd.addCommand(
            new MessageCommand(catalog.getString("Duplicate Name")));
         return;
      }

      // copy the assembly and the assemblies it depends on
      Worksheet nws = new Worksheet();
      Assembly[] dassemblies = AssetUtil.getDependedAssemblies(ws, assembly, true);

      // deep clone the copied assemblies
      for(int i = 0; i < dassemblies.length; i++) {
         dassemblies[i] = (Assembly) dassemblies[i].clone();
         nws.addAssembly((WSAssembly) dassemblies[i]);
      }

      // set the primary assembly
      nws.setPrimaryAssembly(assembly.getName());

      // audit
      AuditDAO dao = null;
      ActionRecord acction = null;

      // In design time dao stays null, so the finally block below writes no audit record.
      if(!ReportEnv.isDesignTime()) {
         dao = AuditDAOManager.getAuditDAO();
         Principal user2 = getUser();
         // Without a principal a session id is generated from "usr_" and the path; otherwise the
         // principal is cast to XPrincipal, which throws if getUser returns another Principal
         // type.
         String id = user2 == null ?
            XSessionService.createSessionID("usr_", path) :
            ((XPrincipal) user2).getSessionID();
         // The record starts as "failure" and is switched to "success" only after setSheet
         // returns.
         acction = new ActionRecord(id, "create",
                                    entry.getDescription(),
                                    AssetEventUtil.getObjectType(entry),
                                    new Date(System.currentTimeMillis()),
                                    "failure", null);
      }

      try {
         engine.getAssetRepository().setSheet(entry, nws, getUser(), false);

         if(acction != null) {
            acction.setActionStatus("success");
         }
      }
      catch(Exception ex) {
         // A ConfirmException drops the record, so nothing is audited for it, but it is still
         // rethrown to the caller.
         if(ex instanceof ConfirmException) {
            acction = null;
         }

         if(acction != null) {
            acction.setActionStatus("failure");
            acction.setActionError(ex.getMessage());
         }

         // Rethrowing skips the tree refresh below, so a failed save queues no RefreshTreeCommand.
         throw ex;
      }
      finally {
         // Writes the record once, whether the save succeeded or threw anything other than a
         // ConfirmException.
         if(dao != null && acction != null) {
            acction.executeInsert(dao);
         }
      }

      // update tree
      AssetTreeModel model = AssetEventUtil.refreshTree(engine.getAssetRepository(),
         getUser(), evt, isServer());
      cmd.addCommand(new RefreshTreeCommand(model));
      cmd.addCommand(new MessageCommand("", 0));
   }
}
