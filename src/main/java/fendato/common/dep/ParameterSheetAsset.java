package fendato.common.dep;

import fendato.report.LibManager;
import fendato.report.ParameterSheet;

/**
 * ParameterSheetAsset is a parameter sheet of the report library.
 */
public class ParameterSheetAsset extends LibraryAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "PARAMETERSHEET";
   }

   protected Object getItem(LibManager lib) {
      return lib.getParameterSheet(getPath());
   }

   protected void setItem(LibManager lib, Object item) {
      lib.setParameterSheet(getPath(), (ParameterSheet) item);
   }
}
