package fendato.report.composition;

import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;

import java.security.Principal;

/**
 * The service that opens and runs worksheets for a designer or a server.
 */
public interface WorksheetService {
   /**
    * Get the asset repository the worksheets are read from and saved to.
    */
   public AssetRepository getAssetRepository();

   /**
    * Open a worksheet of the repository.
    * @param entry the entry of the worksheet.
    * @param user the user who opens the worksheet.
    * @return the id of the runtime worksheet.
    */
   public String openWorksheet(AssetEntry entry, Principal user)
      throws Exception;

   /**
    * Open a new, empty worksheet that is not saved yet.
    * @param user the user who opens the worksheet.
    * @param id the id of the report the worksheet is made for, or null.
    * @return the id of the runtime worksheet.
    */
   public String openTemporaryWorksheet(Principal user, String id)
      throws Exception;

   /**
    * Open a copy of an open worksheet to preview one of its tables.
    * @param id the id of the runtime worksheet.
    * @param table the name of the table to preview.
    * @param user the user who previews.
    * @return the id of the preview runtime worksheet.
    */
   public String openPreviewWorksheet(String id, String table, Principal user)
      throws Exception;

   /**
    * Get an open worksheet.
    * @param id the id of the runtime worksheet.
    * @param user the user who opened it.
    */
   public RuntimeWorksheet getWorksheet(String id, Principal user)
      throws Exception;

   /**
    * Get an open worksheet or viewsheet.
    * @param id the id of the runtime sheet.
    * @param user the user who opened it.
    */
   public RuntimeSheet getSheet(String id, Principal user) throws Exception;

   /**
    * Close an open worksheet.
    * @param id the id of the runtime worksheet.
    * @param user the user who opened it.
    */
   public void closeWorksheet(String id, Principal user) throws Exception;

   /**
    * Process an event of a user.
    * @param event the event.
    * @param user the user who sent the event.
    * @return the command holding the replies.
    */
   public AssetCommand process(AssetEvent event, Principal user);
}
