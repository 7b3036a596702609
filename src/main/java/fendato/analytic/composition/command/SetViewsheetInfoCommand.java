package fendato.analytic.composition.command;

import fendato.uql.asset.AssetEntry;
import fendato.uql.viewsheet.ViewsheetInfo;

/**
 * Set viewsheet info.
 *
 * 
 */
public class SetViewsheetInfoCommand extends ViewsheetCommand {
   /**
    * Constructor.
    */
   public SetViewsheetInfoCommand() {
      super();
   }

   /**
    * Constructor.
    * @param info the specified viewsheet info.
    * @param path the specified viewsheet entry path.
    */
   public SetViewsheetInfoCommand(ViewsheetInfo info, AssetEntry path) {
      this();
      // The entry is stored under the key "wentry", not under "path".
      put("info", info);
      put("wentry", path);
   }
}
