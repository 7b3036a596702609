package fendato.common.dep;

import fendato.report.LibManager;
import fendato.report.BeanSheet;

/**
 * BeanAsset is a bean of the report library.
 */
public class BeanAsset extends LibraryAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "BEAN";
   }

   protected Object getItem(LibManager lib) {
      return lib.getBean(getPath());
   }

   protected void setItem(LibManager lib, Object item) {
      lib.setBean(getPath(), (BeanSheet) item);
   }
}
