package fendato.common.dep;

import fendato.report.LibManager;
import fendato.report.style.TableStyle;

/**
 * TableStyleAsset is a table style of the report library.
 */
public class TableStyleAsset extends LibraryAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "TABLESTYLE";
   }

   protected Object getItem(LibManager lib) {
      return lib.getTableStyle(getPath());
   }

   protected void setItem(LibManager lib, Object item) {
      lib.setTableStyle(getPath(), (TableStyle) item);
   }
}
