package fendato.common.dep;

import fendato.report.LibManager;

/**
 * ScriptAsset is a script of the report library.
 */
public class ScriptAsset extends LibraryAsset {
   /**
    * Get the type of the asset.
    */
   public String getType() {
      return "SCRIPT";
   }

   protected Object getItem(LibManager lib) {
      return lib.getScript(getPath());
   }

   protected void setItem(LibManager lib, Object item) {
      lib.setScript(getPath(), (String) item);
   }
}
