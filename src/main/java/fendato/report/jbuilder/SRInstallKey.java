package fendato.report.jbuilder;

import com.borland.primetime.ide.Browser;

import fendato.report.internal.KeyUtil;
import fendato.util.gui.DesignEnv;

/**
 * The install key of the report designer's JBuilder add-ins: the licence
 * key of the designer's settings (license.key, as its options dialog
 * keeps it). The add-ins register nothing unless it is valid.
 */
public class SRInstallKey {
   /**
    * Get the install key of the add-ins of a JBuilder window.
    * @param browser the JBuilder window the add-ins start in.
    */
   public static SRInstallKey getSRInstallKey(Browser browser) {
      return new SRInstallKey(DesignEnv.getProperty("license.key"));
   }

   private SRInstallKey(String key) {
      this.key = key;
   }

   /**
    * Check if the key is a valid key of the report designer, as the
    * designer's options dialog checks it.
    */
   public boolean isValidKey() {
      return key != null && KeyUtil.verify2(key.trim(), 'R') != 0;
   }

   private String key;
}
