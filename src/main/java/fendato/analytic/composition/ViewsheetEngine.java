package fendato.analytic.composition;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeSheet;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.RuntimeWorksheet;
import fendato.report.composition.WorksheetEngine;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.Worksheet;
import fendato.uql.asset.internal.AssetUtil;
import fendato.uql.viewsheet.VSSnapshot;
import fendato.uql.viewsheet.Viewsheet;
import fendato.util.Catalog;

import java.security.Principal;
import java.util.Hashtable;

/**
 * ViewsheetEngine opens and runs the viewsheets and worksheets of the web
 * client over the server's asset repository.
 */
public class ViewsheetEngine extends WorksheetEngine implements ViewsheetService {
   /**
    * Get the viewsheet engine of the server.
    */
   public static synchronized ViewsheetService getViewsheetEngine() {
      if(engine == null) {
         engine = new ViewsheetEngine(AssetUtil.getAssetRepository(false));
      }

      return engine;
   }

   /**
    * Create a viewsheet engine.
    * @param repository the asset repository the sheets are read from.
    */
   public ViewsheetEngine(AssetRepository repository) {
      super(repository);
   }

   /**
    * Open a new viewsheet that is not saved yet. When a worksheet entry is
    * given, that worksheet is the viewsheet's base worksheet and is opened
    * as its runtime worksheet.
    * @param entry the entry of the worksheet the viewsheet shows, or null.
    * @param user the user who opens the viewsheet.
    * @param id the id of the report the viewsheet is made for, or null.
    * @return the id of the runtime viewsheet.
    */
   @Override
   public String openTemporaryViewsheet(AssetEntry entry, Principal user,
                                        String id) throws Exception
   {
      String name = user == null ? null : user.getName();
      AssetEntry ventry = new AssetEntry(AssetRepository.USER_SCOPE, VIEWSHEET,
                                         "Untitled-" + nextViewsheet(), name);

      if(id != null) {
         ventry.setProperty("report.id", id);
      }

      Viewsheet vs = new Viewsheet();
      RuntimeViewsheet rvs = new RuntimeViewsheet(ventry, vs, user);

      if(entry != null) {
         AbstractSheet ws = getAssetRepository().getSheet(entry, user, true, true);

         if(ws instanceof Worksheet) {
            vs.setBaseEntry(entry);
            vs.setBaseWorksheet((Worksheet) ws);
            rvs.setRuntimeWorksheet(new RuntimeWorksheet(entry, (Worksheet) ws, user));
         }
      }

      return addSheet(rvs);
   }

   /**
    * Open a copy of an open viewsheet to preview it.
    * @param id the id of the runtime viewsheet.
    * @param user the user who previews.
    * @return the id of the preview runtime viewsheet.
    */
   @Override
   public String openPreviewViewsheet(String id, Principal user)
      throws Exception
   {
      RuntimeViewsheet rvs = getViewsheet(id, user);
      RuntimeViewsheet prvs = new RuntimeViewsheet(
         rvs.getEntry(), (Viewsheet) rvs.getViewsheet().clone(), user);
      prvs.setPreview(true);
      RuntimeWorksheet rws = rvs.getRuntimeWorksheet();

      if(rws != null) {
         prvs.setRuntimeWorksheet(new RuntimeWorksheet(
            rws.getEntry(), (Worksheet) rws.getWorksheet().clone(), user));
      }

      return addSheet(prvs);
   }

   /**
    * Get an open viewsheet.
    * @param id the id of the runtime viewsheet.
    * @param user the user who opened it.
    */
   @Override
   public RuntimeViewsheet getViewsheet(String id, Principal user)
      throws Exception
   {
      RuntimeSheet sheet = getSheet(id, user);

      if(!(sheet instanceof RuntimeViewsheet)) {
         throw new Exception(Catalog.getCatalog().getString(
            "Viewsheet not found: {0}", id));
      }

      return (RuntimeViewsheet) sheet;
   }

   /**
    * Close an open viewsheet.
    * @param id the id of the runtime viewsheet.
    * @param user the user who opened it.
    */
   @Override
   public void closeViewsheet(String id, Principal user) throws Exception {
      closeSheet(id, user);
   }

   /**
    * Save a viewsheet in the repository.
    */
   @Override
   public void setViewsheet(Viewsheet vs, AssetEntry entry, Principal user,
                            boolean force) throws Exception
   {
      getAssetRepository().setSheet(entry, vs, user, force);
   }

   /**
    * Save a snapshot of a viewsheet in the repository.
    */
   @Override
   public void setSnapshot(VSSnapshot shot, AssetEntry entry, Principal user,
                           boolean force) throws Exception
   {
      getAssetRepository().setSheet(entry, shot, user, force);
   }

   /**
    * Keep the command of an event still being processed.
    */
   @Override
   public void enqueueCommand(AssetCommand command) {
      command.setEnqueued(true);
      commands.put(Integer.valueOf(command.getEvent().getEventID()), command);
   }

   /**
    * Get a kept command.
    */
   @Override
   public AssetCommand getCommand(int eid) {
      return (AssetCommand) commands.get(Integer.valueOf(eid));
   }

   /**
    * Stop keeping a command.
    */
   @Override
   public void dequeueCommand(int eid) {
      commands.remove(Integer.valueOf(eid));
   }

   /**
    * Give the sub commands that name no sheet the id of the sheet, in the
    * value the client reads it from ("__ID__").
    */
   @Override
   public void normalizeCommand(AssetCommand command, String id) {
      for(int i = 0; i < command.getCommandCount(); i++) {
         AssetCommand cmd = command.getCommand(i);

         if(cmd.get("__ID__") == null) {
            cmd.put("__ID__", id);
         }
      }
   }

   /**
    * Get a new number for a viewsheet name.
    */
   private synchronized int nextViewsheet() {
      return ++vcounter;
   }

   /**
    * The entry type of a viewsheet.
    */
   private static final int VIEWSHEET = 128;
   private static ViewsheetEngine engine;
   private Hashtable commands = new Hashtable(); // event id -> command
   private int vcounter;
}
