package fendato.common.dep;

import fendato.uql.asset.AbstractSheet;
import fendato.uql.asset.AssetEntry;
import fendato.uql.viewsheet.Viewsheet;

/**
 * ViewsheetAsset is a viewsheet of the asset repository; it depends on the
 * worksheet it is based on.
 */
public class ViewsheetAsset extends SheetAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "VIEWSHEET";
   }

   /**
    * Get the dependency on the base worksheet.
    */
   public XAssetDependency[] getDependencies() {
      try {
         Viewsheet vs = (Viewsheet) getSheet();
         AssetEntry base = vs == null ? null : vs.getBaseEntry();

         if(base != null && base.isWorksheet()) {
            WorksheetAsset ws = new WorksheetAsset();
            ws.parseIdentifier(base.toIdentifier(), base.getUser());
            return new XAssetDependency[] {new XAssetDependency(ws, this,
               "Viewsheet " + getPath() + " is based on worksheet " + base.getPath())};
         }
      }
      catch(Exception ex) {
         // an unreadable viewsheet has no dependencies
      }

      return new XAssetDependency[0];
   }

   protected AbstractSheet createSheet() {
      return new Viewsheet();
   }
}
