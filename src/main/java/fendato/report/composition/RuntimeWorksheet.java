package fendato.report.composition;

import fendato.report.composition.execution.AssetQuerySandbox;
import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.Worksheet;

import java.security.Principal;

/**
 * RuntimeWorksheet is a worksheet opened by a user, with the sandbox that
 * runs its queries.
 */
public class RuntimeWorksheet extends RuntimeSheet {
   /**
    * Create a runtime worksheet.
    * @param entry the entry the worksheet was opened from.
    * @param ws the worksheet.
    * @param user the user who opened the worksheet.
    */
   public RuntimeWorksheet(AssetEntry entry, Worksheet ws, Principal user) {
      super(entry, user);
      setSheet(ws);
   }

   /**
    * Get the worksheet.
    */
   public Worksheet getWorksheet() {
      return ws;
   }

   /**
    * Get the sheet.
    */
   public AbstractSheet getSheet() {
      return ws;
   }

   /**
    * Replace the worksheet; the sandbox is made again over the new one.
    */
   protected void setSheet(AbstractSheet sheet) {
      ws = (Worksheet) sheet;
      box = new AssetQuerySandbox(ws);
      box.setUser(getUser());
   }

   /**
    * Get the sandbox that runs the worksheet's queries.
    */
   public AssetQuerySandbox getAssetQuerySandbox() {
      return box;
   }

   private Worksheet ws;
   private AssetQuerySandbox box;
}
