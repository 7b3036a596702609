package fendato.common.dep;

import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.asset.AssetRepository;
import fendato.uql.asset.internal.AssetUtil;
import fendato.util.Tool;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

/**
 * SheetAsset is a sheet of the asset repository (a worksheet, a viewsheet
 * or a snapshot); its path is the identifier of its asset entry.
 */
abstract class SheetAsset extends XAsset {
   /**
    * Create an empty sheet of the asset's kind, to read the content into.
    */
   protected abstract AbstractSheet createSheet();

   /**
    * Get the asset entry of the sheet.
    */
   protected AssetEntry getEntry() {
      return AssetEntry.createAssetEntry(getPath());
   }

   /**
    * Get the sheet from the repository.
    */
   protected AbstractSheet getSheet() throws Exception {
      return getRepository().getSheet(getEntry(), null, false, false);
   }

   /**
    * Check if the repository holds the sheet.
    */
   public boolean exists() {
      try {
         return getRepository().containsEntry(getEntry());
      }
      catch(Exception ex) {
         return false;
      }
   }

   /**
    * Write the sheet as XML.
    */
   protected void writeContent0(OutputStream out) throws Exception {
      PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      getSheet().writeXML(writer);
      writer.flush();
   }

   /**
    * Read the sheet and save it in the repository.
    */
   public void parseContent(InputStream in, XAssetConfig config) throws Exception {
      AbstractSheet sheet = createSheet();
      sheet.parseXML(Tool.parseXML(in).getDocumentElement());

      if(isWritable(config)) {
         getRepository().setSheet(getEntry(), sheet, null, true);
      }
   }

   private static AssetRepository getRepository() {
      return AssetUtil.getAssetRepository(false);
   }
}
