package fendato.common.dep;

import fendato.report.LibManager;
import fendato.report.MetaReport;

/**
 * MetaReportAsset is a meta report (a template of reports) of the report
 * library.
 */
public class MetaReportAsset extends LibraryAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "METAREPORT";
   }

   protected Object getItem(LibManager lib) {
      return lib.getMetaReport(getPath());
   }

   protected void setItem(LibManager lib, Object item) {
      lib.setMetaReport(getPath(), (MetaReport) item);
   }
}
