package fendato.analytic.composition;

import fendato.report.composition.AssetCommand;
import fendato.report.composition.RuntimeViewsheet;
import fendato.report.composition.WorksheetService;
import fendato.uql.asset.AssetEntry;
import fendato.uql.viewsheet.VSSnapshot;
import fendato.uql.viewsheet.Viewsheet;

import java.security.Principal;

/**
 * The service that opens and runs viewsheets (and their worksheets) for the
 * web client, and keeps the replies of long events until the client fetches
 * them with continue events.
 */
public interface ViewsheetService extends WorksheetService {
   /**
    * Open a new viewsheet that is not saved yet.
    * @param entry the entry of the worksheet the viewsheet shows, or null.
    * @param user the user who opens the viewsheet.
    * @param id the id of the report the viewsheet is made for, or null.
    * @return the id of the runtime viewsheet.
    */
   public String openTemporaryViewsheet(AssetEntry entry, Principal user,
                                        String id) throws Exception;

   /**
    * Open a copy of an open viewsheet to preview it.
    * @param id the id of the runtime viewsheet.
    * @param user the user who previews.
    * @return the id of the preview runtime viewsheet.
    */
   public String openPreviewViewsheet(String id, Principal user)
      throws Exception;

   /**
    * Get an open viewsheet.
    * @param id the id of the runtime viewsheet.
    * @param user the user who opened it.
    */
   public RuntimeViewsheet getViewsheet(String id, Principal user)
      throws Exception;

   /**
    * Close an open viewsheet.
    * @param id the id of the runtime viewsheet.
    * @param user the user who opened it.
    */
   public void closeViewsheet(String id, Principal user) throws Exception;

   /**
    * Save a viewsheet in the repository.
    * @param vs the viewsheet.
    * @param entry the entry to save it at.
    * @param user the user who saves.
    * @param force true to overwrite without checking the user's permission.
    */
   public void setViewsheet(Viewsheet vs, AssetEntry entry, Principal user,
                            boolean force) throws Exception;

   /**
    * Save a snapshot of a viewsheet in the repository.
    * @param shot the snapshot.
    * @param entry the entry to save it at.
    * @param user the user who saves.
    * @param force true to overwrite without checking the user's permission.
    */
   public void setSnapshot(VSSnapshot shot, AssetEntry entry, Principal user,
                           boolean force) throws Exception;

   /**
    * Keep the command of an event still being processed, for the client to
    * fetch the rest with continue events.
    * @param command the command.
    */
   public void enqueueCommand(AssetCommand command);

   /**
    * Get a kept command.
    * @param eid the id of the event the command replies to.
    * @return the command, or null if none is kept.
    */
   public AssetCommand getCommand(int eid);

   /**
    * Stop keeping a command.
    * @param eid the id of the event the command replies to.
    */
   public void dequeueCommand(int eid);

   /**
    * Make a command ready to be sent for a sheet: the sub commands that name
    * no sheet are given its id.
    * @param command the command.
    * @param id the id of the runtime sheet.
    */
   public void normalizeCommand(AssetCommand command, String id);
}
